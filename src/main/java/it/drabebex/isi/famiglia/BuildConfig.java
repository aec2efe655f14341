package it.drabebex.isi.famiglia;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "it.drabebex.isi.famiglia";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 23208;
  public static final String VERSION_NAME = "2.32.8";
}
