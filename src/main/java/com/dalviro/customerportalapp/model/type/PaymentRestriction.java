package com.dalviro.customerportalapp.model.type;

/**
 * The kinds of payment an account accepts. The portal sends the constant name as a JSON string,
 * and the screens pass it between activities by name (valueOf).
 */
public enum PaymentRestriction {
    NONE,
    CASH_ONLY,
    CASH_AND_CARD_NO_CHECKS,
    CASH_AND_BANK_ACCOUNT_NO_CARD
}
