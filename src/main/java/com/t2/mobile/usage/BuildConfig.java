package com.t2.mobile.usage;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.t2.mobile.usage";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final int VERSION_CODE = 43;
    public static final String VERSION_NAME = "1.4.5";
}
