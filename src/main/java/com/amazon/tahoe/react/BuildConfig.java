package com.amazon.tahoe.react;

/**
 * Build constants of the app.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.amazon.tahoe.react";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.0.1.202064";

    private BuildConfig() {
    }
}
