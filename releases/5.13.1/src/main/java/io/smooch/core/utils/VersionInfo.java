package io.smooch.core.utils;

import io.smooch.core.BuildConfig;

/**
 * Helper class to get some build values.
 */

public final class VersionInfo {
    /**
     * Private so this static-only helper is never instantiated.
     */
    private VersionInfo() { }

    /**
     * Build-time constant, e.g. "5.13.1".
     */
    public static String getVersion() {
        return BuildConfig.VERSION_NAME;
    }

    public static String getVendorId() {
        return BuildConfig.VENDOR_ID;
    }
}
