package cn.zalriza;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cn.zalriza";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.91";
  public static final int VERSION_CODE = 91;
}
