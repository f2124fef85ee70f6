package com.norbevo.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.norbevo.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "norbevo";
  public static final int VERSION_CODE = 11740;
  public static final String VERSION_NAME = "1.0.0";
}
