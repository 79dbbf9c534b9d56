package com.fennomex.tuner;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.fennomex.tuner";
  public static final String BUILD_TYPE = "release";
  // Field from default config.
  public static final int VERSION_CODE = 41;
  // Field from default config.
  public static final String VERSION_NAME = "3.8.1.1";
}
