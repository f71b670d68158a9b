package com.amazon.avod.content.urlvending;

import android.util.Pair;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentException.ContentError;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.event.CdnSwitchedEvent;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.event.LiveStreamingRestartEvent;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.framework.retry.RetriableCall;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Thread-safe ContentUrlSelector implementation that tracks the currently playing content url
 * and 'switches' to another one on failures, following the failover rules and the configured
 * switching policy.
 */
public class PlaybackUrlsBasedContentUrlSelector implements ContentUrlSelector {

    private static final String DOWNLOAD_SUCCESS_CLEAR_MAP_REASON = "download success";
    private static final String MANUAL_FAILOVER_REASON = "manual";

    private final SmoothStreamingPlaybackConfig mConfig;
    private final FailoverManager mFailoverManager;
    private final Object mMutex = new Object();

    private final LiveOriginStatusManager mLiveOriginStatusManager;
    private final FailoverRuleStatusManager mFailoverRuleStatusManager;

    // This configuration represents current switch policy,
    // it is replaced by outside callers via setContentUrlSwitchingPolicy.
    private ContentUrlSwitchingPolicy mSwitchingPolicy;
    private final ContentManagementEventBus mContentEventDispatcher;

    private boolean mIsHttpsEnforced;

    // Represents the currently active content URL.
    private ContentUrl mCurrentContentUrl;
    private final AudioVideoUrls mAudioVideoUrls;

    /**
     * @param switchingPolicy Policy of switching between available content URLs.
     * @param eventDispatcher Event dispatcher for content management.
     * @param wfConfig Playback configuration.
     * @param urlSetId The ID of the URL set to start with, if any.
     * @param audioVideoUrls AudioVideoUrls under consideration.
     * @param liveOriginStatusManager manager to track live origin status
     * @param failoverRuleStatusManager manager to track failover rules status
     */
    public PlaybackUrlsBasedContentUrlSelector(
            final @Nonnull ContentUrlSwitchingPolicy switchingPolicy,
            final @Nonnull ContentManagementEventBus eventDispatcher,
            final @Nonnull SmoothStreamingPlaybackConfig wfConfig,
            final @Nullable String urlSetId,
            final @Nonnull AudioVideoUrls audioVideoUrls,
            final @Nonnull LiveOriginStatusManager liveOriginStatusManager,
            final @Nonnull FailoverRuleStatusManager failoverRuleStatusManager) {

        mSwitchingPolicy = Preconditions.checkNotNull(switchingPolicy, "switchingPolicy");
        mContentEventDispatcher = Preconditions.checkNotNull(eventDispatcher, "contentEventDispatcher");
        mConfig = Preconditions.checkNotNull(wfConfig, "config");
        mIsHttpsEnforced = false;
        mAudioVideoUrls = Preconditions.checkNotNull(audioVideoUrls, "audioVideoUrls");
        // The failover manager comes from audioVideoUrls, and a null manager fails construction
        // here.
        mFailoverManager = Preconditions.checkNotNull(audioVideoUrls.getFailoverManager(), "failoverManager");
        mLiveOriginStatusManager = Preconditions.checkNotNull(liveOriginStatusManager, "liveOriginStatusManager");
        mFailoverRuleStatusManager = Preconditions.checkNotNull(failoverRuleStatusManager, "failoverRuleStatusManager");

        // Initialize current content url to the default. If a URL set id is provided, try to use
        // that as the current one instead.
        mCurrentContentUrl =
                (urlSetId == null
                    || mFailoverManager.getContentUrlForUrlSetId(urlSetId) == null)
                    ? mFailoverManager.getDefaultContentUrl()
                    : mFailoverManager.getContentUrlForUrlSetId(urlSetId);
    }

    @Nonnull
    @Override
    public ContentUrl getCurrentContentUrl() {
        // The https conversion is applied on every read, and the stored url stays as vended.
        // Within this class the flag is only ever set to true, never back.
        synchronized (mMutex) {
            return mIsHttpsEnforced
                    ? ContentUrlSelectorFactory.convertToHttpsContentUrl(mCurrentContentUrl)
                    : mCurrentContentUrl;
        }
    }

    @Override
    public void manuallyTriggerFailover(final FailoverType failoverType, final long offsetMillis) {
        synchronized (mMutex) {
            // A manual failover uses a synthetic CDN_ERROR and a random UUID as the URL set switch
            // reason. It bypasses the rule counters, and "manual" takes the place of a rule id.
            final ContentException contentException = new ContentException(ContentError.CDN_ERROR, "Testing CDN failover (LIVE)");
            switchCurrentContentUrl(offsetMillis, contentException, failoverType, true, UUID.randomUUID().toString(), MANUAL_FAILOVER_REASON);
        }
    }

    @Override
    public void notifyDownloadSuccess(final @Nullable DownloadStatistics downloadStatistics) {
        // Any success clears all rule counters, so only consecutive failures reach a rule's retry
        // count. This call is outside mMutex because the status manager has its own lock.
        mFailoverRuleStatusManager.clearStatusMap(DOWNLOAD_SUCCESS_CLEAR_MAP_REASON);

        if (downloadStatistics != null) {
            mLiveOriginStatusManager.updateOriginStatus(downloadStatistics);
        }
    }

    @Override
    public void notifyQoeDecrease(final @Nonnull ContentUrl contentUrl, final long offsetMillis) {
        synchronized (mMutex) {
            // This is the trigger to initiate CDN fail-over.
            if (contentUrl.equals(getCurrentContentUrl())) {
                final ContentException contentException = new ContentException(ContentError.CDN_ERROR, "QoE drops (LIVE)");
                // A QoE drop always requests a CDN failover and a new URL set, without going
                // through the failover rules.
                switchCurrentContentUrl(offsetMillis, contentException, FailoverType.CDN, true, null, "qoe");
            }
        }
    }

    @Override
    public RetriableCall.RetryCode notifyDownloadFailure(final @Nonnull ContentException failureCause,
                                                         final @Nonnull ContentUrl contentUrl,
                                                         final int requestAttemptCount,
                                                         final long offsetMillis,
                                                         final boolean requestUrlSetSwitch,
                                                         final @Nullable String downloadReason,
                                                         final @Nullable DownloadStatistics downloadStatistics,
                                                         final @Nonnull DownloadType downloadType) {

        Preconditions.checkNotNull(failureCause, "failureCause");
        Preconditions.checkNotNull(contentUrl, "targetUrl");
        Preconditions.checkNotNull(downloadType, "downloadType");

        // Origin statistics are recorded before any other check, so they count even when the
        // failure is ignored afterwards.
        if (downloadStatistics != null) {
            mLiveOriginStatusManager.updateOriginStatus(downloadStatistics);
        }

        synchronized (mMutex) {
            // If we failed to download using http protocol, enforce https as long as fallback is allowed.
            // Enforcement of https in playback urls takes place in getCurrentContentUrl getter.
            if (failureCause.getErrorCode() == ContentError.INVALID_CONTENT_LENGTH
                    && !mIsHttpsEnforced
                    && mConfig.isHttpsFallbackAllowed()) {
                // The first INVALID_CONTENT_LENGTH failure only switches to https and retries,
                // without touching the rule counters. Later failures of this kind go through the
                // rules.
                mIsHttpsEnforced = true;
                DLog.warnf("Enforced download using https protocol");
                return RetriableCall.RetryCode.CONTINUE;
            }

            // Only failures for the current content url can trigger a failover;
            // download failures for another url are ignored.
            if (contentUrl.equals(getCurrentContentUrl())) {
                // Find failoverType that corresponds to given failure cause
                final Pair<FailoverType, String> failoverPair = mFailoverRuleStatusManager.getFailoverType(failureCause, downloadType);
                final FailoverType failoverType = failoverPair.first;
                DLog.logf("Found failover type %s", failoverType);

                // getFailoverType has already incremented or cleared the counters. After posting
                // the close event, CLOSE_PLAYER falls through to CONTINUE below.
                if (failoverType == FailoverType.CLOSE_PLAYER) {
                    DLog.logf("Closing player due to signal receieved in HTTP response");
                    closePlayer();
                } else if (failoverType == FailoverType.NO_ACTION) {
                    return RetriableCall.RetryCode.CONTINUE;
                } else {
                    // Switch to a content url with the specified failoverType
                    final String ruleId = failoverPair.second;
                    // CDN, ORIGIN, MANIFEST_SERVICE and DEFAULT all go to the switch, and its
                    // result decides whether the download is retried.
                    return switchCurrentContentUrl(offsetMillis, failureCause, failoverType, requestUrlSetSwitch, downloadReason, ruleId);
                }
            }
            // Failures for any url other than the current one return here without touching the
            // rule counters.
            return RetriableCall.RetryCode.CONTINUE;
        }
    }

    /** Replaces the current switching policy. */
    @Override
    public void setContentUrlSwitchingPolicy(final @Nonnull ContentUrlSwitchingPolicy switchingPolicy) {
        synchronized (mMutex) {
            Preconditions.checkNotNull(switchingPolicy, "Parameter contentUrlSwitchingPolicy cannot be null.");
            mSwitchingPolicy = switchingPolicy;
        }
    }

    /**
     * This function triggers the actual switch of the CDN based on the given failoverType
     * to a new CDN based on the failover info of the current url set. If the failoverMode is
     * manifest or discontinuous, then this function will instead post a live streaming restart event.
     * @param offsetMillis offset of the next fragment to be downloaded (the one triggered the switch)
     * @param failureCause failure cause to be used in pre-switch event
     * @param failoverType failover type to apply
     * @param requestUrlSetSwitch flag indicating whether to trigger new URLSet call upon switching
     * @param requestUrlSetSwitchReason reason for requesting switch in new URLSet Call
     * @param failoverRuleId id of the rule that triggered this failover
     * @return {@link RetriableCall.RetryCode} indicating whether to retry
     */
    /* package */ RetriableCall.RetryCode switchCurrentContentUrl(final long offsetMillis,
                                                                  final ContentException failureCause,
                                                                  final @Nonnull FailoverType failoverType,
                                                                  final boolean requestUrlSetSwitch,
                                                                  final @Nullable String requestUrlSetSwitchReason,
                                                                  final @Nullable String failoverRuleId) {
        // Callers hold mMutex, because this method writes mCurrentContentUrl without taking the
        // lock itself. With fewer than two urls nothing switches, even though the rule counters
        // were already cleared when the rule fired.
        if (mFailoverManager.getExhaustiveContentUrlList().size() < 2) {
            // Nothing to switch to when there is only a single url.
            return RetriableCall.RetryCode.CONTINUE;
        }

        // Get the current content URL and its corresponding url set id.
        final ContentUrl currentContentUrl = getCurrentContentUrl();
        // The session id of the current url serves as its URL set id. Without one, no failover
        // info can be looked up.
        final String currentUrlSetId = currentContentUrl.getSessionId();

        if (currentUrlSetId == null) {
            DLog.errorf("Cannot perform failover with null urlSetId");
            return RetriableCall.RetryCode.CONTINUE;
        }

        // Find the failover info for the provided failoverType, if none found, then use default.
        FailoverInfo failoverInfo = mFailoverManager.getFailoverInfoForFailoverType(currentUrlSetId,
                                                                                    failoverType,
                                                                                    mLiveOriginStatusManager.getBlacklistedOrigins());

        // The lookup is retried once with DEFAULT, but skipped when DEFAULT was already the
        // requested type, since it would only repeat the same lookup.
        if (failoverInfo == null && failoverType != FailoverType.DEFAULT) {
            DLog.warnf(String.format("No failover info found for failoverType %s, using DEFAULT", failoverType));
            failoverInfo = mFailoverManager.getFailoverInfoForFailoverType(currentUrlSetId,
                                                                           FailoverType.DEFAULT,
                                                                           mLiveOriginStatusManager.getBlacklistedOrigins());
        }

        if (failoverInfo == null) {
            DLog.errorf("No failover info found for default. Not switching content urls");
            return RetriableCall.RetryCode.CONTINUE;
        } else {
            // Branch logic on the failover mode
            switch (failoverInfo.getFailoverMode()) {
                // Both modes restart live streaming on the new URL set and leave
                // mCurrentContentUrl unchanged. STOP ends retries of the failed download.
                case DISCONTINUOUS:  // Fall through
                case MANIFEST:
                    DLog.logf("Performing discontinuous refresh");
                    // Restart live streaming with the new url set
                    mContentEventDispatcher.postEvent(LiveStreamingRestartEvent.newOriginSwitchEvent(
                            failoverInfo.getUrlSetId(),
                            mAudioVideoUrls,
                            TimeSpan.MAX_VALUE.getTotalMilliseconds(),
                            requestUrlSetSwitch,
                            requestUrlSetSwitchReason,
                            failoverRuleId,
                            currentContentUrl.getSessionId()));

                    return RetriableCall.RetryCode.STOP;
                case SEAMLESS:
                    DLog.logf("Performing seamless failover");
                    // If the target URL set has no url, nothing switches and no event is posted,
                    // but the download is still retried on the old url.
                    final ContentUrl newContentUrl = mFailoverManager.getContentUrlForUrlSetId(failoverInfo.getUrlSetId());
                    if (newContentUrl != null) {
                        mCurrentContentUrl = newContentUrl;
                    }

                    if (newContentUrl != null) {
                        DLog.logf("CDN Switched-newURL = %s, oldURL = %s, failure cause %s, failoverType %s, failoverMode %s, ruleId %s",
                                newContentUrl, currentContentUrl, failureCause, failoverType, failoverInfo.getFailoverMode(), failoverRuleId);
                        mContentEventDispatcher.postEvent(new CdnSwitchedEvent(currentContentUrl,
                                                                               newContentUrl,
                                                                               new TimeSpan(offsetMillis),
                                                                               failureCause,
                                                                               failoverType,
                                                                               failoverInfo.getFailoverMode(),
                                                                               failoverRuleId));

                        // The switching policy is told only after a switch has actually happened.
                        mSwitchingPolicy.onSwitchContentUrl();
                    }
                    return RetriableCall.RetryCode.CONTINUE;
                default:
                    // Every current FailoverMode is handled above, so this is reached only if a
                    // mode is added without a case here.
                    throw new IllegalArgumentException(String.format("Unsupported FailoverMode: %s", failoverInfo.getFailoverMode()));
            }
        }
    }

    /* package */ boolean isHttpsEnforced() {
        synchronized (mMutex) {
            return mIsHttpsEnforced;
        }
    }

    private void closePlayer() {
        mContentEventDispatcher.postEvent(new ClosePlayerEvent());
    }
}
