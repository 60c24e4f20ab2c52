/*
 * Returns the SDK version name and vendor id, both read from the BuildConfig constants.
 */
package io.smooch.core.utils;

import io.smooch.core.BuildConfig;

/**
 * Provides the SDK version information.
 */
public final class VersionInfo {

    /**
     * Private so the class is never instantiated.
     */
    private VersionInfo() {

    }

    public static String getVersion() {
        return BuildConfig.VERSION_NAME;
    }

    public static String getVendorId() {
        return BuildConfig.VENDOR_ID;
    }
}
