package com.quaravex.nitro.tools;

import java.util.Locale;

/**
 * Currencies the backend prices come in. Each name is the ISO 4217 code, which
 * Utils.composePriceText hands to java.util.Currency.
 */
public enum Currency {
    EUR("€"),
    USD("$"),
    GBP("£"),
    CHF("CHF");

    private final String symbol;

    Currency(final String symbol) {
        this.symbol = symbol;
    }

    public String getSymbol() {
        return symbol;
    }

    /**
     * @param code an ISO 4217 code such as "EUR", in any case
     * @return the matching currency, or null for null or an unknown code
     */
    public static Currency valueOfSafe(final String code) {
        if (code == null) {
            return null;
        }
        try {
            return Currency.valueOf(code.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
