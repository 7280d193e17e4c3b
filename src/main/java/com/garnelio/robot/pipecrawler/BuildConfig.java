package com.garnelio.robot.pipecrawler;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.garnelio.robot.pipecrawler.dsender";
  public static final String BUILD_TYPE = "release";
  public static final String PROJECT = "DSENDER";
  public static final int VERSION_CODE = 22;
  public static final String VERSION_NAME = "1.0.8-Beta.1";
}
