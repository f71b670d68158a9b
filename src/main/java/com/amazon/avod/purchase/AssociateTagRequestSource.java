package com.amazon.avod.purchase;

import com.amazon.avod.metrics.pmet.MetricParameter;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Identifies various types of requests for associate tags for the purposes of metric reporting.
 */
public enum AssociateTagRequestSource implements MetricParameter {
    /**
     * The string is the reported metric name. Renaming a constant leaves metrics unchanged, but
     * editing the string does not.
     */
    PINPOINT("Pinpoint"),
    INSIGHTS("Insights"),
    PURCHASE_REQUEST("Purchase"),
    SETTINGS_EASTER_EGG("VersionSettings"),
    SIGN_UP_WEBVIEW("SignUpWebview"),
    QOS("QoS");

    private final String mMetricName;

    /*
     * Internal constructor of enum.
     */
    private AssociateTagRequestSource(@Nonnull final String metricName) {
        mMetricName = Preconditions.checkNotNull(metricName, "metricName");
    }

    /**
     * @return the string representation of the value, which is also used in metrics reporting.
     */
    @Nonnull
    @Override
    public String toReportableString() {
        return mMetricName;
    }
}
