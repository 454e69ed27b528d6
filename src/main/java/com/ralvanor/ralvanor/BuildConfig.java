package com.ralvanor.ralvanor;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ralvanor.ralvanor";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 308;
  public static final String VERSION_NAME = "4.0.7";
  public static final String VITE_GRAPHQL_HTTP = "https://api.classifieds.example/graphql";
  public static final String VITE_RALVANOR_PORTAL = "https://classifieds.example/";
}
