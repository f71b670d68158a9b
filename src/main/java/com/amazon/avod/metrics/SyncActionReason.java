/*
 * Lists the reasons a sync action can carry, reports each constant by its fixed string, and maps a
 * reason name back to a constant.
 */
package com.amazon.avod.metrics;

import com.amazon.avod.metrics.pmet.MetricParameter;

import javax.annotation.Nonnull;

/**
 * Enum class listing sync action reason types.
 */
public enum SyncActionReason implements MetricParameter {
    ACEMS_DATA_DELETION("ACEMS_DATA_DELETION"),
    AUTO_DOWNLOADS_DELETION("AUTO_DOWNLOADS_DELETION"),
    CUSTOMER_LEFT_PRIME_SUBSCRIPTION("CUSTOMER_LEFT_PRIME_SUBSCRIPTION"),
    CUSTOMER_LOST_RENTAL_ENTITLEMENT("CUSTOMER_LOST_RENTAL_ENTITLEMENT"),
    TITLE_LEFT_PRIME("TITLE_LEFT_PRIME"),
    CUSTOMER_LEFT_A4K("CUSTOMER_LEFT_A4K"),
    TITLE_LEFT_A4K("TITLE_LEFT_A4K"),
    CUSTOMER_LEFT_3P("CUSTOMER_LEFT_3P"),
    TITLE_LEFT_3P("TITLE_LEFT_3P"),
    TITLE_LEFT_FVOD("TITLE_LEFT_FVOD"),
    PURCHASED_TITLE_LEFT_DOWNLOADABILITY_OR_CUSTOMER_WAS_REFUNDED("PURCHASED_TITLE_LEFT_DOWNLOADABILITY_OR_CUSTOMER_WAS_REFUNDED"),
    CUSTOMER_LOST_UNKNOWN_ENTITLEMENTS("CUSTOMER_LOST_UNKNOWN_ENTITLEMENTS"),
    CUSTOMER_OR_TITLE_LEFT_A4K("CUSTOMER_OR_TITLE_LEFT_A4K"),
    TitleDisabledOnDeviceButRecordedInDynamo("TITLE_DISABLED_ON_DEVICE_BUT_RECORDED_IN_DYNAMO"),

    UNKNOWN("UNKNOWN");

    private final String mReason;

    private SyncActionReason(final String reason) {
        mReason = reason;
    }

    @Nonnull
    @Override
    public String toReportableString() {
        return mReason;
    }

    /**
     * Scans every constant and compares reasonName with name() ignoring case, not with the
     * reportable string, and a null reasonName throws NullPointerException. For example,
     * 'title_left_prime' gives TITLE_LEFT_PRIME. 'TITLE_DISABLED_ON_DEVICE_BUT_RECORDED_IN_DYNAMO'
     * gives UNKNOWN, because its underscores do not appear in that constant's name.
     */
    public static SyncActionReason getSyncActionReason(@Nonnull final String reasonName) {
        for (SyncActionReason syncActionReason : SyncActionReason.values()) {
            if (reasonName.equalsIgnoreCase(syncActionReason.name())) {
                return syncActionReason;
            }
        }
        // Unrecognized reason names map to UNKNOWN
        return UNKNOWN;
    }
}
