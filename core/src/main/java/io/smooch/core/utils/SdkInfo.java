/*
 * Reports a fixed SDK name and version string, and can be injected through its no-argument
 * constructor.
 */
package io.smooch.core.utils;

import javax.inject.Inject;

public final class SdkInfo {

    public @Inject SdkInfo() { }

    public String getVersion() {
        return "7.0.0";
    }

    public String getName() {
        return "smooch";
    }
}
