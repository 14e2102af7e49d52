/*
 * Stand-in for the payment processor's card-tokenizing SDK, written from its callers
 * (NewPaymentMethodActivity and com.mirivo.ccconsumersdk.BuildConfig). It works from its input
 * alone and calls no network.
 */
package com.mirivo.consumersdk.utils;

/**
 * Holds the SDK's log levels; a build names its level in BuildConfig.LOG_LEVEL.
 */
public final class LogHelper {

    public enum LogLevel {
        NONE,
        ERROR,
        DEBUG
    }

    private LogHelper() {}
}
