/*
 * Lets an implementation add members to a generated class from the model's properties, keyed by
 * property name.
 */
package com.belnolix.api.jabbanizer.core.generator.modelgen.impl.common;

import com.belnolix.api.jabbanizer.core.schema.Property;
import com.sun.codemodel.JDefinedClass;

import java.util.Map;

public interface MethodGenerator {

    void generate(JDefinedClass uClass, Map<String, Property> properties);
}
