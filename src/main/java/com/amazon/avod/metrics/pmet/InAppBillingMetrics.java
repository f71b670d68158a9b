package com.amazon.avod.metrics.pmet;

import com.amazon.avod.googlebilling.InAppBillingCurrency;
import com.amazon.avod.googlebilling.InAppBillingResponseCode;
import com.amazon.avod.googlebilling.InAppBillingSupport;
import com.amazon.avod.googlebilling.SubscribeEMPResponseCode;
import com.amazon.avod.metrics.pmet.internal.MetricNameTemplate;
import com.amazon.avod.metrics.pmet.internal.MetricValueTemplates;
import com.amazon.avod.metrics.pmet.internal.ValidatedCounterMetric;
import com.amazon.avod.metrics.pmet.util.Result;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

/**
 * The metrics for in app billing.
 */
public enum InAppBillingMetrics implements EnumeratedCounterMetricTemplate {
    /**
     * Metrics related to initialization
     */
    INITIALIZATION(new MetricNameTemplate("InAppBilling:Initialization:", ImmutableList.of(
            Result.class
    ))),
    /**
     * Metrics related whether in app billing is supported
     */
    SUBSCRIPTION_SUPPORT_LEVEL(new MetricNameTemplate("InAppBilling:SubscriptionSupportLevel:", ImmutableList.of(
            InAppBillingSupport.class
    ))),
    /**
     * Metrics related to querying google inventory for a SKU
     */
    QUERY_GOOGLE_INVENTORY_FOR_SKU(new MetricNameTemplate("InAppBilling:QueryGoogleInventoryForSKU:", ImmutableList.of(
            Result.class
    ))),
    /**
     * Metrics related to initiating a purchase flow for a SKU (initial)
     */
    PURCHASE_INITIATED(new MetricNameTemplate("InAppBilling:PurchaseInitiated")),
    /**
     * Metrics related to the purchase response received from google play service
     */
    PURCHASE(new MetricNameTemplate("InAppBilling:Purchase:", ImmutableList.of(
            Result.class
    ))),
    /**
     * Metrics related to currency information received from google play service
     */
    CURRENCY(new MetricNameTemplate("InAppBilling:Currency")),
    /**
     * Metrics related to whether a SKU is in inventory or not
     */
    SKU_NOT_FOUND(new MetricNameTemplate("InAppBilling:SkuNotFound")),
    /**
     * Metrics related to when Google IAB price change dialog is shown
     */
    PRICE_CHANGE_DIALOG_SHOWN(new MetricNameTemplate("InAppBilling:PriceChangeDialogShown")),
    /**
     * Metrics related to when Google IAB price change dialog is shown and user accepts
     */
    PRICE_CHANGE_DIALOG_USER_ACCEPT(new MetricNameTemplate("InAppBilling:PriceChangeDialogUserAccept")),
    /**
     * Metrics related to when Google IAB price change dialog is shown and user rejects
     */
    PRICE_CHANGE_DIALOG_USER_REJECT(new MetricNameTemplate("InAppBilling:PriceChangeDialogUserReject")),
    /**
     * Metrics related to upgrading a subscription
     */
    SUBSCRIPTION_UPGRADE(new MetricNameTemplate("InAppBilling:SubscriptionUpgrade:", ImmutableList.of(
            Result.class
    ))),
    /**
     * Account recovery metrics
     */
    ACCOUNT_RECOVERY(new MetricNameTemplate("InAppBilling:AccountRecovery:", ImmutableList.of(
            Result.class
    ))),
    /**
     * Metric for ACCOUNT_RECOVERY_ATTEMPTED
     */
    ACCOUNT_RECOVERY_ATTEMPTED(new MetricNameTemplate("InAppBilling:AccountRecoveryAttempted")),
    /**
     * Metrics related to the Subscribe EMP response
     */
    SUBSCRIBE_EMP(new MetricNameTemplate("InAppBilling:SubscribeEMP:", ImmutableList.of(
            Result.class
    )));

    /**
     * The default value templates: a single Cause entry built from a Google Play Billing response
     * code. The two-argument format() uses it for every constant.
     */
    public static final MetricValueTemplates IAB_GOOGLE_RESPONSE_CODE_VALUE_TEMPLATES = MetricValueTemplates
            .defaultBuilder()
            .add("Cause:", InAppBillingResponseCode.class)
            .build();

    /**
     * The value template for currency reports, with an empty prefix. It takes effect only when
     * passed to the three-argument format(), for example with CURRENCY.
     */
    public static final MetricValueTemplates IAB_CURRENCY_CODE_VALUE_TEMPLATES = MetricValueTemplates
            .defaultBuilder()
            .add("", InAppBillingCurrency.class)
            .build();

    /**
     * The value template for Subscribe EMP response codes, with an empty prefix. It takes effect
     * only when passed to the three-argument format().
     */
    public static final MetricValueTemplates IAB_SUBSCRIBE_EMP_RESPONSE_CODE_VALUE_TEMPLATES = MetricValueTemplates
            .defaultBuilder()
            .add("", SubscribeEMPResponseCode.class)
            .build();

    /**
     * Only the name is stored per constant. The value shape is chosen per call by which format()
     * overload is used.
     */
    private final MetricNameTemplate mNameTemplate;

    private InAppBillingMetrics(@Nonnull final MetricNameTemplate nameTemplate) {

        mNameTemplate = Preconditions.checkNotNull(nameTemplate, "nameTemplate");
    }

    /**
     * The value templates do not depend on the constant. Any metric formatted through this
     * overload must supply response-code values.
     */
    @Override
    public ValidatedCounterMetric format(final ImmutableList<MetricParameter> names,
            final ImmutableList<ImmutableList<MetricParameter>> values) {
        return format(names, values, IAB_GOOGLE_RESPONSE_CODE_VALUE_TEMPLATES);
    }

    /**
     * A helper function that will format with a value template which is not Google Play Billing response code.
     */
    public ValidatedCounterMetric format(final ImmutableList<MetricParameter> names,
            final ImmutableList<ImmutableList<MetricParameter>> values,
            final MetricValueTemplates valueTemplates) {
        // The values must match the templates passed in, not the constant. Passing CURRENCY values
        // with the response-code templates does not match.
        return new ValidatedCounterMetric(
                mNameTemplate.format(names), valueTemplates.format(values), MetricComponent.IN_APP_BILLING
        );
    }

    /**
     * A helper function to format a counter metric that DO NOT need a value (aka counter-only metrics).
     */
    public ValidatedCounterMetric format(final ImmutableList<MetricParameter> names) {
        // Counter-only: no values are formatted, and COUNTER_ONLY is sent whatever the constant.
        return new ValidatedCounterMetric(mNameTemplate.format(names), COUNTER_ONLY, MetricComponent.IN_APP_BILLING);
    }
}
