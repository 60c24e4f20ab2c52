/*
 * Exposes fixed version and vendor identifier strings through static getters; the class cannot be
 * instantiated.
 */
package io.smooch.core.utils;

final public class VersionInfo {

    private VersionInfo() {}

    @SuppressWarnings("WeakerAccess")
    public static String getVersion() {
        return "5.18.0";
    }

    public static String getVendorId() {
        return "smooch";
    }

}
