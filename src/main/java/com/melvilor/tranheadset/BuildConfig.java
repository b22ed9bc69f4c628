package com.melvilor.tranheadset;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final boolean LOG_DEBUG = false;
  public static final String APPLICATION_ID = "com.melvilor.tranheadset";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1380;
  public static final String VERSION_NAME = "1.3.8";
  public static final String microKey = "YOUR_MICRO_KEY";
  public static final String buglyId="YOUR_BUGLY_APP_ID";
}
