/*
 * Static accessors returning the version name and vendor id from generated build constants.
 */
package io.smooch.core.utils;

import io.smooch.core.BuildConfig;

public final class VersionInfo {

    /**
     * Private, so the class cannot be instantiated.
     */
    private VersionInfo() {
    }

    public static String getVersion() {
        return BuildConfig.VERSION_NAME;
    }

    public static String getVendorId() {return BuildConfig.VENDOR_ID; }
}
