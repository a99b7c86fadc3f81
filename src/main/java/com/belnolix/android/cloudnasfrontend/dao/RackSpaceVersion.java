package com.belnolix.android.cloudnasfrontend.dao;

/**
 * Versioning information from the jar manifest.
 */
public class RackSpaceVersion {
    protected RackSpaceVersion() {
    }

    /**
     * Returns the implementation version.
     */
    public static String getImplementation() {
        Package p = RackSpaceVersion.class.getPackage();
        // The package, and its version values, can be null when the class loader defines no
        // package or the manifest lacks them.
        return p == null ? null : p.getImplementationVersion();
    }

    /**
     * Returns the specification version.
     */
    public static String getSpecification() {
        Package p = RackSpaceVersion.class.getPackage();
        return p == null ? null : p.getSpecificationVersion();
    }
}
