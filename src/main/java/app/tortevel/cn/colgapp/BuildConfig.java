package app.tortevel.cn.colgapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "app.tortevel.cn.colgapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Official";
  public static final int VERSION_CODE = 80;
  public static final String VERSION_NAME = "0.8";
  public static final boolean LOG_DEBUG = false;
}
