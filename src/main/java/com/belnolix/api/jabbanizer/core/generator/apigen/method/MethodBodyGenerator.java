/*
 * Contract for filling in a generated method's body from its description, its response type and
 * its query and body parameters.
 */
package com.belnolix.api.jabbanizer.core.generator.apigen.method;

import com.belnolix.api.jabbanizer.core.generator.entity.Method;
import com.belnolix.api.jabbanizer.core.generator.entity.Param;
import com.sun.codemodel.JMethod;
import com.sun.codemodel.JType;

import java.util.Collection;

public interface MethodBodyGenerator
{
    void body(JMethod jMethod, Method method, JType responseType, Collection<Param> queryParams, Collection<Param> bodyParams);
}
