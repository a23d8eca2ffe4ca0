package com.sydarex.emoji.keyboard.theme;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.sydarex.emoji.keyboard.theme.HappyValentineDay";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "HappyValentineDay";
  public static final int VERSION_CODE = 107;
  public static final String VERSION_NAME = "1.0.7";
}
