/*
 * Exposes the build's version name and vendor ID through an injectable object.
 */
package io.smooch.core.utils;

import io.smooch.core.BuildConfig;
import javax.inject.Inject;

public final class VersionInfo {
  /**
   * Lets a JSR-330 injector create instances.
   */
  @Inject
  public VersionInfo() {}

  public String getVersion() {
    return BuildConfig.VERSION_NAME;
  }

  public String getVendorId() {
    return BuildConfig.VENDOR_ID;
  }
}
