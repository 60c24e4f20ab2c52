/*
 * Exposes the build's version name and vendor id through an injectable instance, read from
 * compile-time BuildConfig constants.
 */
package io.smooch.core.utils;

import io.smooch.core.BuildConfig;
import javax.inject.Inject;

public final class VersionInfo {

    @Inject
    public VersionInfo() {
    }

    public String getVersion() {
        // Yields "7.0.0" for this release build.
        return BuildConfig.VERSION_NAME;
    }

    public String getVendorId() {
        return BuildConfig.VENDOR_ID;
    }

}
