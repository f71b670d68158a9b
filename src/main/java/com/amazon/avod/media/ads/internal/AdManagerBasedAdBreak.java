/*
 * Builds one playable ad break from ad-library metadata. initialize resolves the break's offset
 * against the content duration, classifies the break as pre-, mid- or post-roll and retrieves the
 * ad document. It then walks the buffet ads followed by the pod and keeps the linear clips of the
 * first candidate whose initialization throws nothing. Failures go to the error reporter and are
 * posted as retriable playback error events on the QOS event transport, and each failed candidate
 * leaves the clip list empty. The summed clip durations become the break duration, which preload
 * uses to stagger each clip's preload delay from the break start. initialize must run before the
 * position getters and the tracking-event senders, because the break info, position and position
 * type are set only there.
 */
package com.amazon.avod.media.ads.internal;

import com.amazon.avod.ads.api.AdBreakErrorCode;
import com.amazon.avod.ads.api.AdBreakInfo;
import com.amazon.avod.ads.api.AdInfo;
import com.amazon.avod.ads.api.AdInfoErrorCode;
import com.amazon.avod.ads.api.AdNetworkException;
import com.amazon.avod.ads.api.AdParsingException;
import com.amazon.avod.ads.api.AdResolutionException;
import com.amazon.avod.ads.api.AdSkipInfo;
import com.amazon.avod.ads.api.AdTypeException;
import com.amazon.avod.ads.api.Creative;
import com.amazon.avod.ads.api.CreativeLinear;
import com.amazon.avod.ads.api.CreativeType;
import com.amazon.avod.ads.parser.vmap.VmapTrackingEventType;
import com.amazon.avod.event.AdEventTransport;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.AdClip;
import com.amazon.avod.media.ads.AdPositionType;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.QOSCommunicationService;
import com.amazon.avod.playback.event.playback.RetriablePlaybackErrorEvent;
import com.amazon.avod.util.CastUtils;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Represents a single AdBreak using the ad library as
 * its source of ads.
 */
public class AdManagerBasedAdBreak implements AdBreak {
    /**
     * Supplies the event transport on which document-level and per-candidate failures are posted
     * as retriable playback errors.
     */
    @Nonnull
    private QOSCommunicationService mQOSCommunicationService;

    /**
     * Holds clips from at most one AdInfo, in creative order, because it is cleared before each
     * candidate is built and again when a candidate fails.
     */
    private final List<AdClip> mClips = Lists.newLinkedList();
    private final AdManagerBasedFactory mAdManagerBasedFactory;
    private final ExecutorService mExecutor;
    private final AdErrorReporter mAdErrorSender;
    private final AdClipMediaFileChooser mMediaFileChooser;
    private final AdsConfig mConfig;
    /**
     * Stays ZERO until the end of initialize, and stays ZERO when no clip was accepted.
     */
    private TimeSpan mDuration = TimeSpan.ZERO;

    // These are set in initialize()
    private AdBreakInfo mAdBreakInfo;
    /**
     * Break start in content time, truncated to whole milliseconds.
     */
    private TimeSpan mRelativePosition;
    private AdPositionType mAdPositionType;
    /**
     * Null until setAdTriggeredTimeStamp is called.
     */
    private TimeSpan mAdTriggeredTimestamp;

    /**
     * Every collaborator is null-checked here, so a missing dependency fails at construction
     * rather than during initialize.
     */
    AdManagerBasedAdBreak(final AdManagerBasedFactory adManagerBasedFactory,
            final AdsConfig adsConfig,
            final ExecutorService executorService,
            final AdErrorReporter adErrorReporter,
            final AdClipMediaFileChooser clipMediaFileChooser,
            @Nonnull QOSCommunicationService qosCommunicationService) {
        mAdManagerBasedFactory = Preconditions.checkNotNull(adManagerBasedFactory);
        mExecutor = Preconditions.checkNotNull(executorService);
        mAdErrorSender = Preconditions.checkNotNull(adErrorReporter);
        mConfig = Preconditions.checkNotNull(adsConfig);
        mMediaFileChooser = Preconditions.checkNotNull(clipMediaFileChooser);
        mQOSCommunicationService = Preconditions.checkNotNull(qosCommunicationService, "QOSCommunicationService");
    }

    /**
     * Uses the shared AdsConfig instance and an AdErrorReporter that runs on the same executor
     * used for VMAP tracking events.
     */
    public AdManagerBasedAdBreak(final AdManagerBasedFactory adManagerBasedFactory,
            final ExecutorService executorService,
            final AdClipMediaFileChooser clipMediaFileChooser,
            @Nonnull QOSCommunicationService qosCommunicationService) {
        this(adManagerBasedFactory, AdsConfig.getInstance(),
                executorService,
                new AdErrorReporter(executorService),
                clipMediaFileChooser,
                qosCommunicationService);
    }

    /**
     * Initializes the {@code AdManagerBasedAdBreak} with additional metadata and all its
     * contained {@code AdClip}s.
     */
    public void initialize(@Nonnull final AdBreakInfo adBreakInfo,
            @Nonnull final TimeSpan contentDuration) throws MediaException {
        mAdBreakInfo = Preconditions.checkNotNull(adBreakInfo);

        // Offset resolved against the content duration, kept at millisecond precision.
        mRelativePosition = TimeSpan.fromMilliseconds(
                adBreakInfo.getOffset()
                .getDuration(contentDuration.getTotalMilliseconds())
                .getTotalMilliseconds());
        // Must follow the assignment of mRelativePosition, which calculateAdPositionType reads.
        mAdPositionType = calculateAdPositionType(contentDuration);

        // Retrieve the AdDocument
        try {
            // A network failure is reported as DOCUMENT_RETRIVAL_ERROR and a parsing failure as
            // DOCUMENT_EXTRACTION_ERROR; both are posted as retriable errors and rethrown wrapped,
            // so no clips are built and the duration stays zero.
            mAdBreakInfo.retrieveAdInfo();
        } catch (final com.amazon.avod.ads.api.AdNetworkException e) {
            sendError(AdBreakErrorCode.DOCUMENT_RETRIVAL_ERROR, null);
            final AdException exception = new AdException(e);
            mQOSCommunicationService.getEventTransport().postEvent(
                    new RetriablePlaybackErrorEvent(TimeSpan.ZERO, exception));
            throw exception;
        } catch (final com.amazon.avod.ads.api.AdParsingException e) {
            sendError(AdBreakErrorCode.DOCUMENT_EXTRACTION_ERROR, null);
            final AdException exception = new  AdException(e);
            mQOSCommunicationService.getEventTransport().postEvent(
                    new RetriablePlaybackErrorEvent(TimeSpan.ZERO, exception));
            throw exception;
        }

        // The first AdInfo whose clips initialize successfully is used.
        for (final AdInfo adInfo : getOrderedAdInfos(mAdBreakInfo)) {

            // Catches run from specific to general, with the library AdException as the fallback;
            // each reports its own code, then managePlayerExceptions clears the clips, and the
            // loop moves on. If every candidate fails, initialize still returns normally with no
            // clips.
            try {
                // Resolves any wrapper ads that might exist in the AdInfo.
                if (adInfo.hasUnresolvedEntities()) {
                    adInfo.resolveExternalEntities();
                }

                initializeClips(adInfo);
                // Later candidates are skipped. For example, with buffet [A, B] and pod P, if A
                // throws AdTypeException it is reported, B is tried, and when B succeeds P is
                // never looked at.
                break; // Clips have been initialized.
            } catch (final AdTypeException e) {
                mAdErrorSender.sendError(adInfo, AdInfoErrorCode.AD_TYPE_UNSUPPORTED);
                managePlayerExceptions(e);
            } catch (final AdResolutionException e) {
                mAdErrorSender.sendError(adInfo, AdInfoErrorCode.NO_ADS_AFTER_FOLLOWING_WRAPPER);
                managePlayerExceptions(e);
            } catch (final com.amazon.avod.ads.api.AdNetworkException e) {
                mAdErrorSender.sendError(adInfo, AdInfoErrorCode.WRAPPER_HTTP_TIMEOUT);
                managePlayerExceptions(e);
            }  catch (final AdParsingException e) {
                mAdErrorSender.sendError(adInfo, AdInfoErrorCode.GENERAL_WRAPPER_ERROR);
                managePlayerExceptions(e);
            }  catch (final com.amazon.avod.ads.api.AdException e) {
                mAdErrorSender.sendError(adInfo, AdInfoErrorCode.UNDEFINED_ERROR);
                managePlayerExceptions(e);
            }
        }

        // Calculate the duration of this AdBreak
        for (final AdClip clip : mClips) {
            // Runs after candidate selection, so it sums only the clips of the chosen AdInfo, or
            // nothing if all candidates failed.
            mDuration = TimeSpan.add(mDuration, clip.getDuration());
        }
    }

    /**
     * Clearing the list discards clips that initializeClips added before the exception, so a
     * failed candidate contributes nothing.
     */
    private void managePlayerExceptions(@Nonnull final com.amazon.avod.ads.api.AdException e) {
        final AdEventTransport eventTransport = mQOSCommunicationService.getEventTransport();
        eventTransport.postEvent(new RetriablePlaybackErrorEvent(TimeSpan.ZERO, new AdException(e)));
        DLog.exceptionf(e);
        mClips.clear();
    }

    @Override
    public AdPositionType getAdPositionType() {
        return mAdPositionType;
    }

    @Override
    public TimeSpan getDuration() {
        return mDuration;
    }

    @Override
    public TimeSpan getStartTime() {
        return mRelativePosition;
    }

    @Override
    public String getId() {
        // Null before initialize has set the break info.
        return mAdBreakInfo != null ? mAdBreakInfo.getId() : null;
    }

    @Override
    public List<AdClip> getClips() {
        // Read-only view over the live list, so it reflects later clears and additions.
        return Collections.unmodifiableList(mClips);
    }

    @Override
    public boolean isPlayed() {
        // An empty break counts as played.
        for (final AdClip clip : mClips) {
            if (!clip.isPlayed()) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void preload(final TimeSpan minimumTimeInFuture,
            final boolean isDownloadingEnabled,
            final String consumptionId) {
        // Each clip's delay is measured from minimumTimeInFuture. For example, with start 60s and
        // minimum 20s the first clip gets 40s; if it lasts 15s, the second clip gets 55s. A break
        // starting at or before the minimum starts its counter at zero.
        TimeSpan timeCounter = TimeSpan.ZERO;
        if (getStartTime().compareTo(minimumTimeInFuture) > 0) {
            timeCounter = TimeSpan.difference(getStartTime(), minimumTimeInFuture);
        }
        for (final AdClip clip : getClips()) {
            clip.preload(timeCounter, isDownloadingEnabled, consumptionId);
            timeCounter = TimeSpan.add(timeCounter, clip.getDuration());
        }
    }

    @Override
    public void sendAdBreakStart() {
        sendEvent(VmapTrackingEventType.breakStart);
    }

    @Override
    public void sendAdBreakEnd() {
        sendEvent(VmapTrackingEventType.breakEnd);
    }

    @Override
    public void sendError(final AdBreakErrorCode adBreakErrorCode, final String errorText) {
        // errorText is not used; the error is reported against the break info with the code only.
        mAdErrorSender.sendVmapError(mAdBreakInfo, adBreakErrorCode);
    }

    @Nullable
    @Override
    public String getAdSystem() {
        // Taken from the first clip only; null when no clip was accepted.
        return mClips.isEmpty() ? null : mClips.get(0).getAdSystem();
    }

    @Override
    public AdClip findNextUnplayedClip() {
        // Returns the first unplayed clip in list order, or null when the list is empty or every
        // clip is played.
        for (final AdClip clip : mClips) {
            if (!clip.isPlayed()) {
                return clip;
            }
        }

        return null;
    }

    private void sendEvent(final VmapTrackingEventType eventType) {
        DLog.logf("Sending VMAP event(%s) for AdBreakId(%s)", eventType, mAdBreakInfo.getId());
        // The event is sent on the executor rather than the caller's thread, and network failures
        // are only logged. The log line above reads mAdBreakInfo, so initialize must have run.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    mAdBreakInfo.sendEvent(eventType);
                } catch (final com.amazon.avod.ads.api.AdNetworkException e) {
                    DLog.exceptionf(e, String.format("Failure to send VMAP event of type: %s", eventType));
                }
            }
        });
    }

    /**
     * Builds clips for one candidate and throws AdTypeException on a non-linear creative unless
     * the config says to ignore such creatives.
     */
    private void initializeClips(final AdInfo adInfo) throws AdTypeException {
        mClips.clear();
        for (final AdInfo displayableAd : adInfo.getDisplayableAds()) {
            final AdSkipInfo skipInfo = displayableAd.getParentSkipInfo();
            for (final Creative creative : displayableAd.getDisplayableCreatives()) {
                // Each accepted linear creative becomes its own clip, initialized with the skip
                // info of the ad that contains it.
                if (CreativeType.linear == creative.getCreativeType()) {
                    final AdManagerBasedAdClip clip = mAdManagerBasedFactory.newAdClip();
                    final CreativeLinear creativeLinear = CastUtils.castTo(creative, CreativeLinear.class);

                    clip.initialize(creativeLinear, skipInfo);
                    // A clip with no playable media file, or whose info-URL check fails, gets its
                    // own error code and is dropped, while the remaining creatives are still
                    // processed.
                    if (!mMediaFileChooser.hasPlayableFile(creativeLinear.getMediaFiles())) {
                        clip.sendError(AdInfoErrorCode.MEDIA_FILE_NOT_SUPPORTED);
                    } else if (!clip.infoUrlIsSafe()) {
                        clip.sendError(AdInfoErrorCode.GENERAL_LINEAR_ERROR);
                    } else {
                        mClips.add(clip);
                    }
                } else if (!mConfig.getIgnoreUnsupportedCreativeTypes()) {
                    throw new AdTypeException(
                            String.format("Received a creative that is not a linear: " +
                                    "type: %s, adId: %s",
                                    creative.getCreativeType(),
                                    creative.getAdInfo().getAdId()));
                } else {
                    DLog.warnf(String.format("Received an unsupported creative type %s",
                            creative.getCreativeType()));
                }
            }
        }

        // An empty result is only logged and still counts as success, so the caller stops trying
        // further candidates.
        if (mClips.isEmpty()) {
            DLog.logf("This ad break has no valid ads. AdId: %s", adInfo.getAdId());
        }
    }

    /**
     * For content of 3600s: an offset of 0 gives PRE_ROLL, 1800s gives MID_ROLL, and 3600s or
     * later gives POST_ROLL. A negative position is neither zero nor positive, so it falls through
     * to POST_ROLL.
     */
    private AdPositionType calculateAdPositionType(final TimeSpan contentDuration) {
        if (mRelativePosition.isZero()) {
            return AdPositionType.PRE_ROLL;
        } else if (mRelativePosition.greaterThan(TimeSpan.ZERO)
                && mRelativePosition.lessThan(contentDuration)) {
            return AdPositionType.MID_ROLL;
        } else {
            return AdPositionType.POST_ROLL;
        }
    }


    /**
     * Creating a predictable order of AdClips to be sent to the player.
     *
     * This method will create an ordered list starting with the
     * AdInfos in the buffet and appending the ad-pod.
     *
     * @param adBreakInfo The object to be used for ordering.
     * @return an ordered list of AdInfos.
     */
    @Nonnull
    private List<AdInfo> getOrderedAdInfos(final AdBreakInfo adBreakInfo) {
        // Copies the buffet into a new list so that appending the pod does not change the list
        // returned by getAdBuffet.
        final List<AdInfo> orderedAds = Lists.newArrayList(adBreakInfo.getAdBuffet());
        final AdInfo adPod = adBreakInfo.getAdPod();

        if (adPod != null) {
            orderedAds.add(adPod);
        }

        return orderedAds;
    }

    @Nullable
    @Override
    public TimeSpan getAdTriggeredTimestamp() {
        // Null until setAdTriggeredTimeStamp is called.
        return mAdTriggeredTimestamp;
    }

    @Override
    public void setAdTriggeredTimeStamp(@Nonnull final TimeSpan adTriggeredTimestamp) {
        mAdTriggeredTimestamp = Preconditions.checkNotNull(adTriggeredTimestamp, "adTriggeredAt");
    }
}
