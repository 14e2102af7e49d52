package com.dalviro.customerportalapp.text;

import androidx.annotation.Nullable;

/**
 * Null-safe checks for text that may be missing or blank.
 */
public final class TextUtil {

    private TextUtil() {}

    /**
     * True for null, "" and text of only whitespace, e.g. "  ".
     */
    public static boolean isEmpty(@Nullable CharSequence text) {
        return text == null || text.toString().trim().isEmpty();
    }

    /**
     * True when the text holds at least one character that is not whitespace.
     */
    public static boolean hasValue(@Nullable CharSequence text) {
        return !isEmpty(text);
    }

}
