package com.fenvavan.player;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.fenvavan.player";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 9002;
    public static final String VERSION_NAME = "1.3.72-TABLET-2";
}
