package com.drametix.genericupdate.a12_to_a14;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "com.drametix.genericupdate.a12_to_a14";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String VERSION_NAME = "3.14.02";
  public static final int VERSION_CODE = 31402;
}
