/*
 * A radio button for a payment choice that stores its amount and deposit id as text and parses
 * them on each read. Either value can come from the four-argument constructor or from the setters.
 */
package com.dalviro.customerportalapp.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.dalviro.customerportalapp.text.TextUtil;

public class PaymentRadioButton extends AppCompatRadioButton {

    private String amount;
    private String depositId;

    public PaymentRadioButton(Context context) {
        super(context);
    }

    public PaymentRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PaymentRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PaymentRadioButton(Context context, String amount, String depositId) {
        super(context);
        this.amount = amount;
        this.depositId = depositId;
    }

    /**
     * Parses on every call: an unset amount makes Double.parseDouble throw NullPointerException,
     * and text that is not a number throws NumberFormatException.
     */
    public Double getAmount() {
        return Double.parseDouble(amount);
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public Long getDepositId() {
        // Null when TextUtil.hasValue rejects the id, so a button without a deposit is allowed;
        // other non-numeric text throws NumberFormatException.
        return TextUtil.hasValue(depositId) ? Long.parseLong(depositId) : null;
    }

    public void setDepositId(String depositId) {
        this.depositId = depositId;
    }

}
