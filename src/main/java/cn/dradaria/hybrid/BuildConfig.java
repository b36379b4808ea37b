package cn.dradaria.hybrid;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String ENVIRONMENT = "formal";
  public static final String APPLICATION_ID = "cn.dradaria.hybrid";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "formal";
  public static final int VERSION_CODE = 10000100;
  public static final String VERSION_NAME = "1.0.1.0";
}
