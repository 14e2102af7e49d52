package com.dalviro.customerportalapp.text.format;

import com.dalviro.customerportalapp.text.TextUtil;

/**
 * Reduces a typed phone number to its digits, e.g. "(555) 123-4567" gives "5551234567". This is
 * the form the portal stores and PhoneFormatter formats again.
 */
public class RawPhoneFormatter implements TextFormatter {

    @Override
    public String format(String text) {
        if (TextUtil.isEmpty(text))
            return "";
        return text.replaceAll("[^0-9]", "");
    }

}
