package net.jalrotia.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.jalrotia.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 20705;
  public static final String VERSION_NAME = "2.7.5";
}
