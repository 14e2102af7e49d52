/*
 * Stand-in for the payment processor's card-tokenizing SDK, written from its callers
 * (NewPaymentMethodActivity and com.mirivo.ccconsumersdk.BuildConfig). It works from its input
 * alone and calls no network.
 */
package com.mirivo.consumersdk.domain;

/**
 * The kind of account a token stands for. The card brands' names are the payment sources the
 * portal stores (VISA, MASTERCARD, AMEX, DISCOVER); ACH is a bank account.
 */
public enum CCConsumerAccountType {
    VISA,
    MASTERCARD,
    AMEX,
    DISCOVER,
    ACH;

    /**
     * The brand by leading digits: 4 Visa; 51-55 and 2221-2720 Mastercard; 34 and 37 Amex; 6011
     * and 65 Discover. Any other number gives null.
     */
    public static CCConsumerAccountType fromCardNumber(String number) {
        if (number.length() < 4)
            return null;
        int two = Integer.parseInt(number.substring(0, 2));
        int four = Integer.parseInt(number.substring(0, 4));
        if (number.charAt(0) == '4')
            return VISA;
        if ((two >= 51 && two <= 55) || (four >= 2221 && four <= 2720))
            return MASTERCARD;
        if (two == 34 || two == 37)
            return AMEX;
        if (four == 6011 || two == 65)
            return DISCOVER;
        return null;
    }
}
