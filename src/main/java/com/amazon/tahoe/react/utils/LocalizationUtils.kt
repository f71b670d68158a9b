package com.amazon.tahoe.react.utils

import java.text.NumberFormat
import java.util.Currency

object LocalizationUtils {

    /**
     * Localize the given price ([Double]) with the given currency code ([String]).
     *
     * @param price the currency price to localize.
     * @param currencyCode currency unit to localize the given price with.
     *
     * @return the given price formatted to the currency code.
     *
     * @see java.util.Currency
     */
    fun localizePrice(price: Double, currencyCode: String): String {
        // Symbol placement and separators follow the default locale; only the currency changes. An
        // unknown code makes Currency.getInstance throw.
        return NumberFormat.getCurrencyInstance().apply {
            currency = Currency.getInstance(currencyCode)
        }.format(price)
    }

    /**
     * Takes a list of prices ([Double]) and localizes them based on a given currency code.
     *
     * @param prices the prices to localize.
     * @param currencyCode currency unit to localize the prices with.
     *
     * @return list of properly formatted and localized prices.
     *
     * @see java.util.Currency
     */
    fun localizePrices(prices: List<Double>, currencyCode: String): List<String> {
        // One formatter is built once and reused for every price; an empty list gives an empty
        // list.
        return NumberFormat.getCurrencyInstance().apply {
            currency = Currency.getInstance(currencyCode)
        }.run {
            val localizedPrices = arrayListOf<String>()
            for (price in prices) {
                localizedPrices.add(format(price))
            }

            localizedPrices
        }
    }
}
