package com.weltarex.sand.box;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.weltarex.sand.box";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 300044;
  public static final String VERSION_NAME = "14.4";
}
