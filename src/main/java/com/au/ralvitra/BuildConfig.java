package com.au.ralvitra;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public final static boolean DEBUG = false;
    public final static String APPLICATION_ID = "com.au.ralvitra";
    public final static String BUILD_TYPE = "release";
    public final static String FLAVOR = "embedded";
    public final static int VERSION_CODE = 2369;
    public final static String VERSION_NAME = "2.69";
}
