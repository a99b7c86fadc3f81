/*
 * Fills a generated API class with Java methods for each API method of a JApi tree, then adds
 * nested classes for its sub APIs and recurses into each. For an API method with optional query or
 * body parameters, it emits one overload with only the required ones and one with all of them.
 * Query and body parameters are split independently, so one API method can yield one to four
 * overloads. Parameter and return types come from the generated model, and method bodies come from
 * the injected MethodBodyGenerator. Each nested class is reached through a factory method on its
 * parent.
 */
package com.belnolix.api.jabbanizer.core.generator.apigen;

import com.google.common.collect.FluentIterable;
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
import com.sun.codemodel.ClassType;
import com.sun.codemodel.JCommentPart;
import com.sun.codemodel.JDefinedClass;
import com.sun.codemodel.JExpr;
import com.sun.codemodel.JMethod;
import com.sun.codemodel.JType;
import com.sun.codemodel.JVar;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class JMethodGenerator {
    @Inject
    private MethodBodyGenerator bodyGenerator;
    @Inject
    private JBuilder builder;
    @Inject
    protected GenerationConfig config;
    @Inject
    private JGeneratedModel generatedModel;

    /**
     * The blank line before the parameter docs is added only when builder.addJavadoc returns true
     * and parameters follow.
     */
    private void addDescriptionJavadoc(JMethod method, Method apiMethod, boolean addSpace) {
        // just for space
        if (builder.addJavadoc(method, apiMethod.getDescription()) && addSpace) {
            method.javadoc().add("\n\n");
        }
    }

    /**
     * Creates a nested class named By plus the capitalized sub API key, e.g. "bill" gives ByBill.
     * It also adds a parent method, named from normalizeValue of the key, that returns a new
     * instance.
     */
    private JDefinedClass addInnerClass(JDefinedClass definedClass, String className) {
        JDefinedClass innerClass = newInnerClass(definedClass, className);

        innerClass.constructor(4);
        definedClass.method(1, innerClass, JavaName.normalizeValue(className)).body()._return(JExpr._new(innerClass));
        return innerClass;
    }

    private JDefinedClass addInnerClassWithParam(Resource schema, JDefinedClass rootClass, JApi api) {
        JDefinedClass definedClass = newInnerClass(rootClass, getParameterName(api));
        // The field takes the parameter's type with unboxify applied, so a wrapper type such as
        // Long becomes long.
        JVar field = definedClass.field(4, getType(schema, api.getParameter().getType()).unboxify(), api.getParameter().getFieldName());
        JMethod innerConstructor = definedClass.constructor(4);
        JVar arg = innerConstructor.param(field.type(), field.name());
        innerConstructor.body().assign(JExpr._this().ref(field), arg);

        // The parent gets a factory method named after the parameter. It takes the value and
        // returns a new nested instance holding it, documented with the parameter's javadoc.
        JMethod innerBuilder = rootClass.method(1, definedClass, JavaName.normalizeValue(api.getParameter().getName()));
        JVar innerParam = innerBuilder.param(field.type(), field.name());
        innerBuilder.javadoc().add(api.getParameter().getJavadoc());
        innerBuilder.body()._return(JExpr._new(definedClass).arg(innerParam));
        return definedClass;
    }

    /**
     * Query parameters are split here, then addMethodWithParams splits body parameters the same
     * way. With one optional query and one optional body parameter this yields four methods; with
     * all parameters required it yields one. A missing model is rethrown with the API method
     * attached, so the error shows which method failed.
     */
    private void addMethod(JDefinedClass definedClass, Resource schema, Method apiMethod) {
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
            throw new ModelNotFoundException(e, apiMethod);
        }
    }

    private void addMethodWithParams(JDefinedClass definedClass, Resource schema, Method apiMethod, Collection<Param> queryParams) {
        Collection<Param> bodyParams = apiMethod.getParameters(ParamType.BODY);
        List<Param> requiredParams = getRequiredParams(bodyParams);

        if (bodyParams.size() == requiredParams.size()) {
            addMethodWithParamsAndBody(definedClass, schema, apiMethod, queryParams, bodyParams);
        } else {
            addMethodWithParamsAndBody(definedClass, schema, apiMethod, queryParams, requiredParams);
            addMethodWithParamsAndBody(definedClass, schema, apiMethod, queryParams, bodyParams);
        }
    }

    private void addMethodWithParamsAndBody(JDefinedClass definedClass, Resource schema, Method apiMethod, Collection<Param> queryParams,
            Collection<Param> bodyParams) {
        // Parameters follow a fixed order: the optional session id, then body parameters, then
        // query parameters, each group with required ones first. Overloads share the API method's
        // name and differ only in how many parameters they take.
        JType returnType = getType(schema, apiMethod.getResponseType());
        JMethod method = definedClass.method(1, returnType, apiMethod.getName());

        addDescriptionJavadoc(method, apiMethod, !queryParams.isEmpty() || !bodyParams.isEmpty());
        addSessionParam(method);
        addParams(method, schema, getRequiredParamsOrderByRequired(bodyParams));
        addParams(method, schema, getRequiredParamsOrderByRequired(queryParams));
        addStatusJavadoc(method, apiMethod.getStatus());

        bodyGenerator.body(method, apiMethod, returnType, queryParams, bodyParams);
    }

    private JVar addParam(JMethod method, Resource schema, Param param) {
        return method.param(getType(schema, param.getType()), param.getFieldName());
    }

    /**
     * Parameter docs are separated by newlines only between entries of this one collection, so no
     * newline follows the last entry.
     */
    private void addParams(JMethod method, Resource schema, Collection<Param> params) {
        Iterator<Param> iterator = params.iterator();

        while (iterator.hasNext()) {
            Param param = iterator.next();

            addParam(method, schema, param);
            method.javadoc().add(param.getJavadoc());
            if (iterator.hasNext()) {
                method.javadoc().add("\n");
            }
        }
    }

    private void addSessionParam(JMethod method) {
        if (config.isGenerateStatelessMethods()) {
            method.param(String.class, "_sessionId");
        }
    }

    private void addStatusJavadoc(JMethod method, ApiStatus status) {
        switch (status.getValue()) {
        case DEPRECATED:
            method.annotate(Deprecated.class);
            JCommentPart javadoc = method.javadoc().addDeprecated();
            javadoc.add(status.getDescription());
            if (status.getReplacement() != null) {
                javadoc.add(", replaced by " + status.getReplacement());
            }
            break;
        case INTERNAL:
            method.annotate(Internal.class);
            method.annotate(Deprecated.class);
            builder.addJavadoc(method, status.getDescription());
            break;
        case BETA:
            method.annotate(Beta.class);
            builder.addJavadoc(method, status.getDescription());
            break;
        default:
            builder.addJavadoc(method, status.getDescription());
            break;
        }
    }

    private String getParameterName(JApi api) {
        // Takes the segment before the last one and appends With plus the capitalized parameter
        // name. For example, path "/a/b/c" with parameter "id" gives "bWithId", so the nested
        // class becomes ByBWithId.
        String firstPart = StringUtils.substringAfterLast(StringUtils.substringBeforeLast(api.getResourcePath(), "/"), "/");
        String secondPart = StringUtils.capitalize(api.getParameter().getName());
        String name = firstPart + "With" + secondPart;
        return name;
    }

    private List<Param> getRequiredParams(Collection<Param> parameters) {
        return FluentIterable.from(parameters).filter(Param.filterByRequired(true)).toList();
    }

    private List<Param> getRequiredParamsOrderByRequired(Collection<Param> params) {
        return FluentIterable.from(params).toSortedList(new Comparator<Param>() {
            @Override
            public int compare(Param o1, Param o2) {
                // The operands are reversed so required parameters sort first; the sort is stable,
                // so schema order holds within each group.
                return Boolean.valueOf(o2.isRequired()).compareTo(o1.isRequired());
            }
        });
    }

    private JType getType(Resource schema, Type returnType) {
        // A void response maps to the primitive void type; any other type is fetched from, or
        // created in, the generated model for this schema.
        return returnType.isVoid() ? builder.ref(Void.class).unboxify() : generatedModel.getOrCreateType(schema, returnType);
    }

    private JDefinedClass newInnerClass(JDefinedClass definedClass, String className) {
        try {
            String name = "By" + StringUtils.capitalize(className);
            return builder.addInnerClass(definedClass, name, ClassType.CLASS);
        } catch (ClassAlreadyExistsException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Generates the methods of the api, then one inner class per sub api,
     * recursively.
     */
    public void generate(JDefinedClass definedClass, Resource schema, JApi api) {
        for (Method method : api.getMethods()) {
            addMethod(definedClass, schema, method);
        }

        for (Map.Entry<String, JApi> entry : api.getSubApis().entrySet()) {
            // A sub API with a path parameter gets a nested class that stores the parameter value;
            // one without gets an empty nested class keyed by its sub path.
            if (entry.getValue().getParameter() != null) {
                generate(addInnerClassWithParam(schema, definedClass, entry.getValue()), schema, entry.getValue());
            } else {
                generate(addInnerClass(definedClass, entry.getKey()), schema, entry.getValue());
            }
        }
    }
}
