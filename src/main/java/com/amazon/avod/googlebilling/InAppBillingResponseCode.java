/*
 * Converts integer in-app billing response codes into constants that can be reported as metric
 * parameters. A map filled once when the class loads keys each constant by its code, so lookups of
 * known codes return the matching constant and any other code falls back to OTHER.
 */
package com.amazon.avod.googlebilling;

import com.amazon.avod.metrics.pmet.MetricParameter;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Merged response codes, representing all possible combinations of response codes from in-app billing.
 */
public enum InAppBillingResponseCode implements MetricParameter {
    BILLING_RESPONSE_RESULT_OK(0),
    BILLING_RESPONSE_RESULT_USER_CANCELED(1),
    BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE(2),
    BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE(3),
    BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE(4),
    BILLING_RESPONSE_RESULT_DEVELOPER_ERROR(5),
    BILLING_RESPONSE_RESULT_ERROR(6),
    BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED(7),
    BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED(8),
    /**
     * Every code must stay unique, because the lookup map keys constants by code and a repeated
     * code would let the later constant replace the earlier one.
     */
    IN_APP_BILLING_HELPER_REMOTE_EXCEPTION(-1001),
    IN_APP_BILLING_HELPER_BAD_RESPONSE(-1002),
    IN_APP_BILLING_HELPER_VERIFICATION_FAILED(-1003),
    IN_APP_BILLING_HELPER_SEND_INTENT_FAILED(-1004),
    IN_APP_BILLING_HELPER_USER_CANCELLED(-1005),
    IN_APP_BILLING_HELPER_UNKNOWN_PURCHASE_RESPONSE(-1006),
    IN_APP_BILLING_HELPER_MISSING_TOKEN(-1007),
    IN_APP_BILLING_HELPER_UNKNOWN_ERROR(-1008),
    IN_APP_BILLING_HELPER_SUBSCRIPTIONS_NOT_AVAILABLE(-1009),
    IN_APP_BILLING_HELPER_INVALID_CONSUMPTION(-1010),
    IN_APP_BILLING_HELPER_SUBSCRIPTION_UPDATE_NOT_AVAILABLE(-1011),
    VTR_INJECTION(-9997),
    IDENTITY_INJECTION(-9998),
    OTHER(-9999);

    private final int mCode;
    private static final Map<Integer, InAppBillingResponseCode> sLookup =
            new HashMap<Integer, InAppBillingResponseCode>();

    static {
        // Enum constants are built before this static block runs, so each getResponseCode()
        // already holds its final value here.
        for (final InAppBillingResponseCode irc : EnumSet.allOf(InAppBillingResponseCode.class)) {
            sLookup.put(Integer.valueOf(irc.getResponseCode()), irc);
        }
    }

    private InAppBillingResponseCode(final int code) {
        mCode = code;
    }

    public int getResponseCode() {
        return mCode;
    }

    /**
     * Get an in app billing enum from a response code.
     *
     * @param responseCode The response code
     * @return {@link com.amazon.avod.googlebilling.InAppBillingResponseCode}
     */
    public static InAppBillingResponseCode getInAppBillingResponse(final int responseCode) {
        // For example, -1005 returns IN_APP_BILLING_HELPER_USER_CANCELLED, while an unlisted code
        // such as 42 returns OTHER.
        return sLookup.get(responseCode) == null ? OTHER : sLookup.get(responseCode);
    }

    @Override
    public String toReportableString() {
        // Reports the numeric code rather than the constant name, so OTHER reports "-9999".
        return Integer.toString(mCode);
    }
}
