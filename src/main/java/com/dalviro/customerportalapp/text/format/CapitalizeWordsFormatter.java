package com.dalviro.customerportalapp.text.format;

import com.dalviro.customerportalapp.text.TextUtil;

/**
 * Upper-cases the first letter of each word and leaves the other letters as given, e.g. "water
 * sewer" gives "Water Sewer". Words are separated by whitespace, which is kept.
 */
public class CapitalizeWordsFormatter implements TextFormatter {

    @Override
    public String format(String text) {
        if (TextUtil.isEmpty(text))
            return "";
        StringBuilder builder = new StringBuilder(text.length());
        boolean wordStart = true;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            builder.append(wordStart ? Character.toUpperCase(c) : c);
            wordStart = Character.isWhitespace(c);
        }
        return builder.toString();
    }

}
