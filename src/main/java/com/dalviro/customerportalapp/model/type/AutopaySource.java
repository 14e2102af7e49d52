package com.dalviro.customerportalapp.model.type;

/**
 * Which saved payment methods autopay may draw from. The portal sends the constant name as a JSON
 * string, e.g. "autopaySource": "BANK_ACCOUNTS_ONLY". NONE means the utility offers no autopay.
 */
public enum AutopaySource {
    NONE,
    BANK_ACCOUNTS_ONLY,
    CREDIT_CARDS_ONLY,
    ALL_SOURCES
}
