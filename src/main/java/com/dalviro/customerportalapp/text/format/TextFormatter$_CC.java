package com.dalviro.customerportalapp.text.format;

public final class TextFormatter$_CC {
    /**
     * Casts obj to String; any other type throws ClassCastException.
     */
    public static String $default$format(TextFormatter _this, Object obj) {
        return _this.format((String) obj);
    }
}
