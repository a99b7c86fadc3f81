/*
 * Resolves schema types to code-model types for generated classes on top of the shared
 * GeneratedModel lookup, and supplies that lookup with the factory holding the enum and object
 * generators. getOrCreateType adds generic narrowing, primitive booleans and list wrapping to the
 * resolution inherited from the superclass.
 */
package com.belnolix.api.jabbanizer.core.generator.modelgen.impl;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.belnolix.api.jabbanizer.core.generator.builder.JBuilder;
import com.belnolix.api.jabbanizer.core.generator.entity.Type;
import com.belnolix.api.jabbanizer.core.generator.modelgen.GeneratedModel;
import com.belnolix.api.jabbanizer.core.generator.modelgen.GeneratorFactory;
import com.belnolix.api.jabbanizer.core.schema.Resource;
import com.sun.codemodel.JClass;
import com.sun.codemodel.JType;

@Singleton
public class JGeneratedModel extends GeneratedModel<JClass> {

    @Inject
    private JGeneratorFactory generatorFactory;
    private final JBuilder builder;

    @Inject
    protected JGeneratedModel(JBuilder builder) {
        super(builder);
        this.builder = builder;
    }

    @Override
    protected GeneratorFactory<JClass> getGeneratorFactory() {
        return generatorFactory;
    }

    public JType getOrCreateType(Resource resource, Type type) {
        JType t;
        // A type with a generic argument resolves its base name and argument separately and joins
        // them with narrow, giving a parameterized class such as Base<Arg>.
        if (type.getGenericType() != null) {
            t = getOrCreateType(resource, type.getName()).narrow(getOrCreateType(resource, type.getGenericType()));
        } else {
            t = super.getOrCreateType(resource, type.getName());

            // non-null, writable values of this boxed type use the primitive form
            if(t.equals(t.owner().BOOLEAN.boxify()) && Boolean.FALSE.equals(type.getCanBeNull()) && Boolean.FALSE.equals(type.getReadOnly())){
                t = t.unboxify();
            }
        }
        // Array-ness is applied after all other resolution, wrapping the resolved element type
        // with builder.list.
        return type.isArray() ? builder.list(t) : t;
    }
}
