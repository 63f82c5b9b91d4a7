package com.zaldavia.motoristaAceCopilot;

/**
 * Automatic build config.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zaldavia.motoristaAceCopilot";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.03a14";
  public static final int VERSION_CODE = 103114;
}
