package com.amazon.avod.googlebilling;

import com.amazon.avod.metrics.pmet.MetricParameter;

import javax.annotation.Nonnull;

/**
 * Currencies that are commonly returned from purchases or subscriptions.
 */
public enum InAppBillingCurrency implements MetricParameter {
    DZD,
    AUD,
    BDT,
    BOB,
    BRL,
    BGN,
    CAD,
    CLP,
    COP,
    CRC,
    HRK,
    CZK,
    DKK,
    EGP,
    GHS,
    HKD,
    HUF,
    INR,
    IDR,
    ILS,
    JPY,
    KZT,
    KES,
    LBP,
    MOP,
    MYR,
    MXN,
    MAD,
    NZD,
    NGN,
    NOK,
    PKR,
    PEN,
    PHP,
    PLN,
    QAR,
    RON,
    RUB,
    SAR,
    SGD,
    ZAR,
    KRW,
    EUR,
    LKR,
    SEK,
    CHF,
    TWD,
    TZS,
    THB,
    TRY,
    UAH,
    AED,
    GBP,
    USD,
    VND,
    OTHER;

    /**
     * Creates an {@link com.amazon.avod.googlebilling.InAppBillingCurrency} from a currency code {@link String}.
     * Unknown codes map to {@link #OTHER}.
     *
     * @param currencyCode The currencyCode
     * @return {@link InAppBillingCurrency}
     */
    public static InAppBillingCurrency getCurrencyCodeForMetrics(@Nonnull final String currencyCode) {
        try {
            // Matching is exact and case-sensitive, so "usd" maps to OTHER. A null code is not
            // caught here and throws.
            return InAppBillingCurrency.valueOf(currencyCode);
        } catch (IllegalArgumentException ex) {
            return OTHER;
        }
    }

    @Override
    @Nonnull
    public String toReportableString() {
        // Reports the constant name, so the metric value reads as the code itself, such as "EUR".
        return name();
    }
}
