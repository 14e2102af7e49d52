package com.dalviro.customerportalapp;

public final class BuildConfig {
    public static final String API_VERSION = "v004";
    public static final int API_VERSION_CODE = 4;
    public static final String APPLICATION_ID = "com.dalviro.utilitynexus.rivernetconnect";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String DOMAIN = "portal.example";
    public static final String FLAVOR = "rivernetProduction";
    public static final String FLAVOR_target = "production";
    public static final String FLAVOR_utility = "rivernet";
    public static final int PORT = 443;
    public static final String SCHEME = "https";
    public static final String SUBDOMAIN = "customer";
    public static final String UTILITY_NUMBER = "128";
    public static final int VERSION_CODE = 41;
    public static final String VERSION_NAME = "1.2.9";
}
