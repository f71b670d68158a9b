/*
 * Wraps a ClickstreamDataBuilder with chainable setters that forward each value to it, plus
 * helpers that take page info from a PageInfoSource and a ref marker from an Android View.
 * report() ends the chain by building the event and handing it to the ClickstreamLogger along with
 * a token key for the current profile, or null when there is no current user. When Identity is not
 * initialized, report() drops the event instead. The logger and builder are fixed at construction
 * and shared by every call on this instance.
 */
package com.amazon.avod.clickstream.ui;

import android.view.View;

import com.amazon.avod.clickstream.DeviceOrientation;
import com.amazon.avod.clickstream.HitType;
import com.amazon.avod.clickstream.PageAction;
import com.amazon.avod.clickstream.RefData;
import com.amazon.avod.clickstream.api.ClickstreamDataBuilder;
import com.amazon.avod.clickstream.logger.ClickstreamLogger;
import com.amazon.avod.clickstream.page.PageInfo;
import com.amazon.avod.clickstream.page.PageInfoSource;
import com.amazon.avod.clickstream.util.RefMarkerUtils;
import com.amazon.avod.experiments.Experiment;
import com.amazon.avod.http.internal.TokenKey;
import com.amazon.avod.identity.HouseholdInfo;
import com.amazon.avod.identity.Identity;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This builder provided a more convenient fluent interface to generate and report clickstream data
 * from UI components.
 */
public class ClickstreamDataUIBuilder {
    private final ClickstreamLogger mLogger;
    private final ClickstreamDataBuilder mBuilder;

    /** Primary constructor for creating a new UI builder. */
    public ClickstreamDataUIBuilder(@Nonnull final ClickstreamLogger clickstreamLogger) {
        this(clickstreamLogger, ClickstreamDataBuilder.newBuilder());
    }

    /** Creates a UI builder around the supplied data builder. */
    /* default */ ClickstreamDataUIBuilder(@Nonnull final ClickstreamLogger clickstreamLogger,
                                           @Nonnull final ClickstreamDataBuilder builder) {
        // Package-private path that lets a caller supply its own data builder; both arguments are
        // null-checked here, so a bad argument fails at construction and not when report() runs.
        mLogger = Preconditions.checkNotNull(clickstreamLogger, "clickstreamLogger");
        mBuilder = Preconditions.checkNotNull(builder, "builder");
    }

    public ClickstreamDataUIBuilder withAdditionalData(@Nonnull final String key,
                                                       @Nonnull final String value) {
        mBuilder.withAdditionalData(key, value);
        return this;
    }

    /** Add reportable page info from the specified page info source. */
    public ClickstreamDataUIBuilder getPageInfoFromSource(@Nonnull final PageInfoSource source) {
        // The source is queried once, at this call, not when report() runs.
        return withPageInfo(source.getPageInfo());
    }

    /** Extract the ref marker from the specified view. */
    public ClickstreamDataUIBuilder getRefMarkerFromView(@Nonnull final View view) {
        // The view is null-checked before RefMarkerUtils looks up its ref marker, and whatever
        // string comes back is passed unchanged to withRefMarker.
        final String refMarker = RefMarkerUtils.getRefMarker(Preconditions.checkNotNull(view, "view"));
        return withRefMarker(refMarker);
    }

    /** Sets the page info reported with this event. */
    public ClickstreamDataUIBuilder withPageInfo(final PageInfo pageInfo) {
        mBuilder.withPageInfo(pageInfo);
        return this;
    }

    /** Sets the ref marker reported with this event. */
    public ClickstreamDataUIBuilder withRefMarker(final String refMarker) {
        mBuilder.withRefMarker(refMarker);
        return this;
    }

    public ClickstreamDataUIBuilder withRefData(final RefData refData) {
        mBuilder.withRefData(refData);
        return this;
    }

    public ClickstreamDataUIBuilder withHitType(final HitType hitType) {
        mBuilder.withHitType(hitType);
        return this;
    }

    public ClickstreamDataUIBuilder withPageAction(final PageAction pageAction) {
        mBuilder.withPageAction(pageAction);
        return this;
    }

    public ClickstreamDataUIBuilder withDeviceOrientation(final DeviceOrientation deviceOrientation) {
        mBuilder.withDeviceOrientation(deviceOrientation);
        return this;
    }

    public ClickstreamDataUIBuilder withSessionId(final String sessionId) {
        mBuilder.withSessionId(sessionId);
        return this;
    }

    public ClickstreamDataUIBuilder withOrderId(final String orderId) {
        mBuilder.withOrderId(orderId);
        return this;
    }

    /**
     * Deprecated, but it still forwards the experiment, which may be null, to the data builder.
     */
    @Deprecated
    public ClickstreamDataUIBuilder withExperiment(@Nullable final Experiment experiment) {
        mBuilder.withExperiment(experiment);
        return this;
    }

    /**
     * Break down the data enough to be logged to the clickstream service.
     */
    public void report() {
        // Household info can't be read without an initialized Identity, so the problem goes
        // through Preconditions2.failWeakly and the method returns without logging anything.
        if (!Identity.getInstance().isInitialized()) {
            Preconditions2.failWeakly("Dropping Clickstream event because Identity is not initialized");
            return;
        }

        final HouseholdInfo householdInfo = Identity.getInstance().getHouseholdInfo();
        // A token key is attached only when the household has a current user; otherwise the logger
        // gets null. The key is built from a second read of the household info through Identity.
        mLogger.report(mBuilder.build(), householdInfo.getCurrentUser().isPresent() ?
                TokenKey.forCurrentProfile(Identity.getInstance().getHouseholdInfo()) : null);
    }
}
