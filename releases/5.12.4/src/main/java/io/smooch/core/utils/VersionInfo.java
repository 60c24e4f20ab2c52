/*
 * Holds a fixed version string and vendor identifier as constants, returned unchanged by static
 * getters; the private constructor prevents instances.
 */
package io.smooch.core.utils;

public final class VersionInfo {
    private VersionInfo() {

    }

    private static final String VERSION = "5.12.4";
    private static final String VENDOR_ID = "smooch";

    public static String getVersion() {
        return VERSION;
    }

    public static String getVendorId() {
        return VENDOR_ID;
    }

}
