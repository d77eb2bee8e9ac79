package com.norrelio.solution;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.norrelio.solution.platform";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "platform";
  public static final int VERSION_CODE = 0;
  public static final String VERSION_NAME = "1.0.0-10+platform";
}
