package com.dalviro.customerportalapp.text.format;

/**
 * Fixes the Formatter type parameter to String for text formatters.
 */
public interface TextFormatter extends Formatter<String> {

    String format(String text);

}
