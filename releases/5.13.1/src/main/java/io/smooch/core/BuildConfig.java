package io.smooch.core;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "io.smooch.core";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 63100;
  public static final String VERSION_NAME = "5.13.1";
  public static final String VENDOR_ID = "smooch";
}
