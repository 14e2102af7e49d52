/*
 * Stand-in for the payment processor's card-tokenizing SDK, written from its callers
 * (NewPaymentMethodActivity and com.mirivo.ccconsumersdk.BuildConfig). It works from its input
 * alone and calls no network.
 */
package com.mirivo.consumersdk.domain;

/**
 * A tokenized card or bank account. The token ends with the number's last four digits.
 */
public class CCConsumerAccount {

    private final String token;
    private final CCConsumerAccountType accountType;

    public CCConsumerAccount(String token, CCConsumerAccountType accountType) {
        this.token = token;
        this.accountType = accountType;
    }

    public String getToken() {
        return token;
    }

    public CCConsumerAccountType getAccountType() {
        return accountType;
    }
}
