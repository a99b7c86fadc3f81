/*
 * Generates a method body that declares a typed request local, passes it to an _execute call, and
 * then either returns that call's result or emits it as a bare statement when the response type is
 * void. All three steps go through the injected RequestHelper and must run in this order, because
 * the execute call refers to the declared variable.
 */
package com.belnolix.api.jabbanizer.core.generator.apigen.method;

import com.google.inject.Inject;
import com.belnolix.api.jabbanizer.core.generator.entity.Method;
import com.belnolix.api.jabbanizer.core.generator.entity.Param;
import com.sun.codemodel.JInvocation;
import com.sun.codemodel.JMethod;
import com.sun.codemodel.JType;
import com.sun.codemodel.JVar;

import java.util.Collection;

public class DefaultBodyGenerator implements MethodBodyGenerator
{
    @Inject
    private RequestHelper requestHelper;

    @Override
    public void body(JMethod jMethod, Method method, JType responseType, Collection<Param> queryParams, Collection<Param> bodyParams)
    {
        JVar request = requestHelper.declareRequest(jMethod, method, responseType, queryParams, bodyParams);

        JInvocation execute = requestHelper.executeRequest(request);

        // The schema-level response type decides void versus return, while the codemodel
        // responseType above only shapes the request's type argument.
        requestHelper.invokeOrReturn(jMethod, execute, method.getResponseType());
    }
}
