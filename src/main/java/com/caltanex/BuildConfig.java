package com.caltanex;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.caltanex";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "external";
  public static final int VERSION_CODE = 390;
  public static final String VERSION_NAME = "5.3.0";
}
