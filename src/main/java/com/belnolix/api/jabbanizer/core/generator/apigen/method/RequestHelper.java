/*
 * Builds the codemodel expressions that generated API methods use to create and run HTTP requests.
 * createRequest emits a fluent chain that starts at _request(httpMethod, path, responseType), may
 * add pathParam, session, param and body or password calls, and ends with build(). declareRequest
 * stores that chain in a typed local named request, executeRequest wraps a variable in an _execute
 * call, and invokeOrReturn adds the call as a statement or returns it. The class references for
 * TypeReference, HttpMethod and Request are resolved once in the constructor through the shared
 * JBuilder.
 */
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
import com.sun.codemodel.JClass;
import com.sun.codemodel.JExpr;
import com.sun.codemodel.JExpression;
import com.sun.codemodel.JFieldRef;
import com.sun.codemodel.JInvocation;
import com.sun.codemodel.JMethod;
import com.sun.codemodel.JStatement;
import com.sun.codemodel.JType;
import com.sun.codemodel.JVar;

import java.util.Collection;
import java.util.List;

public class RequestHelper
{
    @Inject
    protected GenerationConfig config;

    private final JBuilder builder;
    private final JClass typeReferenceClass;
    private final JClass httpMethodClass;
    private final JClass requestClass;

    @Inject
    protected RequestHelper(JBuilder builder)
    {
        this.builder = builder;

        this.typeReferenceClass = builder.ref(TypeReference.class);
        this.httpMethodClass = builder.ref(HttpMethod.class);
        this.requestClass = builder.ref(Request.class);
    }

    private String addBodyMethodName(Param param)
    {
        // Chooses the builder call for a body parameter: password when TypeValue.isPassword
        // accepts the parameter's name and type name, otherwise body.
        return TypeValue.isPassword(param.getName(), param.getType().getName()) ? "password" : "body";
    }

    /**
     * For a parameterized type such as List<Foo>, declares a local named typeReference holding an
     * anonymous TypeReference subclass and returns that variable. For any other type it returns
     * the class literal of the boxed type, so int becomes Integer.class.
     */
    private JExpression declareResponseType(JMethod jMethod, JType responseType)
    {
        JExpression declaredType;
        if (needTypeReference(responseType))
        {
            JClass typeRef = typeReferenceClass.narrow(responseType);
            declaredType = jMethod.body().decl(typeRef, "typeReference", newTypeReference(responseType));
        }
        else
        {
            declaredType = JExpr.dotclass(responseType.boxify());
        }

        return declaredType;
    }

    // Parameterized classes lose their type arguments at runtime, so they need a TypeReference
    private boolean needTypeReference(JType type)
    {
        return type instanceof JClass && !((JClass)type).getTypeParameters().isEmpty();
    }

    private JExpression newTypeReference(JType type)
    {
        return builder.anonymousClassWithNarrow(typeReferenceClass, type);
    }

    public JInvocation createRequest(JMethod jMethod, Method method, JType responseType, Collection<Param> queryParams, Collection<Param> bodyParams)
    {
        // Refers to the HttpMethod constant whose name matches the method's HTTP verb.
        JFieldRef httpMethod = httpMethodClass.staticRef(method.getHttpMethod().name());

        JExpression responseTypeArg = declareResponseType(jMethod, responseType);

        JInvocation request = JExpr.invoke("_request")
                .arg(httpMethod)
                .arg(method.getPath())
                .arg(responseTypeArg);

        // All path variables go into a single pathParam call, in template order. Each argument
        // names a variable built from the variable name plus Path, so {id} becomes idPath.
        List<String> pathVars = new UriTemplate(method.getPath()).getVariables();
        if (!pathVars.isEmpty())
        {
            request = request.invoke("pathParam");
            for (String var : pathVars)
            {
                request = request.arg(JExpr.ref(JavaName.getFieldName(var + "Path")));
            }
        }

        // In stateless mode every request also carries the _sessionId value of the generated
        // class.
        if (config.isGenerateStatelessMethods())
        {
            request = request.invoke("session").arg(JExpr.ref("_sessionId"));
        }

        for (Param queryParam : queryParams)
        {
            request = request.invoke("param")
                    .arg(queryParam.getName())
                    .arg(JExpr.ref(queryParam.getFieldName()));
        }

        for (Param bodyParam : bodyParams)
        {
            JInvocation methodExpression = request.invoke(addBodyMethodName(bodyParam));

            // An unnamed body parameter is passed alone as the whole body. A named one passes its
            // name and then its value.
            if (bodyParam.getName() == null)
            {
                request = methodExpression.arg(JExpr.ref(bodyParam.getFieldName()));
            }
            else
            {
                request = methodExpression
                        .arg(bodyParam.getName())
                        .arg(JExpr.ref(bodyParam.getFieldName()));
            }
        }

        // build() closes the chain, so the expression's result is the finished request rather than
        // the builder.
        return request.invoke("build");
    }

    public JVar declareRequest(JMethod jMethod, Method method, JType responseType, Collection<Param> queryParams, Collection<Param> bodyParams)
    {
        JInvocation request = createRequest(jMethod, method, responseType, queryParams, bodyParams);

        // The local's type is Request narrowed to the response type, for example Request<Foo>.
        JClass requestTypeArg = getRequestClassTyped(responseType);

        return jMethod.body().decl(requestTypeArg, "request", request);
    }

    public JInvocation executeRequest(JVar request)
    {
        return JExpr.invoke("_execute").arg(request);
    }

    public JClass getRequestClassTyped(JType responseType)
    {
        return requestClass.narrow(responseType);
    }

    public void invokeOrReturn(JMethod jMethod, JInvocation execute, Type responseType)
    {
        // A void response cannot be returned, so the execute call becomes an expression statement
        // instead.
        if (responseType.isVoid())
        {
            jMethod.body().add((JStatement)execute);
        }
        else
        {
            jMethod.body()._return(execute);
        }
    }
}
