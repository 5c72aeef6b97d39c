package jp.sysara.pandora.jota.plus.googledrive;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.sysara.pandora.jota.plus.googledrivev2";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.08";
  // Fields from default config.
  public static final int VERSION_CODE = 208;
}
