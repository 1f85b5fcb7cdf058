package tv.privotia.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    @Deprecated
    public static final String APPLICATION_ID = "tv.privotia.android";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "play";
    public static final int VERSION_CODE = 551;
    public static final String VERSION_NAME = "20.02.02";
    public static final String LIBRARY_PACKAGE_NAME = "tv.privotia.android";
}
