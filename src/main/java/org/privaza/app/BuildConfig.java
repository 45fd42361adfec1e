package org.privaza.app;

/**
 * Automatic build config.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.scanner";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 20014;
  public static final String VERSION_NAME = "2.0.14";
}
