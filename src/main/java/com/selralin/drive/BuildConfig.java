package com.selralin.drive;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "com.selralin.androidCheckmate";
  public static final String FLAVOR = "geotabdrive";
  public static final int VERSION_CODE = 60604;
  public static final String VERSION_NAME = "6.1.4";
}
