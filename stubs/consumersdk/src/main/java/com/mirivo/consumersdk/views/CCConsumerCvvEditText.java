/*
 * Stand-in for the payment processor's card-tokenizing SDK, written from its callers
 * (NewPaymentMethodActivity and com.mirivo.ccconsumersdk.BuildConfig). It works from its input
 * alone and calls no network.
 */
package com.mirivo.consumersdk.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.mirivo.consumersdk.domain.CCConsumerCardInfo;

/**
 * The card verification value field.
 */
public class CCConsumerCvvEditText extends AppCompatEditText {

    public CCConsumerCvvEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * True for 3 or 4 digits.
     */
    public boolean isCvvCodeValid() {
        return getCvv().matches("[0-9]{3,4}");
    }

    public void setCvvCodeOnCardInfo(CCConsumerCardInfo cardInfo) {
        cardInfo.setCvv(getCvv());
    }

    private String getCvv() {
        return String.valueOf(getText()).trim();
    }
}
