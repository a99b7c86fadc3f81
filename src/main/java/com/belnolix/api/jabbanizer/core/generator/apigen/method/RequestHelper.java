package com.belnolix.api.jabbanizer.core.generator.apigen.method;

import com.google.inject.Inject;
import com.belnolix.api.jabbanizer.core.base.GenerationConfig;
import com.belnolix.api.jabbanizer.core.generator.builder.JBuilder;
import com.belnolix.api.jabbanizer.core.generator.builder.JavaName;
import com.belnolix.api.jabbanizer.core.generator.entity.Method;
import com.belnolix.api.jabbanizer.core.generator.entity.Param;
import com.belnolix.api.jabbanizer.core.generator.entity.Type;
import com.belnolix.api.jabbanizer.core.schema.TypeValue;
import com.belnolix.api.jabbanizer.http.HttpMethod;
import com.belnolix.api.jabbanizer.http.UriTemplate;
import com.belnolix.api.jabbanizer.parser.TypeReference;
import com.belnolix.api.jabbanizer.request.Request;
import com.sun.a.ab;
import com.sun.a.ah;
import com.sun.a.aj;
import com.sun.a.as;
import com.sun.a.av;
import com.sun.a.ax;
import com.sun.a.n;
import com.sun.a.y;
import com.sun.a.z;

import java.util.Collection;
import java.util.List;

/**
 * Turns one API operation into the chained request-building expression inside a generated method.
 */
public class RequestHelper
{
    @Inject
    protected GenerationConfig config;

    private final JBuilder builder;
    private final n typeReferenceClass;
    private final n httpMethodClass;
    private final n requestClass;

    @Inject
    protected RequestHelper(JBuilder builder)
    {
        this.builder = builder;

        // Resolved once here so every generated method shares the same references.
        this.typeReferenceClass = builder.ref(TypeReference.class);
        this.httpMethodClass = builder.ref(HttpMethod.class);
        this.requestClass = builder.ref(Request.class);
    }

    private String addBodyMethodName(Param param)
    {
        // Password-typed parameters go through "password" instead of "body".
        return TypeValue.isPassword(param.getName(), param.getType().getName()) ? "password" : "body";
    }

    private z declareResponseType(aj jMethod, av responseType)
    {
        z declaredType;
        if (needTypeReference(responseType))
        {
            n typeRef = typeReferenceClass.a(responseType);
            // Adds a local named "typeReference" to the method, so this runs at most once per
            // generated method.
            declaredType = jMethod.f().a(typeRef, "typeReference", newTypeReference(responseType));
        }
        else
        {
            // Non-parameterized types are passed by their class literal.
            declaredType = y.b(responseType.l());
        }

        return declaredType;
    }

    // Parameterized classes lose their type arguments at runtime, so they need a TypeReference
    private boolean needTypeReference(av type)
    {
        return type instanceof n && !((n)type).o().isEmpty();
    }

    private z newTypeReference(av type)
    {
        // The anonymous subclass keeps the type argument at runtime.
        return builder.anonymousClassWithNarrow(typeReferenceClass, type);
    }

    public ah createRequest(aj jMethod, Method method, av responseType, Collection<Param> queryParams, Collection<Param> bodyParams)
    {
        ab httpMethod = httpMethodClass.b(method.getHttpMethod().name());

        z responseTypeArg = declareResponseType(jMethod, responseType);

        // Argument order is HTTP method, path template, response type.
        ah request = y.a("_request")
                .a(httpMethod)
                .a(method.getPath())
                .a(responseTypeArg);

        // Values are passed in placeholder order and read from fields named after the variable
        // plus "Path", so they must line up with the template.
        List<String> pathVars = new UriTemplate(method.getPath()).getVariables();
        if (!pathVars.isEmpty())
        {
            request = request.invoke("pathParam");
            for (String var : pathVars)
            {
                request = request.a(y.b(JavaName.getFieldName(var + "Path")));
            }
        }

        // Only stateless methods pass the session id explicitly.
        if (config.isGenerateStatelessMethods())
        {
            request = request.invoke("session").a(y.b("_sessionId"));
        }

        for (Param queryParam : queryParams)
        {
            // The key is the API name; the value comes from the Java field name.
            request = request.invoke("param")
                    .a(queryParam.getName())
                    .a(y.b(queryParam.getFieldName()));
        }

        for (Param bodyParam : bodyParams)
        {
            ah methodExpression = request.invoke(addBodyMethodName(bodyParam));

            // A body parameter with no name is passed as the value alone.
            if (bodyParam.getName() == null)
            {
                request = methodExpression.a(y.b(bodyParam.getFieldName()));
            }
            else
            {
                request = methodExpression
                        .a(bodyParam.getName())
                        .a(y.b(bodyParam.getFieldName()));
            }
        }

        // "build" must come last so the expression yields the finished request.
        return request.invoke("build");
    }

    public ax declareRequest(aj jMethod, Method method, av responseType, Collection<Param> queryParams, Collection<Param> bodyParams)
    {
        ah request = createRequest(jMethod, method, responseType, queryParams, bodyParams);

        n requestTypeArg = getRequestClassTyped(responseType);

        // Stored in a local named "request", typed with the response type.
        return jMethod.f().a(requestTypeArg, "request", request);
    }

    public ah executeRequest(ax request)
    {
        return y.a("_execute").a(request);
    }

    public n getRequestClassTyped(av responseType)
    {
        return requestClass.a(responseType);
    }

    public void invokeOrReturn(aj jMethod, ah execute, Type responseType)
    {
        // A void response is emitted as a statement; anything else is returned.
        if (responseType.isVoid())
        {
            jMethod.f().a((as)execute);
        }
        else
        {
            jMethod.f().b(execute);
        }
    }
}
