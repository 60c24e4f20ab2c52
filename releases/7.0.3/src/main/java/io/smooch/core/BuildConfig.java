package io.smooch.core;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "io.smooch.core";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 70300;
  public static final String VERSION_NAME = "7.0.3";
  public static final String VENDOR_ID = "smooch";
}
