/*
 * Lays out a phone number by its length alone, for use through TextFormatter. Each leading '1'
 * becomes a "+1 " prefix before the rest is formatted. Ten characters give "(555) 123-4567",
 * fourteen add ", ext." and the last four characters, and any other length is logged and returned
 * unchanged.
 */
package com.dalviro.customerportalapp.text.format;

import android.util.Log;

import com.dalviro.customerportalapp.text.TextUtil;

public class PhoneFormatter implements TextFormatter {

    private static final int PHONE_WITH_AREA_CODE_LENGTH = 10;
    private static final int PHONE_WITH_AREA_CODE_AND_EXT_LENGTH = 14;

    private String formatPhoneNumber(String phone) {
        // An empty input gives "".
        if (TextUtil.isEmpty(phone))
            return "";
        // The recursion repeats for each leading '1', so "15551234567" gives "+1 (555) 123-4567"
        // and only the remainder's length is checked.
        if (phone.charAt(0) == '1')
            return "+1 " + formatPhoneNumber(phone.substring(1));
        // No check that the characters are digits.
        switch (phone.length()) {
            case PHONE_WITH_AREA_CODE_LENGTH:
                return String.format("(%1$s) %2$s-%3$s", phone.substring(0, 3), phone.substring(3, 6),
                        phone.substring(6, 10));
            case PHONE_WITH_AREA_CODE_AND_EXT_LENGTH:
                return String.format("(%1$s) %2$s-%3$s, ext. %4$s", phone.substring(0, 3),
                        phone.substring(3, 6), phone.substring(6, 10), phone.substring(10, 14));

            default:
                Log.w("PhoneFormat", "formatPhoneNumber: Phone number not a valid length");
                return phone;
        }

    }

    @Override
    public String format(String value) {
        return formatPhoneNumber(value);
    }

}
