package com.zalmetix.mmd;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.zalmetix.mmd";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 20501;
  public static final String VERSION_NAME = "2.05a";
}
