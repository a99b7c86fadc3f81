/*
 * Generates a method body that builds the request expression and returns it without executing it.
 * The generated method's return type is replaced with Request narrowed to the response type.
 */
package com.belnolix.api.jabbanizer.core.generator.apigen.method;

import com.google.inject.Inject;
import com.belnolix.api.jabbanizer.core.generator.entity.Method;
import com.belnolix.api.jabbanizer.core.generator.entity.Param;
import com.sun.codemodel.JInvocation;
import com.sun.codemodel.JMethod;
import com.sun.codemodel.JType;

import java.util.Collection;

public class RequestBodyGenerator implements MethodBodyGenerator
{
    @Inject
    private RequestHelper requestHelper;

    @Override
    public void body(JMethod jMethod, Method method, JType responseType, Collection<Param> queryParams, Collection<Param> bodyParams)
    {
        // This must run before the return is added, because createRequest may first declare a
        // typeReference local in the same body.
        JInvocation request = requestHelper.createRequest(jMethod, method, responseType, queryParams, bodyParams);

        // The method returns the built request instead of executing it
        jMethod.type((JType) requestHelper.getRequestClassTyped(responseType));
        jMethod.body()._return(request);
    }

}
