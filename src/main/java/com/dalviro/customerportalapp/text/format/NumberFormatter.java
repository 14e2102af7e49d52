package com.dalviro.customerportalapp.text.format;

/**
 * Fixes the Formatter type parameter to Double for number formatters.
 */
public interface NumberFormatter extends Formatter<Double> {

    String format(Double number);

    /**
     * Casts value to Double; any other type throws ClassCastException.
     */
    static String formatObject(NumberFormatter formatter, Object value) {
        return formatter.format((Double) value);
    }

}
