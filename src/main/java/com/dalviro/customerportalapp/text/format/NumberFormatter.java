package com.dalviro.customerportalapp.text.format;

/**
 * Fixes the Formatter type parameter to Double for number formatters.
 */
public interface NumberFormatter extends Formatter<Double> {

    String format(Double number);

}
