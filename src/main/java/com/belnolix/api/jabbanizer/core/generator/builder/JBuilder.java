/*
 * Wraps a single shared JCodeModel. It maps resource and model paths to Java packages, adds
 * top-level and nested classes, javadoc and type references, and finally writes every generated
 * class to the configured output directory. A package name comes from a URI: the lowercase host
 * reversed, or the configured target package if one is set, followed by the path segments with
 * version segments removed. Everything added by any caller lands in the same code model, so build
 * should run only after all generation is done.
 */
package com.belnolix.api.jabbanizer.core.generator.builder;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.belnolix.api.jabbanizer.core.base.GenerationConfig;
import com.belnolix.api.jabbanizer.core.generator.exception.ClassAlreadyExistsException;
import com.belnolix.api.jabbanizer.core.schema.Model;
import com.belnolix.api.jabbanizer.core.schema.Resource;
import com.belnolix.api.jabbanizer.core.schema.TypeValue;
import com.sun.codemodel.ClassType;
import com.sun.codemodel.JClass;
import com.sun.codemodel.JClassAlreadyExistsException;
import com.sun.codemodel.JCodeModel;
import com.sun.codemodel.JDefinedClass;
import com.sun.codemodel.JDocCommentable;
import com.sun.codemodel.JExpr;
import com.sun.codemodel.JExpression;
import com.sun.codemodel.JPackage;
import com.sun.codemodel.JType;
import com.sun.codemodel.writer.FileCodeWriter;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@Singleton
public class JBuilder implements Builder<JClass>
{
    private static final String MODEL_PACKAGE = "model";

    private GenerationConfig config;
    private JCodeModel codeModel;

    @Inject
    protected JBuilder(GenerationConfig settings, JCodeModel codeModel)
    {
        // Requires the output directory at construction, so a missing setting fails when the
        // builder is created rather than later in build.
        Preconditions.checkNotNull(settings.getOutputDirectory(), "OutputDirectory is required for builder");

        this.config = settings;
        this.codeModel = codeModel;
    }

    private JPackage addPackage(String basePath)
    {
        String packageName = getPackageNameForNamespace(basePath);

        return codeModel._package(packageName);
    }

    private String getPackageNameForNamespace(String uri)
    {
        URI targetUri = URI.create(uri.toLowerCase());

        String targetPackage = getTargetPackage(targetUri.getHost());

        return JavaName.getPackageNameForNamespace(targetUri.getPath(), targetPackage);
    }

    private String getTargetPackage(String host)
    {
        return config.getTargetPackage() == null ? JavaName.getTargetPackageForHost(host) : config.getTargetPackage();
    }

    public JDefinedClass addClass(JPackage pkg, ClassType classType, String className) throws ClassAlreadyExistsException
    {
        try
        {
            // The modifier value 1 is JMod.PUBLIC. A duplicate class name is rethrown as
            // ClassAlreadyExistsException, which carries the class that already exists.
            return pkg._class(1, JavaName.getClassName(className), classType);
        }
        catch (JClassAlreadyExistsException e)
        {
            throw new ClassAlreadyExistsException(e.getExistingClass());
        }
    }

    public JDefinedClass addInnerClass(JDefinedClass clazz, String name, ClassType classType) throws ClassAlreadyExistsException
    {
        try
        {
            // The nested class is public and its name goes through the same class-name
            // normalisation as a top-level class. Duplicates are reported the same way as in
            // addClass.
            return clazz._class(1, JavaName.getClassName(name), classType);
        }
        catch (JClassAlreadyExistsException e)
        {
            throw new ClassAlreadyExistsException(e.getExistingClass());
        }
    }

    public boolean addJavadoc(JDocCommentable f, String javadoc)
    {
        if (!Strings.isNullOrEmpty(javadoc))
        {
            // New text is separated from existing javadoc by a blank line. When the text is null
            // or empty, the doc is left untouched and the method returns false.
            if (!f.javadoc().isEmpty())
            {
                f.javadoc().add("\n\n");
            }

            f.javadoc().add(javadoc);

            return true;
        }

        return false;
    }

    public JPackage addPackage(Resource resource)
    {
        // Keeps the resource path up to its last slash, so a base path plus /users/{id} maps to
        // the base path plus /users. A path with no slash is kept whole.
        String suffix = resource.getResourcePath();

        if (suffix != null)
        {
            suffix = StringUtils.substringBeforeLast(suffix, "/");
        }

        String pkgName = resource.getBasePath() + suffix;

        return addPackage(pkgName);
    }

    public JPackage addPackage(Resource resource, Model model)
    {
        String modelPackage = MODEL_PACKAGE;

        if (model.getNamespace() != null) {
            // Dotted namespaces become nested folders, so namespace a.b gives model/a/b under the
            // base path.
            modelPackage += "/" + model.getNamespace().replaceAll("\\.", "/");
        }

        String pkgName = resource.getBasePath() + "/" + modelPackage;
        return addPackage(pkgName);
    }

    public JExpression anonymousClassWithNarrow(JType classType, JType narrowType)
    {
        // Written as direct source text, with the simple name of the outer class and the full name
        // of the type argument, for example new TypeReference<java.util.List<Foo>>() {}.
        String expression = String.format("new %s<%s>() {}", classType.name(), narrowType.fullName());

        return JExpr.direct(expression);
    }

    @Override
    public void build() throws IOException
    {
        File outputDir = config.getOutputDirectory();
        // mkdirs is tried only when the directory is missing, and an existing directory is reused
        // as is.
        if (!outputDir.exists() && !outputDir.mkdirs())
        {
            throw new IOException("Could not create or access target directory " + outputDir.getAbsolutePath());
        }
        FileCodeWriter codeWriter = new FileCodeWriter(outputDir);
        codeModel.build(codeWriter);
    }

    public JClass list(JType type)
    {
        Preconditions.checkNotNull(type, "Type is required for list() method");

        JClass listClass = codeModel.ref(List.class);
        // Narrows java.util.List to the element type, so Foo gives List<Foo>. A null type is
        // rejected up front.
        return listClass.narrow(type);
    }

    @Override
    public JClass ref(TypeValue type)
    {
        // Resolves the schema type through its Java class, so it yields the same JClass that
        // ref(Class) gives for that class.
        return ref(type.getClazz());
    }

    public JClass ref(Class<?> clazz)
    {
        return codeModel.ref(clazz);
    }

}
