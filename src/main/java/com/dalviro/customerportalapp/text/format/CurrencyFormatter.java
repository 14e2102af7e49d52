/*
 * Formats a Double with thousands grouping and two decimals, with an optional leading symbol and
 * negatives in parentheses: with DOLLARS, 1234.5 gives "$1,234.50" and -1234.5 gives "( $1,234.50
 * )".
 */
package com.dalviro.customerportalapp.text.format;

import java.text.DecimalFormat;

public class CurrencyFormatter implements NumberFormatter {

    public static final char NONE = 0;

    public static final char DOLLARS = '$';

    private final char currencySymbol;

    public CurrencyFormatter(char currencySymbol) {
        this.currencySymbol = currencySymbol;
    }

    @Override
    public String format(Double number) {
        String pattern;
        // The char value zero means no symbol.
        String symbol = (currencySymbol == NONE) ? "" : String.valueOf(currencySymbol);
        if (number >= 0)
            pattern = symbol + "#,##0.00";
        else
            pattern = "( " + symbol + "#,##0.00 )";
        return new DecimalFormat(pattern).format(Math.abs(number));
    }

}
