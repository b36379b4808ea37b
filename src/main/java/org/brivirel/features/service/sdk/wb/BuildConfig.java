package org.brivirel.features.service.sdk.wb;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String PACKAGE_NAME = "org.brivirel.features.service.sdk.wb";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 10000100;
  public static final String VERSION_NAME = "1.0.1.0";
}
