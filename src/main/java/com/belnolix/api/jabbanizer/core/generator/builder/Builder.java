/*
 * Maps schema type values to target types through ref, and writes the output on build.
 */
package com.belnolix.api.jabbanizer.core.generator.builder;

import com.belnolix.api.jabbanizer.core.schema.TypeValue;

import java.io.IOException;

public interface Builder<T>
{
    void build() throws IOException;

    T ref(TypeValue type);
}
