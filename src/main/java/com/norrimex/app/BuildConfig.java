package com.norrimex.app;

public final class BuildConfig {

    /** Application package name. */
    public static final String APPLICATION_ID = "com.norrimex.app.debug";

    /** Active Android Gradle build type. */
    public static final String BUILD_TYPE = "release";

    /** True only for debug builds. */
    public static final boolean DEBUG = false;

    /** Current Android app version code. */
    public static final int VERSION_CODE = 45;

    /** Current Android app version name. */
    public static final String VERSION_NAME = "1.0.4";
}
