package com.belnolix.api.jabbanizer.core.generator.builder;

import com.google.common.base.p;
import com.google.common.base.v;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.belnolix.api.jabbanizer.core.base.GenerationConfig;
import com.belnolix.api.jabbanizer.core.generator.exception.ClassAlreadyExistsException;
import com.belnolix.api.jabbanizer.core.schema.Model;
import com.belnolix.api.jabbanizer.core.schema.Resource;
import com.belnolix.api.jabbanizer.core.schema.TypeValue;
import com.sun.a.a_2;
import com.sun.a.ao;
import com.sun.a.av;
import com.sun.a.b.a;
import com.sun.a.n;
import com.sun.a.o;
import com.sun.a.q;
import com.sun.a.u;
import com.sun.a.w;
import com.sun.a.y;
import com.sun.a.z;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.List;

import org.apache.commons.lang3.b;

/**
 * A single shared code model, so every class added ends up in the same build() output.
 */
@Singleton
public class JBuilder implements Builder<n>
{
    private static final String MODEL_PACKAGE = "model";

    private GenerationConfig config;
    private q codeModel;

    @Inject
    protected JBuilder(GenerationConfig settings, q codeModel)
    {
        p.a(settings.getOutputDirectory(), "OutputDirectory is required for builder");

        this.config = settings;
        this.codeModel = codeModel;
    }

    private ao addPackage(String basePath)
    {
        String packageName = getPackageNameForNamespace(basePath);

        return codeModel.a(packageName);
    }

    private String getPackageNameForNamespace(String uri)
    {
        // Lowercased first, so package names never depend on the input case.
        URI targetUri = URI.create(uri.toLowerCase());

        String targetPackage = getTargetPackage(targetUri.getHost());

        return JavaName.getPackageNameForNamespace(targetUri.getPath(), targetPackage);
    }

    private String getTargetPackage(String host)
    {
        // A configured target package wins; the host is only used when none is set.
        return config.getTargetPackage() == null ? JavaName.getTargetPackageForHost(host) : config.getTargetPackage();
    }

    public u addClass(ao pkg, a_2 classType, String className) throws ClassAlreadyExistsException
    {
        try
        {
            return pkg.a(1, JavaName.getClassName(className), classType);
        }
        catch (o e)
        {
            // Callers see only ClassAlreadyExistsException when a class cannot be added.
            throw new ClassAlreadyExistsException(e.a());
        }
    }

    public u addInnerClass(u clazz, String name, a_2 classType) throws ClassAlreadyExistsException
    {
        try
        {
            return clazz.a(1, JavaName.getClassName(name), classType);
        }
        catch (o e)
        {
            throw new ClassAlreadyExistsException(e.a());
        }
    }

    /**
     * Returns true only when text was appended.
     */
    public boolean addJavadoc(w f, String javadoc)
    {
        if (!v.a(javadoc))
        {
            // A second block is separated from earlier text by a blank line, giving [first,
            // "\n\n", second].
            if (!f.u().isEmpty())
            {
                f.u().add("\n\n");
            }

            f.u().add(javadoc);

            return true;
        }

        return false;
    }

    public ao addPackage(Resource resource)
    {
        String suffix = resource.getResourcePath();

        if (suffix != null)
        {
            suffix = b.a(suffix, "/");
        }

        String pkgName = resource.getBasePath() + suffix;

        return addPackage(pkgName);
    }

    public ao addPackage(Resource resource, Model model)
    {
        String modelPackage = MODEL_PACKAGE;

        if (model.getNamespace() != null) {
            // Namespace dots become path segments, e.g. namespace "a.b" gives basePath +
            // "/model/a/b".
            modelPackage += "/" + model.getNamespace().replaceAll("\\.", "/");
        }

        String pkgName = resource.getBasePath() + "/" + modelPackage;
        return addPackage(pkgName);
    }

    public z anonymousClassWithNarrow(av classType, av narrowType)
    {
        // Built as source text, e.g. "new TypeReference<List<Foo>>() {}", so the type argument
        // survives at runtime.
        String expression = String.format("new %s<%s>() {}", classType.b(), narrowType.a());

        return y.d(expression);
    }

    @Override
    public void build() throws IOException
    {
        File outputDir = config.getOutputDirectory();
        // Fails only when the directory is missing and cannot be created.
        if (!outputDir.exists() && !outputDir.mkdirs())
        {
            throw new IOException("Could not create or access target directory " + outputDir.getAbsolutePath());
        }
        a codeWriter = new a(outputDir);
        codeModel.a(codeWriter);
    }

    public n list(av type)
    {
        p.a(type, "Type is required for list() method");

        n listClass = codeModel.a(List.class);
        return listClass.a(type);
    }

    @Override
    public n ref(TypeValue type)
    {
        return ref(type.getClazz());
    }

    public n ref(Class<?> clazz)
    {
        return codeModel.a(clazz);
    }

}
