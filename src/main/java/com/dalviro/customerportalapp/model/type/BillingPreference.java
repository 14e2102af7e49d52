package com.dalviro.customerportalapp.model.type;

/**
 * Bill delivery choice of an account. The portal sends the one-letter code (AccountDetail's
 * "billDeliveryPreference": "P", "E" or "B"), and BillingPreferencesActivity sends it back the
 * same way.
 */
public enum BillingPreference {
    PAPER_ONLY("P"),
    EMAIL_ONLY("E"),
    PAPER_AND_EMAIL("B"),
    /**
     * No preference on file, or a code this app does not know. It has no code and is never sent;
     * its radio group starts unchecked.
     */
    NONE(null);

    private final String code;

    BillingPreference(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Gives the preference with this code, or NONE for null or an unknown code, so a switch on
     * the result never sees null.
     */
    public static BillingPreference fromCode(String code) {
        for (BillingPreference preference : values()) {
            if (preference.code != null && preference.code.equals(code)) {
                return preference;
            }
        }
        return NONE;
    }
}
