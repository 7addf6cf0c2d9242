package ai.numbereight.insights;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "ai.numbereight.insights";

  public static final long BUILD_TIME = 1625071044958L;

  // Field from build type: release
  public static final String BUILD_TYPE = "release";

  public static final String VERSION_NAME = "2.3.4";
  public static final int VERSION_CODE = 2034;
}
