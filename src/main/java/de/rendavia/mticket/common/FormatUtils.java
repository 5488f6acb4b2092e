/*
 * Formats a BigDecimal as a currency string. The two outer overloads choose a Currency, either
 * from the active backend or from an ISO code, and delegate to the third overload.
 */
package de.rendavia.mticket.common;

import de.rendavia.mticket.backend.BackendManager;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public class FormatUtils {

    private FormatUtils() {
    }

    public static String formatPrice(BigDecimal price, Locale locale) {
        Currency currency = BackendManager.getActiveBackend().getCurrency();

        return formatPrice(price, currency, locale);
    }

    public static String formatPrice(BigDecimal price, String currencyCode, Locale locale) {
        Currency currency = Currency.getInstance(currencyCode);

        return formatPrice(price, currency, locale);
    }

    public static String formatPrice(BigDecimal price, Currency currency, Locale locale) {
        // A null locale falls back to the device default, and a null currency falls back to that
        // locale's currency, so either may be omitted.
        if (locale == null) {
            locale = Locale.getDefault();
        }

        if (currency == null) {
            currency = Currency.getInstance(locale);
        }

        NumberFormat formatter = NumberFormat.getCurrencyInstance(locale);
        formatter.setCurrency(currency);
        return formatter.format(price);
    }
}
