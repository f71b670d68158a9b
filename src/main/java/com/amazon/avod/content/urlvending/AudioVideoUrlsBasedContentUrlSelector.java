package com.amazon.avod.content.urlvending;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.event.CdnSwitchedEvent;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.event.LiveStreamingRestartEvent;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.framework.retry.RetriableCall;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.net.HttpURLConnection;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@link ContentUrlSelector} implementation that provides QoE based switching and CDN switching based on
 * download failures of fragments and manifests.
 */
public class AudioVideoUrlsBasedContentUrlSelector implements ContentUrlSelector {
    /**
     * List order is the failover rotation order used by switchCurrentContentUrl.
     */
    private final List<ContentUrl> mProvidedContentUrls;
    private final ContentManagementEventBus mContentEventDispatcher;
    private final boolean mIsLiveStream;
    private ContentUrlSwitchingPolicy mSwitchingPolicy;
    /**
     * Guarded by mMutex. Initialised from the session id, falling back to 0 when no URL carries
     * that session id.
     */
    private int mCurrentContentUrlIndex;
    private boolean mIsHttpsEnforced;
    private final SmoothStreamingPlaybackConfig mConfig;

    /**
     * The lock to make content URL operations thread safe.
     */
    private final Object mMutex = new Object();

    public AudioVideoUrlsBasedContentUrlSelector(@Nonnull final List<ContentUrl> providedContentUrls,
                                                 @Nonnull final ContentUrlSwitchingPolicy switchingPolicy,
                                                 @Nonnull final ContentManagementEventBus contentEventDispatcher,
                                                 @Nonnull final SmoothStreamingPlaybackConfig config,
                                                 final boolean isLiveStream,
                                                 @Nullable final String currentSessionId) {
        mProvidedContentUrls = Preconditions.checkNotNull(providedContentUrls, "Cannot have a null ContentUrls list.");
        Preconditions.checkArgument(!providedContentUrls.isEmpty(), "Cannot have an empty ContentUrls list.");
        mSwitchingPolicy = Preconditions.checkNotNull(switchingPolicy, "switchingPolicy");
        mContentEventDispatcher = Preconditions.checkNotNull(contentEventDispatcher, "contentEventDispatcher");
        mConfig = Preconditions.checkNotNull(config, "config");
        // Only ever set to true after this, in notifyDownloadFailure; once enforced, HTTPS stays
        // on for the life of this selector.
        mIsHttpsEnforced = false; // At start, it doesn't enforce Https.

        mCurrentContentUrlIndex = Math.max(0, getContentUrlIndex(currentSessionId));
        mIsLiveStream = isLiveStream;
    }

    /**
     * Does not take mMutex itself; notifyQoeDecrease and notifyDownloadFailure both call it while
     * holding the lock.
     */
    void switchCurrentContentUrl(long quotedTimePositionMs, ContentException failureCause, @Nullable String additionalDetails) {
        // No point notifying listeners if we have just one CDN to choose from.
        if (mProvidedContentUrls.size() < 2) {
            return;
        }

        // Captured before the index moves so the event can report both URLs. getCurrentContentUrl
        // re-enters mMutex, which is allowed because Java monitors are reentrant.
        final ContentUrl oldContentUrl = getCurrentContentUrl();

        // Round-robin: with three URLs the index goes 0, 1, 2, then wraps back to 0.
        if (mCurrentContentUrlIndex < (mProvidedContentUrls.size() - 1)) {
            mCurrentContentUrlIndex++;
        } else {
            mCurrentContentUrlIndex = 0;
        }

        final ContentUrl newContentUrl = getCurrentContentUrl();

        DLog.logf("CDN Switched-newURL = %s, oldURL = %s, failure cause %s", newContentUrl, oldContentUrl, failureCause);
        mContentEventDispatcher.postEvent(new CdnSwitchedEvent(oldContentUrl,
                newContentUrl,
                new TimeSpan(quotedTimePositionMs),
                failureCause,
                FailoverType.CDN,
                FailoverMode.SEAMLESS,
                additionalDetails));
        // The policy is told about every switch, both QoE and failure driven, after the event is
        // posted.
        mSwitchingPolicy.onSwitchContentUrl();
    }

    @Nonnull
    @Override
    public ContentUrl getCurrentContentUrl() {
        synchronized (mMutex) {
            ContentUrl currentContentUrl = mProvidedContentUrls.get(mCurrentContentUrlIndex);
            if (mIsHttpsEnforced) {
                // A new object is built on every call while HTTPS is enforced. It carries only
                // url, session id, CDN name and origin.
                currentContentUrl = ContentUrlSelectorFactory.convertToHttpsContentUrl(currentContentUrl);
            }
            return currentContentUrl;
        }
    }

    @Override
    public void notifyQoeDecrease(@Nonnull ContentUrl targetUrl, long quotedTimePositionMs) {
        // ContentUrl does not override equals, so this is a reference comparison. The target must
        // be the instance previously handed out by getCurrentContentUrl.
        synchronized (mMutex) {
            // Only switch when the target URL is still the selected one; outdated switch requests are ignored.
            if (targetUrl.equals(getCurrentContentUrl())) {
                ContentException cause = new ContentException(ContentException.ContentError.CDN_ERROR, "QoE drops (VOD)");

                switchCurrentContentUrl(quotedTimePositionMs, cause, "qoe");
            }
        }
    }

    @Override
    public RetriableCall.RetryCode notifyDownloadFailure(@Nonnull ContentException failureCause,
                                                         @Nonnull ContentUrl targetUrl, int retryCount,
                                                         long quotedTimePositionMs, boolean lastDownloadInProgress,
                                                         @Nullable final String currentSessionId,
                                                         @Nullable final DownloadStatistics downloadStatistics,
                                                         @Nonnull final DownloadType downloadType) {
        // Argument checks run before taking the lock.
        Preconditions.checkNotNull(failureCause, "failureCause");
        Preconditions.checkNotNull(targetUrl, "targetUrl");
        Preconditions.checkNotNull(downloadType, "downloadType");

        synchronized (mMutex) {
            // If there is a length error we will enforce fallback to HTTPS.
            // Whenever there is such a download error the entire session is switched to HTTPS.
            // The decision to fall back to HTTPS can be configured using SmoothStreamingPlaybackConfig::IsHttpsFallbackAllowed.
            final ContentException.ContentError errorCodeDownload = failureCause.getErrorCode();
            // The HTTPS fallback is taken once. The first INVALID_CONTENT_LENGTH with fallback
            // allowed only flips the flag and returns, with no CDN switch and no policy call.
            // Later ones go through the normal path below.
            if (errorCodeDownload == ContentException.ContentError.INVALID_CONTENT_LENGTH) {
                if (!mIsHttpsEnforced && mConfig.isHttpsFallbackAllowed()) {
                    mIsHttpsEnforced = true;
                    DLog.warnf("Enforced download using https protocol");
                    return RetriableCall.RetryCode.CONTINUE;
                }
            }

            // For live streams an HTTP 400 triggers an origin-switch restart event instead of a
            // CDN switch, and the switching policy is not consulted.
            if(mIsLiveStream && HttpURLConnection.HTTP_BAD_REQUEST == failureCause.getStatusCode()) {
                mContentEventDispatcher.postEvent(LiveStreamingRestartEvent.newOriginSwitchEvent());
            } else {
                // Check whether the observed download needs to be switched based on a set of conditions.
                if (targetUrl.equals(getCurrentContentUrl()) &&
                        mSwitchingPolicy.shouldSwitchContentUrlOnFailure(retryCount, failureCause)) {
                    switchCurrentContentUrl(quotedTimePositionMs, failureCause, null);
                }
            }
        }
        // Always CONTINUE; this selector never tells the caller to stop retrying.
        return RetriableCall.RetryCode.CONTINUE;
    }

    @Override
    public void notifyDownloadSuccess(@Nullable final DownloadStatistics downloadStatistics) {
        // We aren't interested in this event. Do nothing
    }

    @Override
    public void manuallyTriggerFailover(final FailoverType failoverType, final long quotedTimePositionMs) {
        // Manual failover is not supported by this selector.
    }

    @Override
    public void setContentUrlSwitchingPolicy(@Nonnull ContentUrlSwitchingPolicy contentUrlSwitchingPolicy) {
        synchronized (mMutex) {
            Preconditions.checkNotNull(contentUrlSwitchingPolicy, "Parameter contentUrlSwitchingPolicy cannot be null.");
            // Replaced under the lock so a failure being handled concurrently sees either the old
            // or the new policy, never a mix.
            mSwitchingPolicy = contentUrlSwitchingPolicy;
        }
    }

    @VisibleForTesting
    boolean isHttpsEnforced() {
        synchronized (mMutex) {
            return mIsHttpsEnforced;
        }
    }

    @VisibleForTesting
    int getContentUrlIndex(String currentSessionId) {
        // session id is not yet generated. Select the 0th one.
        if (currentSessionId == null) {
            // Without a session id, the first URL is selected.
            return 0;
        }
        int result = 0;

        // Linear scan; the first URL whose session id matches wins.
        for (final ContentUrl contentUrl: mProvidedContentUrls) {
            if (currentSessionId.equals(contentUrl.getSessionId())) {
                return result;
            }
            result++;
        }

        // Returned when no URL matches the session id; the constructor then falls back to the
        // first URL.
        return -1;
    }
}
