/*
 * Mutable holder for generation settings, filled through setters and read through the
 * GenerationConfig getters; fields that are never set stay null or false. The string setters for
 * status and style parse case-insensitively, so an unknown or null value fails when it is set
 * rather than during generation.
 */
package com.belnolix.api.jabbanizer.core.base;

import java.io.File;
import java.util.List;

public class BaseGenerationConfig implements GenerationConfig {
    private GenerationApiStatus apiStatus;
    private GenerationStyle generationStyle;
    private File outputDirectory;
    private List<String> resources;
    private String targetPackage;
    private boolean generatesBuilders;
    private boolean useInjection;
    private boolean generateStatelessMethods;

    @Override
    public GenerationApiStatus getApiStatus() {
        return apiStatus;
    }

    @Override
    public GenerationStyle getGenerationStyle() {
        return generationStyle;
    }

    @Override
    public File getOutputDirectory() {
        return outputDirectory;
    }

    @Override
    public List<String> getResources() {
        return resources;
    }

    @Override
    public String getTargetPackage() {
        return targetPackage;
    }

    @Override
    public boolean isGenerateBuilders() {
        return generatesBuilders;
    }

    @Override
    public boolean isGenerateStatelessMethods() {
        return generateStatelessMethods;
    }

    @Override
    public boolean isUseInjection() {
        return useInjection;
    }

    public void setApiStatus(GenerationApiStatus apiStatus) {
        this.apiStatus = apiStatus;
    }

    /**
     * For example "production" and "PRODUCTION" both give PRODUCTION; any other value, null
     * included, throws IllegalArgumentException.
     */
    public void setApiStatus(String apiStatus) {
        this.apiStatus = GenerationApiStatus.parse(apiStatus);
    }

    /**
     * Generates methods with an extra "_sessionId" parameter.
     */
    public void setGenerateStatelessMethods(boolean generateStatelessMethods) {
        this.generateStatelessMethods = generateStatelessMethods;
    }

    /**
     * Setter names do not mirror their getters here and in setUsesInjection, so anything that sets
     * properties by name must use these names.
     */
    public void setGeneratesBuilders(boolean generatesBuilders) {
        this.generatesBuilders = generatesBuilders;
    }

    public void setGenerationStyle(GenerationStyle generationStyle) {
        this.generationStyle = generationStyle;
    }

    public void setGenerationStyle(String generationStyle) {
        this.generationStyle = GenerationStyle.parse(generationStyle);
    }

    public void setOutputDirectory(File outputDirectory) {
        this.outputDirectory = outputDirectory;
    }

    /**
     * Keeps the caller's list itself, so later changes to that list show through getResources.
     */
    public void setResources(List<String> resources) {
        this.resources = resources;
    }

    public void setTargetPackage(String targetPackage) {
        this.targetPackage = targetPackage;
    }

    public void setUsesInjection(boolean useInjection) {
        this.useInjection = useInjection;
    }
}
