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

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The expiration date field, typed as "MM/YY" or "MMYY".
 */
public class CCConsumerExpirationDateEditText extends AppCompatEditText {

    private static final Pattern EXPIRATION = Pattern.compile("(\\d{2})/?(\\d{2})");

    public CCConsumerExpirationDateEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * True for a month from 01 to 12 whose month has not yet passed: a card expiring "05/26" is
     * valid until the end of May 2026.
     */
    public boolean isExpirationDateValid() {
        Matcher matcher = EXPIRATION.matcher(getDate());
        if (!matcher.matches())
            return false;
        int month = Integer.parseInt(matcher.group(1));
        int year = 2000 + Integer.parseInt(matcher.group(2));
        if (month < 1 || month > 12)
            return false;
        Calendar now = Calendar.getInstance();
        int thisYear = now.get(Calendar.YEAR);
        int thisMonth = now.get(Calendar.MONTH) + 1;
        return year > thisYear || (year == thisYear && month >= thisMonth);
    }

    public void setExpirationDateOnCardInfo(CCConsumerCardInfo cardInfo) {
        cardInfo.setExpirationDate(getDate());
    }

    private String getDate() {
        return String.valueOf(getText()).trim();
    }
}
