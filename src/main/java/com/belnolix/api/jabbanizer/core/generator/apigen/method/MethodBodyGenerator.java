package com.belnolix.api.jabbanizer.core.generator.apigen.method;

import com.belnolix.api.jabbanizer.core.generator.entity.Method;
import com.belnolix.api.jabbanizer.core.generator.entity.Param;
import com.sun.a.aj;
import com.sun.a.av;

import java.util.Collection;

/**
 * Fills in the body of an already declared method for one API operation.
 */
public interface MethodBodyGenerator
{
    /**
     * Query and body parameters are emitted in iteration order; either collection may be empty.
     */
    void body(aj jMethod, Method method, av responseType, Collection<Param> queryParams, Collection<Param> bodyParams);
}
