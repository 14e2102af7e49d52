package com.dalviro.customerportalapp.text.format;

/**
 * Turns a value into display text. NumberFormatter and TextFormatter fix the value type.
 */
public interface Formatter<T> {

    String format(T value);

}
