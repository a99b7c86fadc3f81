package com.belnolix.api.jabbanizer.core.generator.apigen;

import com.google.common.collect.as;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.belnolix.api.jabbanizer.AbstractApi;
import com.belnolix.api.jabbanizer.JabbanizerConfig;
import com.belnolix.api.jabbanizer.core.base.GenerationConfig;
import com.belnolix.api.jabbanizer.core.generator.builder.JBuilder;
import com.belnolix.api.jabbanizer.core.generator.builder.JavaName;
import com.belnolix.api.jabbanizer.core.generator.exception.ClassAlreadyExistsException;
import com.belnolix.api.jabbanizer.core.schema.Resource;
import com.sun.a.a_2;
import com.sun.a.ac;
import com.sun.a.ah;
import com.sun.a.aj;
import com.sun.a.ao;
import com.sun.a.ax;
import com.sun.a.u;
import com.sun.a.y;

import javax.a.a;
import javax.a.b;

/**
 * Builds the api class of a resource, with a DEFAULT_BASE_PATH constant, a constructor taking the
 * config, and a static builder method.
 */
public class JApiGenerator {
    private static final String API_SUFFIX = "Api";
    private static final String BUILDER_PREFIX = "with";
    private static final String CONFIG_NAME = "config";

    @Inject
    private JBuilder builder;
    @Inject
    private GenerationConfig config;
    @Inject
    @Named("generated.message")
    private String generatedMessage;

    private ac addBasePathField(u definedClass, String basePath) {
        // private static final
        ac field = definedClass.a(28, String.class, "DEFAULT_BASE_PATH");
        field.a(y.c(basePath));
        return field;
    }

    /**
     * Must run after the constructor parameters are added, because the builder's name and
     * parameters are copied from the constructor.
     */
    private void addBuilderMethod(u definedClass, aj constructor) {
        // public static
        aj method = definedClass.b(17, definedClass, BUILDER_PREFIX + JavaName.getClassName(as.a(constructor.c(), 0).a()));
        for (ax param : constructor.c()) {
            method.a(param.b(), param.a());
        }
        ah body = y.a(definedClass);
        for (ax param : method.c()) {
            body.a(param);
        }
        method.f().b(body);
    }

    /**
     * When useInjection is set, both the class and its constructor are annotated for dependency
     * injection.
     */
    private void addConstructor(u definedClass, ac field) {
        aj constructor = definedClass.a(1);

        if (config.isUseInjection()) {
            definedClass.b(b.class);
            constructor.a(a.class);
        }

        ax variable = constructor.a(JabbanizerConfig.class, CONFIG_NAME);
        // Passes the base path constant and the config parameter on to the AbstractApi
        // constructor.
        constructor.f().a("super").a(field).a(variable);

        addBuilderMethod(definedClass, constructor);
    }

    /**
     * The class name comes from the resource path plus "Api". A second resource yielding the same
     * name makes addClass throw, and that is rethrown unchecked, stopping generation.
     */
    private u createClass(Resource schema) {
        try {
            ao packageClass = builder.addPackage(schema);
            String name = org.apache.commons.lang3.b.b(schema.getResourcePath(), "/") + API_SUFFIX;
            u definedClass = builder.addClass(packageClass, a_2.b, name);

            definedClass.a(AbstractApi.class);
            builder.addJavadoc(definedClass, generatedMessage);
            return definedClass;
        } catch (ClassAlreadyExistsException e) {
            throw new RuntimeException(e);
        }
    }

    public u generate(Resource schema) {
        u definedClass = createClass(schema);

        // The base path field is created first because the constructor passes it to the super
        // call.
        addConstructor(definedClass, addBasePathField(definedClass, schema.getBasePath()));
        return definedClass;
    }

}
