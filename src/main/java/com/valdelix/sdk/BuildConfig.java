package com.valdelix.sdk;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.valdelix.sdk";
  /**
   * @deprecated
   * @see com.valdelix.sdk.BuildConfig#LIBRARY_PACKAGE_NAME instead.
   */
  @java.lang.Deprecated
  public static final String APPLICATION_ID = "com.valdelix.sdk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "gui";
  public static final int VERSION_CODE = 10703;
  public static final String VERSION_NAME = "1.7.3-gui.release";
  // Fields from build type: release
  public static final int LOG_LEVEL = 3;
  public static final String API_URL = "https://api.sdk-vendor.example/";
  public static final String API_VERSION = "";
}
