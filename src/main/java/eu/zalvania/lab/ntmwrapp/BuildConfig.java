package eu.zalvania.lab.ntmwrapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "eu.zalvania.newswrapp.nk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "kuriren";
  public static final int VERSION_CODE = 407000;
  public static final String VERSION_NAME = "4.7.0";
}
