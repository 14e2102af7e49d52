package com.dalviro.customerportalapp.text.format;

public final class NumberFormatter$_CC {
    /**
     * Casts obj to Double; any other type throws ClassCastException.
     */
    public static String $default$format(NumberFormatter _this, Object obj) {
        return _this.format((Double) obj);
    }
}
