/*
 * Stand-in for the payment processor's card-tokenizing SDK, written from its callers
 * (NewPaymentMethodActivity and com.mirivo.ccconsumersdk.BuildConfig). It works from its input
 * alone and calls no network.
 */
package com.mirivo.consumersdk.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.mirivo.consumersdk.CCConsumerApi;
import com.mirivo.consumersdk.domain.CCConsumerCardInfo;

/**
 * The card number field. Spaces and dashes typed between the digits are ignored.
 */
public class CCConsumerCreditCardNumberEditText extends AppCompatEditText {

    public CCConsumerCreditCardNumberEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * True for 13 to 19 digits that pass the Luhn check, e.g. "4111 1111 1111 1111".
     */
    public boolean isCardNumberValid() {
        String digits = getDigits();
        return digits.matches("[0-9]{13,19}") && CCConsumerApi.passesLuhn(digits);
    }

    public void setCardNumberOnCardInfo(CCConsumerCardInfo cardInfo) {
        cardInfo.setCardNumber(getDigits());
    }

    private String getDigits() {
        return String.valueOf(getText()).replaceAll("[ -]", "");
    }
}
