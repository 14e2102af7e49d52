package com.dalviro.customerportalapp.text.format;

/**
 * Fixes the Formatter type parameter to String for text formatters.
 */
public interface TextFormatter extends Formatter<String> {

    String format(String text);

    /**
     * Casts value to String; any other type throws ClassCastException.
     */
    static String formatObject(TextFormatter formatter, Object value) {
        return formatter.format((String) value);
    }

}
