/*
 * Builds the ad plan for a title. initialize creates an ad break for each manifest entry through
 * the factory and initializes it against the content duration. A break is kept only if it starts
 * no later than the content end plus a two-second margin. Breaks beyond that margin are reported
 * per ad with a duration-mismatch code and as a retriable playback error. Breaks whose
 * initialization throws MediaException are logged, reported to the playback event reporter and
 * skipped. Kept breaks are sorted by time once at the end and exposed read-only.
 */
package com.amazon.avod.media.ads.internal;

import com.amazon.avod.ads.api.AdBreakInfo;
import com.amazon.avod.ads.api.AdInfo;
import com.amazon.avod.ads.api.AdInfoErrorCode;
import com.amazon.avod.ads.api.AdManifest;
import com.amazon.avod.content.ContentException;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.AdPlan;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.QOSCommunicationService;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.event.playback.RetriablePlaybackErrorEvent;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@code AdPlan} built from the ad breaks of an {@code AdManifest}.
 */
class AdManagerBasedAdPlan implements AdPlan {
    /**
     * Tolerance past the content end. For example, with content of 3600000 ms, a break at 3601500
     * ms is kept and one at 3602500 ms is rejected.
     */
    private static final TimeSpan OFFSET_MARGIN = TimeSpan.fromMilliseconds(2000);

    /**
     * Filled in manifest order and sorted only after all breaks are processed.
     */
    private final List<AdBreak> mBreaks = Lists.newLinkedList();
    private final AdManagerBasedFactory mAdManagerBasedFactory;
    private final AdErrorReporter mAdErrorSender;
    private final String mOfferType;
    private final boolean mShowCountdownTimer;

    @Nonnull
    private final QOSCommunicationService mQOSCommunicationService;

    AdManagerBasedAdPlan(@Nonnull final AdManagerBasedFactory adManagerBasedFactory,
            @Nonnull final AdErrorReporter adErrorReporter,
            @Nullable final String offerType,
            final boolean showCountdownTimer,
            @Nonnull QOSCommunicationService qosCommunicationService) {
        mAdManagerBasedFactory = Preconditions.checkNotNull(adManagerBasedFactory);
        mAdErrorSender = Preconditions.checkNotNull(adErrorReporter);
        // May be null; isDraper then returns true.
        mOfferType = offerType;
        mShowCountdownTimer = showCountdownTimer;
        mQOSCommunicationService = Preconditions.checkNotNull(qosCommunicationService, "qosCommunicationService");
    }

    /**
     * Builds its own AdErrorReporter on the given executor.
     */
    AdManagerBasedAdPlan(final AdManagerBasedFactory adManagerBasedFactory,
            final ExecutorService executorService,
            final String offerType,
            final boolean showCountdownTimer,
            @Nonnull QOSCommunicationService qosCommunicationService) {
        this(adManagerBasedFactory,
                new AdErrorReporter(executorService),
                offerType, showCountdownTimer, qosCommunicationService);
    }

    /**
     * Initialize the {@code AdManagerBasedAdPlan} with
     * the {@code contentDuration} for calculation of
     * the positioning of the ad breaks.
     */
     public void initialize(@Nonnull final AdManifest adManifest,
             @Nonnull final TimeSpan contentDuration,
             @Nonnull final PlaybackEventReporter playbackEventReporter) {
        for (final AdBreakInfo adBreakInfo : adManifest.getAdBreaks()) {
            try {
                final AdManagerBasedAdBreak adBreak = mAdManagerBasedFactory.newAdBreak();
                // The break is fully initialized, including retrieving its ad document, before the
                // position check. A break beyond the content is therefore still fetched, and it
                // can fail here before that check runs.
                adBreak.initialize(adBreakInfo, contentDuration);

                if (isAdBreakWithinPrimaryContent(adBreakInfo, contentDuration)) {
                    mBreaks.add(adBreak);
                } else {
                    reportAdBreakBeyondPrimaryContent(adBreakInfo, contentDuration);
                }
            } catch (final MediaException e) {
                DLog.warnf("An ad break (%s) failed to initialize. Exception: %s", adBreakInfo.getId(), e);
                final String message = String.format("Ad Break Id: %s", adBreakInfo.getId());
                playbackEventReporter.reportError("AdBreakInitializationError", e.getMessage(), message);
            }
        }

        Collections.sort(mBreaks, AdBreakTimeBasedComparator.INSTANCE);
    }

    // If the manifest contains an ad break past the length of the primary content,
    // report an error for the pod and every ad in the buffet.
    private void reportAdBreakBeyondPrimaryContent(@Nonnull final AdBreakInfo adBreakInfo,
            @Nonnull final TimeSpan contentDuration) {

        final String message = String.format(
            "adBreak (%s) was not added to addPlan because it extended past primaryContent "
            + "length %s, AdBreakPosition: %s.",
            adBreakInfo.getId(), contentDuration,
            adBreakInfo.getOffset().getDuration(contentDuration.getTotalMilliseconds()));

        DLog.logf(message);

        // The pod is reported first, followed by every buffet ad, each with the same
        // duration-mismatch code.
        mAdErrorSender
        .sendError(adBreakInfo.getAdPod(), AdInfoErrorCode
                .PLAYER_EXPECTING_DIFFERENT_DURATION);

        mQOSCommunicationService.getEventTransport()
            .postEvent(new RetriablePlaybackErrorEvent(TimeSpan.ZERO,
                new ContentException(ContentException.ContentError.UNKNOWN_ERROR, message)));

        for (final AdInfo adInfo : adBreakInfo.getAdBuffet()) {
            mAdErrorSender.sendError(adInfo, AdInfoErrorCode
                    .PLAYER_EXPECTING_DIFFERENT_DURATION);
        }
    }

    private boolean isAdBreakWithinPrimaryContent(@Nonnull final AdBreakInfo adBreakInfo,
            final TimeSpan contentDuration) {
        // Uses the same millisecond-truncated offset resolution as
        // AdManagerBasedAdBreak.initialize, so both compute the same start for a given break.
        final TimeSpan adBreakStart =
            TimeSpan.fromMilliseconds(adBreakInfo.getOffset()
                    .getDuration(contentDuration.getTotalMilliseconds())
                    .getTotalMilliseconds());

        // Inclusive bound: a break exactly at content end plus margin is kept.
        return adBreakStart.lessThanEquals(TimeSpan.add(contentDuration, OFFSET_MARGIN));
    }

    @Override
    @Nonnull
    public List<AdBreak> getBreaks() {
        return Collections.unmodifiableList(mBreaks);
    }

    @Override
    public boolean isDraper() {
        // Only an exact match of "AD_SUPPORTED" gives false; null or any other offer type gives
        // true.
        return !"AD_SUPPORTED".equals(mOfferType);
    }

    @Override
    public boolean hasPlayableAds() {
        // Returns true on the first break that has any clip; returns false when there are no
        // breaks or all are empty.
        for (final AdBreak aBreak : mBreaks) {
            if (!aBreak.getClips().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean showCountdownTimer() {
        return mShowCountdownTimer;
    }
}
