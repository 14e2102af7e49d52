package com.dalviro.customerportalapp.model.type;

import com.dalviro.customerportalapp.R;

/**
 * Kind of a saved payment method, named by a PaymentMethod's "source": ECHK (checking) and ESAV
 * (savings) bank accounts, and the card brands that the payment SDK reports as account types.
 */
public enum PaymentType {
    ECHK(R.string.payment_type_echk, R.drawable.ic_payment_bank, true),
    ESAV(R.string.payment_type_esav, R.drawable.ic_payment_bank, true),
    VISA(R.string.payment_type_visa, R.drawable.ic_payment_visa, false),
    MASTERCARD(R.string.payment_type_mastercard, R.drawable.ic_payment_mastercard, false),
    AMEX(R.string.payment_type_amex, R.drawable.ic_payment_amex, false),
    DISCOVER(R.string.payment_type_discover, R.drawable.ic_payment_discover, false);

    private final int nameResourceId;
    private final int imageResourceId;
    private final boolean ach;

    PaymentType(int nameResourceId, int imageResourceId, boolean ach) {
        this.nameResourceId = nameResourceId;
        this.imageResourceId = imageResourceId;
        this.ach = ach;
    }

    /**
     * Matches the constant name ignoring case, so "Visa" and "VISA" both give VISA. Every caller
     * uses the result without a null check and files any non-ACH type with the cards, so a null
     * or unknown name gives the card type VISA rather than null.
     */
    public static PaymentType fromName(String name) {
        for (PaymentType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return VISA;
    }

    public int getNameResourceId() {
        return nameResourceId;
    }

    public int getImageResourceId() {
        return imageResourceId;
    }

    /**
     * True for the bank-account types ECHK and ESAV.
     */
    public boolean isAch() {
        return ach;
    }
}
