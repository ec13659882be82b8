package com.alnolia.xijing;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.alnolia.xijing";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "lianxiangshichang";
  public static final int VERSION_CODE = 27;
  public static final String VERSION_NAME = "1.0.0.27";
  // Fields from default config.
  public static final boolean ENABLE_STATS = false;
}
