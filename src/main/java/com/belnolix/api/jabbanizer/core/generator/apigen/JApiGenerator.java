/*
 * Creates the outer generated API class for a resource: a subclass of AbstractApi named from the
 * last resource path segment, with a DEFAULT_BASE_PATH constant holding the schema's base path. It
 * adds a constructor taking a JabbanizerConfig, which passes the constant and the config to super,
 * and a static factory method mirroring that constructor. With injection enabled, the class and
 * constructor are annotated for injection.
 */
package com.belnolix.api.jabbanizer.core.generator.apigen;

import com.google.common.collect.Iterables;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.belnolix.api.jabbanizer.AbstractApi;
import com.belnolix.api.jabbanizer.JabbanizerConfig;
import com.belnolix.api.jabbanizer.core.base.GenerationConfig;
import com.belnolix.api.jabbanizer.core.generator.builder.JBuilder;
import com.belnolix.api.jabbanizer.core.generator.builder.JavaName;
import com.belnolix.api.jabbanizer.core.generator.exception.ClassAlreadyExistsException;
import com.belnolix.api.jabbanizer.core.schema.Resource;
import com.sun.codemodel.ClassType;
import com.sun.codemodel.JDefinedClass;
import com.sun.codemodel.JExpr;
import com.sun.codemodel.JFieldVar;
import com.sun.codemodel.JInvocation;
import com.sun.codemodel.JMethod;
import com.sun.codemodel.JPackage;
import com.sun.codemodel.JVar;

import javax.inject.Singleton;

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

    /**
     * The constant is initialised with the schema's base path as a string literal, and the
     * constructor hands it to super.
     */
    private JFieldVar addBasePathField(JDefinedClass definedClass, String basePath) {
        // private static final
        JFieldVar field = definedClass.field(28, String.class, "DEFAULT_BASE_PATH");
        field.init(JExpr.lit(basePath));
        return field;
    }

    /**
     * Must run after the constructor's parameters are added. The method name comes from the first
     * parameter, taken with Iterables.get at index 0, which fails on a constructor with none. The
     * factory copies each constructor parameter and returns a new instance built from them in the
     * same order.
     */
    private void addBuilderMethod(JDefinedClass definedClass, JMethod constructor) {
        // public static
        JMethod method = definedClass.method(17, definedClass, BUILDER_PREFIX + JavaName.getClassName(Iterables.get(constructor.params(), 0).name()));
        for (JVar param : constructor.params()) {
            method.param(param.type(), param.name());
        }
        JInvocation body = JExpr._new(definedClass);
        for (JVar param : method.params()) {
            body.arg(param);
        }
        method.body()._return(body);
    }

    private void addConstructor(JDefinedClass definedClass, JFieldVar field) {
        JMethod constructor = definedClass.constructor(1);

        if (config.isUseInjection()) {
            definedClass.annotate(Singleton.class);
            constructor.annotate(javax.inject.Inject.class);
        }

        JVar variable = constructor.param(JabbanizerConfig.class, CONFIG_NAME);
        constructor.body().invoke("super").arg(field).arg(variable);

        addBuilderMethod(definedClass, constructor);
    }

    private JDefinedClass createClass(Resource schema) {
        try {
            JPackage packageClass = builder.addPackage(schema);
            // Only the text after the last slash is used, e.g. "/cloud/project" gives
            // "projectApi". A path with no slash gives an empty prefix, so the name is just "Api".
            String name = org.apache.commons.lang3.StringUtils.substringAfterLast(schema.getResourcePath(), "/") + API_SUFFIX;
            JDefinedClass definedClass = builder.addClass(packageClass, ClassType.CLASS, name);

            definedClass._extends(AbstractApi.class);
            builder.addJavadoc(definedClass, generatedMessage);
            return definedClass;
        } catch (ClassAlreadyExistsException e) {
            throw new RuntimeException(e);
        }
    }

    public JDefinedClass generate(Resource schema) {
        JDefinedClass definedClass = createClass(schema);

        addConstructor(definedClass, addBasePathField(definedClass, schema.getBasePath()));
        return definedClass;
    }

}
