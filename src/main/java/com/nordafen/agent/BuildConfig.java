package com.nordafen.agent;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.nordafen.agent";
    public static final String BUILD_TYPE = "release";
    public static final String SERVER_URL = "https://agent-server.example";
    public static final int VERSION_CODE = 363;
    public static final String VERSION_NAME = "1.0.363";
}
