/*
 * Stand-in for the payment processor's card-tokenizing SDK, written from its callers
 * (NewPaymentMethodActivity and com.mirivo.ccconsumersdk.BuildConfig). It works from its input
 * alone and calls no network.
 */
package com.mirivo.consumersdk.domain;

/**
 * The card data that the SDK's edit texts put in, and that generateAccountForCard reads.
 */
public class CCConsumerCardInfo {

    private String cardNumber;
    private String expirationDate;
    private String cvv;

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    /**
     * The date as typed, "MM/YY" or "MMYY".
     */
    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    /**
     * The date as "MMYY", e.g. "12/27" gives "1227"; null when no date was set.
     */
    public String getExpirationDateWithoutSeparator() {
        return expirationDate == null ? null : expirationDate.replace("/", "");
    }

    public String getCvv() {
        return cvv;
    }

    public void setCvv(String cvv) {
        this.cvv = cvv;
    }
}
