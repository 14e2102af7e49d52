/*
 * Stand-in for the payment processor's card-tokenizing SDK, written from its callers
 * (NewPaymentMethodActivity and com.mirivo.ccconsumersdk.BuildConfig). It works from its input
 * alone and calls no network.
 */
package com.mirivo.consumersdk;

/**
 * Entry point of the SDK: one instance holding the tokenizing API.
 */
public final class CCConsumer {

    private static CCConsumer instance;

    private final CCConsumerApi api = new CCConsumerApi();

    private CCConsumer() {}

    public static CCConsumer getInstance() {
        if (instance == null) {
            instance = new CCConsumer();
        }
        return instance;
    }

    public CCConsumerApi getApi() {
        return api;
    }
}
