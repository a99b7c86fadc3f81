package com.belnolix.api.jabbanizer.core.generator.apigen;

import com.google.common.collect.v;
import com.google.inject.Inject;
import com.belnolix.api.jabbanizer.annotations.Beta;
import com.belnolix.api.jabbanizer.annotations.Internal;
import com.belnolix.api.jabbanizer.core.base.GenerationConfig;
import com.belnolix.api.jabbanizer.core.generator.apigen.method.MethodBodyGenerator;
import com.belnolix.api.jabbanizer.core.generator.builder.JBuilder;
import com.belnolix.api.jabbanizer.core.generator.builder.JavaName;
import com.belnolix.api.jabbanizer.core.generator.entity.JApi;
import com.belnolix.api.jabbanizer.core.generator.entity.Method;
import com.belnolix.api.jabbanizer.core.generator.entity.Param;
import com.belnolix.api.jabbanizer.core.generator.entity.Type;
import com.belnolix.api.jabbanizer.core.generator.exception.ClassAlreadyExistsException;
import com.belnolix.api.jabbanizer.core.generator.modelgen.impl.JGeneratedModel;
import com.belnolix.api.jabbanizer.core.schema.ApiStatus;
import com.belnolix.api.jabbanizer.core.schema.ModelNotFoundException;
import com.belnolix.api.jabbanizer.core.schema.ParamType;
import com.belnolix.api.jabbanizer.core.schema.Resource;
import com.sun.a.a_2;
import com.sun.a.aj;
import com.sun.a.av;
import com.sun.a.ax;
import com.sun.a.r;
import com.sun.a.u;
import com.sun.a.y;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.b;

/**
 * Adds one Java method per operation variant, plus one nested class per sub api, recursively.
 */
public class JMethodGenerator {
    @Inject
    private MethodBodyGenerator bodyGenerator;
    @Inject
    private JBuilder builder;
    @Inject
    protected GenerationConfig config;
    @Inject
    private JGeneratedModel generatedModel;

    private void addDescriptionJavadoc(aj method, Method apiMethod, boolean addSpace) {
        // just for space
        if (builder.addJavadoc(method, apiMethod.getDescription()) && addSpace) {
            method.u().add("\n\n");
        }
    }

    /**
     * Sub api without a path parameter becomes nested class "By"+name. The outer class gets an
     * accessor that returns a new instance of it.
     */
    private u addInnerClass(u definedClass, String className) {
        u innerClass = newInnerClass(definedClass, className);

        innerClass.a(4);
        definedClass.b(1, innerClass, JavaName.normalizeValue(className)).f().b(y.a(innerClass));
        return innerClass;
    }

    /**
     * Sub api reached through a path parameter becomes a nested class holding the value in a field
     * set by its constructor. The outer class gets a method taking that value and returning a new
     * instance.
     */
    private u addInnerClassWithParam(Resource schema, u rootClass, JApi api) {
        u definedClass = newInnerClass(rootClass, getParameterName(api));
        ax field = definedClass.a(4, getType(schema, api.getParameter().getType()).m(), api.getParameter().getFieldName());
        aj innerConstructor = definedClass.a(4);
        ax arg = innerConstructor.a(field.b(), field.a());
        innerConstructor.f().a(y.a().ref(field), arg);

        aj innerBuilder = rootClass.b(1, definedClass, JavaName.normalizeValue(api.getParameter().getName()));
        ax innerParam = innerBuilder.a(field.b(), field.a());
        innerBuilder.u().add(api.getParameter().getJavadoc());
        innerBuilder.f().b(y.a(definedClass).a(innerParam));
        return definedClass;
    }

    /**
     * Makes up to four overloads per operation: required-only or all query params, crossed with
     * required-only or all body params. A kind whose params are all required yields one variant.
     * For example, one optional query param with two required body params gives 2 methods.
     */
    private void addMethod(u definedClass, Resource schema, Method apiMethod) {
        try {
            Collection<Param> queryParams = apiMethod.getParameters(ParamType.QUERY);
            // The variant with only the required query params is generated first

            List<Param> requiredParams = getRequiredParams(queryParams);

            if (queryParams.size() == requiredParams.size()) {
                addMethodWithParams(definedClass, schema, apiMethod, queryParams);
            } else {
                addMethodWithParams(definedClass, schema, apiMethod, requiredParams);
                addMethodWithParams(definedClass, schema, apiMethod, queryParams);
            }
        } catch (ModelNotFoundException e) {
            // Rewrapped together with apiMethod so the failing operation is part of the error.
            throw new ModelNotFoundException(e, apiMethod);
        }
    }

    private void addMethodWithParams(u definedClass, Resource schema, Method apiMethod, Collection<Param> queryParams) {
        Collection<Param> bodyParams = apiMethod.getParameters(ParamType.BODY);
        List<Param> requiredParams = getRequiredParams(bodyParams);

        if (bodyParams.size() == requiredParams.size()) {
            addMethodWithParamsAndBody(definedClass, schema, apiMethod, queryParams, bodyParams);
        } else {
            addMethodWithParamsAndBody(definedClass, schema, apiMethod, queryParams, requiredParams);
            addMethodWithParamsAndBody(definedClass, schema, apiMethod, queryParams, bodyParams);
        }
    }

    /**
     * Signature order is the optional _sessionId, then body params, then query params, each with
     * required ones before optional ones. Javadoc lines follow the same order.
     */
    private void addMethodWithParamsAndBody(u definedClass, Resource schema, Method apiMethod, Collection<Param> queryParams,
            Collection<Param> bodyParams) {
        av returnType = getType(schema, apiMethod.getResponseType());
        aj method = definedClass.b(1, returnType, apiMethod.getName());

        // The blank line after the description is added only when parameter docs follow it.
        addDescriptionJavadoc(method, apiMethod, !queryParams.isEmpty() || !bodyParams.isEmpty());
        addSessionParam(method);
        addParams(method, schema, getRequiredParamsOrderByRequired(bodyParams));
        addParams(method, schema, getRequiredParamsOrderByRequired(queryParams));
        addStatusJavadoc(method, apiMethod.getStatus());

        bodyGenerator.body(method, apiMethod, returnType, queryParams, bodyParams);
    }

    private ax addParam(aj method, Resource schema, Param param) {
        return method.a(getType(schema, param.getType()), param.getFieldName());
    }

    private void addParams(aj method, Resource schema, Collection<Param> params) {
        Iterator<Param> iterator = params.iterator();

        while (iterator.hasNext()) {
            Param param = iterator.next();

            addParam(method, schema, param);
            method.u().add(param.getJavadoc());
            // Parameter docs are separated by a newline, with none after the last one.
            if (iterator.hasNext()) {
                method.u().add("\n");
            }
        }
    }

    private void addSessionParam(aj method) {
        // Runs before addParams, so "_sessionId" is always the first parameter in stateless mode.
        if (config.isGenerateStatelessMethods()) {
            method.a(String.class, "_sessionId");
        }
    }

    private void addStatusJavadoc(aj method, ApiStatus status) {
        switch (status.getValue()) {
        case DEPRECATED:
            method.a(Deprecated.class);
            r javadoc = method.u().a();
            javadoc.add(status.getDescription());
            if (status.getReplacement() != null) {
                javadoc.add(", replaced by " + status.getReplacement());
            }
            break;
        case INTERNAL:
            method.a(Internal.class);
            method.a(Deprecated.class);
            builder.addJavadoc(method, status.getDescription());
            break;
        case BETA:
            method.a(Beta.class);
            builder.addJavadoc(method, status.getDescription());
            break;
        default:
            builder.addJavadoc(method, status.getDescription());
            break;
        }
    }

    /**
     * newInnerClass later prefixes this name with "By".
     */
    private String getParameterName(JApi api) {
        String firstPart = b.b(b.a(api.getResourcePath(), "/"), "/");
        String secondPart = b.b(api.getParameter().getName());
        String name = firstPart + "With" + secondPart;
        return name;
    }

    private List<Param> getRequiredParams(Collection<Param> parameters) {
        return v.a(parameters).a(Param.filterByRequired(true)).a();
    }

    private List<Param> getRequiredParamsOrderByRequired(Collection<Param> params) {
        return v.a(params).a(new Comparator<Param>() {
            @Override
            public int compare(Param o1, Param o2) {
                // Arguments are reversed, so required (true) sorts before optional (false).
                return Boolean.valueOf(o2.isRequired()).compareTo(o1.isRequired());
            }
        });
    }

    private av getType(Resource schema, Type returnType) {
        // A void response maps to java.lang.Void. Every other type is looked up or created among
        // the models generated for this schema.
        return returnType.isVoid() ? builder.ref(Void.class).m() : generatedModel.getOrCreateType(schema, returnType);
    }

    /**
     * Nested class names are "By" plus the given name. A name clash throws, and that is rethrown
     * unchecked.
     */
    private u newInnerClass(u definedClass, String className) {
        try {
            String name = "By" + b.b(className);
            return builder.addInnerClass(definedClass, name, a_2.b);
        } catch (ClassAlreadyExistsException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Generates the methods of the api, then one inner class per sub api,
     * recursively.
     */
    public void generate(u definedClass, Resource schema, JApi api) {
        // Methods are added before the nested classes. Each nested class recurses with the same
        // schema.
        for (Method method : api.getMethods()) {
            addMethod(definedClass, schema, method);
        }

        for (Map.Entry<String, JApi> entry : api.getSubApis().entrySet()) {
            // A non-null parameter selects the parameterized nested class form.
            if (entry.getValue().getParameter() != null) {
                generate(addInnerClassWithParam(schema, definedClass, entry.getValue()), schema, entry.getValue());
            } else {
                generate(addInnerClass(definedClass, entry.getKey()), schema, entry.getValue());
            }
        }
    }
}
