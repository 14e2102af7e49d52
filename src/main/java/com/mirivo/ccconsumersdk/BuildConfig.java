package com.mirivo.ccconsumersdk;

import com.mirivo.consumersdk.utils.LogHelper;

public final class BuildConfig {
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "consumer";
    public static final String LIBRARY_PACKAGE_NAME = "com.mirivo.ccconsumersdk";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "3.0.71";
    public static final boolean DEBUG = true;
    public static final LogHelper.LogLevel LOG_LEVEL = LogHelper.LogLevel.DEBUG;
}
