/*
 * Turns a schema model describing an object into a generated Java class extending AbstractModel,
 * with one field per property plus getters, setters and optional fluent builder methods. The
 * injected MethodGenerator list then adds whatever members each implementation produces. generate
 * runs in a fixed order: generic type parameters are declared first so properties can refer to
 * them, all fields are added next, and accessors are built afterwards by looking those fields up
 * by name. Property types come from the class's generic names or else from JGeneratedModel.
 * Jackson annotations are added where the JSON name and the Java names would not match on their
 * own.
 */
package com.belnolix.api.jabbanizer.core.generator.modelgen.impl;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.inject.Inject;
import com.belnolix.api.jabbanizer.AbstractModel;
import com.belnolix.api.jabbanizer.core.base.GenerationConfig;
import com.belnolix.api.jabbanizer.core.generator.builder.JBuilder;
import com.belnolix.api.jabbanizer.core.generator.builder.JavaName;
import com.belnolix.api.jabbanizer.core.generator.entity.Type;
import com.belnolix.api.jabbanizer.core.generator.exception.ClassAlreadyExistsException;
import com.belnolix.api.jabbanizer.core.generator.modelgen.ModelGenerator;
import com.belnolix.api.jabbanizer.core.generator.modelgen.impl.common.GetterGenerator;
import com.belnolix.api.jabbanizer.core.generator.modelgen.impl.common.MethodGenerator;
import com.belnolix.api.jabbanizer.core.schema.Model;
import com.belnolix.api.jabbanizer.core.schema.ModelNotFoundException;
import com.belnolix.api.jabbanizer.core.schema.Property;
import com.belnolix.api.jabbanizer.core.schema.Resource;
import com.sun.codemodel.ClassType;
import com.sun.codemodel.JClass;
import com.sun.codemodel.JDefinedClass;
import com.sun.codemodel.JFieldVar;
import com.sun.codemodel.JMethod;
import com.sun.codemodel.JPackage;
import com.sun.codemodel.JType;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JObjectGenerator implements ModelGenerator<JClass> {
    private static final Logger LOGGER = LoggerFactory.getLogger(JObjectGenerator.class);

    @Inject
    protected JBuilder builder;

    @Inject
    protected GenerationConfig config;

    @Inject
    private JGeneratedModel generatedModel;

    @Inject
    private GetterGenerator getterGenerator;

    /**
     * Each implementation runs once per generated class, in list order, after all fields and
     * accessors exist.
     */
    @Inject
    private List<MethodGenerator> methodGenerators;

    private void addAccessors(JDefinedClass uClass, Model model) {
        try {
            for (Entry<String, Property> e : model.getProperties().entrySet()) {
                addFieldAndAccessor(uClass, e.getValue(), e.getKey());
            }
        } catch (ModelNotFoundException e) {
            // Wraps the failure in a new ModelNotFoundException built from the cause and this
            // model.
            throw new ModelNotFoundException(e, model);
        }
    }

    private void addField(JDefinedClass uClass, JType atom, Property property, String name) {
        JFieldVar field = uClass.field(4, atom, JavaName.getFieldName(name));
        builder.addJavadoc(field, property.getDescription());
        // Read-only properties get an extra "@readOnly" Javadoc line on the field; the accessors
        // repeat it.
        if (property.isReadOnly()) {
            builder.addJavadoc(field, "@readOnly");
        }
    }

    private void addFieldAndAccessor(JDefinedClass uClass, Property property, String name) {
        // The field was declared by addFields under the same Java name, so this lookup depends on
        // addFields having run first; otherwise the map returns null.
        JFieldVar field = (JFieldVar) uClass.fields().get(JavaName.getFieldName(name));
        JMethod getter = addGetter(uClass, field, name);
        List<JMethod> methods = Lists.newArrayList(getter);
        JMethod setter = getterGenerator.addSetter(uClass, field, name);
        methods.add(setter);
        // Builder methods are added only when the configuration asks for them and no field name
        // clashes with a builder-method name; the check covers the whole class, so one clash
        // suppresses builders for every property.
        if (builderAllowed(uClass) && (config.isGenerateBuilders())) {
            methods.add(getterGenerator.addWithBuilder(uClass, field, name));
        }

        for (JMethod method : methods) {
            builder.addJavadoc(method, property.getDescription());
            if (property.isReadOnly()) {
                builder.addJavadoc(method, "@readOnly");
            }
        }

        // The getter names the JSON property explicitly when Jackson's own mapping from the getter
        // name might not produce it.
        if (isJsonProperyAnnotationNeeded(field, name)) {
            getter.annotate(JsonProperty.class).param("value", name);
        }

        // @JsonInclude with its default setting keeps the property in output even when it is null.
        if (property.isCanBeNull()) {
            getter.annotate(JsonInclude.class);
        }
    }

    private void addFields(JDefinedClass uClass, Resource resource, Model model, Map<String, JType> genericTypes) {
        try {
            for (Entry<String, Property> e : model.getProperties().entrySet()) {
                JType atom = getPropertyType(resource, e.getValue(), genericTypes);
                addField(uClass, atom, e.getValue(), e.getKey());
            }
        } catch (ModelNotFoundException e) {
            throw new ModelNotFoundException(e, model);
        }
    }

    private JMethod addGetter(JDefinedClass uClass, JFieldVar field, String name) {
        JMethod getter = getterGenerator.addGetter(uClass, field, name);
        // When the property name itself looks like a getter name, the getter is hidden from
        // Jackson and the field is annotated instead, so the property is mapped through the field.
        if (JavaName.isGetterName(name)) {
            getter.annotate(JsonIgnore.class);
            field.annotate(JsonProperty.class);
        }
        return getter;
    }

    private boolean builderAllowed(JDefinedClass uClass) {
        // Scans the field names and stops at the first one whose builder name is also an existing
        // field name, returning false; with no clash, or no fields, it returns true.
        Iterator<String> iterator = uClass.fields().keySet().iterator();
        boolean allowed = true;
        while (allowed && iterator.hasNext()) {
            String fieldName = iterator.next();
            allowed = !uClass.fields().containsKey(JavaName.getBuilderName(fieldName));
        }
        return allowed;
    }

    @Override
    public JClass generate(Resource resource, Model m) throws ClassAlreadyExistsException {
        JPackage models = builder.addPackage(resource, m);
        JDefinedClass uClass = builder.addClass(models, ClassType.CLASS, m.getId());
        uClass._extends(AbstractModel.class);
        builder.addJavadoc(uClass, m.getDescription());
        Map<String, JType> genericTypes = Maps.newHashMap();
        // Each generic name becomes a type variable on the class; getPropertyType checks this map
        // before any model lookup, so a property typed by a generic name uses the variable.
        if (m.isGenerics()) {
            for (String type : m.getGenerics()) {
                genericTypes.put(type, uClass.generify(type));
            }
        }

        addFields(uClass, resource, m, genericTypes);
        addAccessors(uClass, m);
        for (MethodGenerator methodGenerator : methodGenerators) {
            methodGenerator.generate(uClass, m.getProperties());
        }
        return uClass;
    }

    private JType getPropertyType(Resource resource, Property property, Map<String, JType> genericTypes) {
        JType atom;
        Type type = new Type(property);
        try {
            // checkNotNull throws NullPointerException when the name is not a generic parameter of
            // this class, and the catch then resolves the type through JGeneratedModel.
            atom = Preconditions.checkNotNull(genericTypes.get(type.getName()));
            // A generic-typed array becomes a list of the type variable.
            if (type.isArray()) {
                atom = builder.list(atom);
            }
        } catch (NullPointerException e) {
            atom = generatedModel.getOrCreateType(resource, type);
        }
        return atom;
    }

    private boolean isJsonProperyAnnotationNeeded(JFieldVar field, String name) {
        // True for names whose first letter is lower case and second upper case, such as "xCoord",
        // or whenever the field name differs from the JSON name; a one-letter name can only pass
        // the second test.
        return (name.length() > 1 && Character.isLowerCase(name.charAt(0)) && Character.isUpperCase(name.charAt(1))) || !field.name().equals(name);
    }
}
