package com.belnolix.api.jabbanizer.core.base;

import java.io.File;
import java.util.List;

public interface GenerationConfig {

    /**
     * Passed when selecting the operations of each api path. A sub path whose operations for this
     * status are empty gets no sub api.
     */
    GenerationApiStatus getApiStatus();

    GenerationStyle getGenerationStyle();

    /** Directory where to export all java classes. */
    File getOutputDirectory();

    /**
     * URLs of the resource schemas to load.
     */
    List<String> getResources();

    /**
     * Package that receives the generated classes.
     */
    String getTargetPackage();

    boolean isGenerateBuilders();

    /**
     * Generates methods with an extra "_sessionId" parameter.
     */
    boolean isGenerateStatelessMethods();

    /**
     * Annotates the generated api classes for dependency injection.
     */
    boolean isUseInjection();

}
