package org.brivirel.features.service.alipay;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String PACKAGE_NAME = "org.brivirel.features.service.alipay";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 10000100;
  public static final String VERSION_NAME = "1.0.1.0";
}
