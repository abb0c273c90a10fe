package com.selvotro.skylore;

@SuppressWarnings("UnusedDeclaration")
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.selvotro.skylore";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pub";
  public static final int VERSION_CODE = 2010001;
  public static final String VERSION_NAME = "2.10.1";
}
