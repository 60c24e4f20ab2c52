/*
 * Wraps the build's version name and vendor id constants in an injectable, stateless class.
 */
package io.smooch.core.utils;

import io.smooch.core.BuildConfig;
import javax.inject.Inject;

public final class VersionInfo {

    @Inject
    public VersionInfo() {}

    /**
     * Returns "7.0.1", the version name fixed at build time.
     */
    public String getVersion() {
        return BuildConfig.VERSION_NAME;
    }

    public String getVendorId() {
        return BuildConfig.VENDOR_ID;
    }
}
