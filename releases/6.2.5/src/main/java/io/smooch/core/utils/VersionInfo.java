package io.smooch.core.utils;

import io.smooch.core.BuildConfig;

public final class VersionInfo {
    /**
     * Not instantiable; holds only static build accessors.
     */
    private VersionInfo(){}
    /**
     * @return the version as declared in the gradle build version name.
     */
    public static String getVersion() {
        return BuildConfig.VERSION_NAME;
    }

    /**
     * Vendor id comes from the generated build config.
     */
    public static String getVendorId() {
        return BuildConfig.VENDOR_ID;
    }
}
