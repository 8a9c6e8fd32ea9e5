package com.allatra;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
    public final static boolean DEBUG = false;
    public final static String APPLICATION_ID = "com.allatra.qoocotalk1115";
    public final static String BUILD_TYPE = "release";
    public final static String FLAVOR = "qoocotalk1115";
    public final static int VERSION_CODE = 935;
    public final static String VERSION_NAME = "1.4.0.20170831.935";
}
