/*
 * Listens on the content event bus between begin() and end(), and only while the config allows a
 * player restart for manifest download failures. During that time it turns retriable
 * malformed-manifest errors and stale-manifest errors into RetriableManifestDownloadErrorEvent
 * posts on the same bus. Each posted event carries the last successful manifest download time that
 * the owner stored through the setter. If the setter has not been called, that value is 0.
 */
package com.amazon.avod.content.smoothstream.manifest.resilience;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.event.RetriableContentEventError;
import com.amazon.avod.content.event.RetriableManifestDownloadErrorEvent;
import com.amazon.avod.content.event.StaleManifestErrorEvent;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;

import javax.annotation.Nonnull;

/**
 *  Re-posts malformed manifest errors and stale manifest errors as
 *  RetriableManifestDownloadErrorEvents when the config allows a player restart for them.
 */
public class MalformedManifestEventProxy {

    private final ContentManagementEventBus mContentEventDispatcher;
    private final SmoothStreamingPlaybackConfig mSmoothStreamingPlaybackConfig;
    /**
     * Stamped into every proxied event; it stays 0 until
     * setLastSuccessfulManifestDownloadTimeNanos is called.
     */
    private long mLastSuccessfulManifestDownloadTimeNanos;

    public MalformedManifestEventProxy(@Nonnull final ContentManagementEventBus contentEventDispatcher,
                                       @Nonnull final SmoothStreamingPlaybackConfig smoothStreamingPlaybackConfig) {
        mContentEventDispatcher = Preconditions.checkNotNull(contentEventDispatcher, "contentEventDispatcher");
        mSmoothStreamingPlaybackConfig = Preconditions.checkNotNull(smoothStreamingPlaybackConfig,
                                                                    "smoothStreamingPlaybackConfig");
    }

    @Subscribe
    void handleRetriableContentEventError(@Nonnull final RetriableContentEventError retriableContentEventError) {
        // Errors with any other code are dropped without a post, and so is everything while the
        // restart flag is off.
        if (retriableContentEventError.getException().getErrorCode().equals(ContentException.ContentError.MALFORMED_MANIFEST)
                && mSmoothStreamingPlaybackConfig.isPlayerRestartForManifestDownloadFailureAllowed()) {
            DLog.warnf("Proxying MALFORMED_MANIFESTas RetriableManifestDownloadErrorEvent, retry %d",
                       retriableContentEventError.getRetryCount());
            DLog.warnf("posting retriable manifest download failure and "
                       + "it may cause session restart");
            // Retry count and elapsed time are copied from the source error, so the new event
            // keeps the original retry progress.
            mContentEventDispatcher.
                postEvent(new RetriableManifestDownloadErrorEvent(retriableContentEventError.getContent(),
                                                                retriableContentEventError.getSessionType(),
                                                                retriableContentEventError.getException(),
                                                                retriableContentEventError.getRetryCount(),
                                                                retriableContentEventError.getElapsedNanos(),
                                                                mLastSuccessfulManifestDownloadTimeNanos));
        }
    }

    @Subscribe
    void handleStaleManifestErrorEvent(@Nonnull StaleManifestErrorEvent staleManifestErrorEvent) {
        // Stale-manifest events need no error-code check; the config flag alone decides.
        if (mSmoothStreamingPlaybackConfig.isPlayerRestartForManifestDownloadFailureAllowed()) {
            DLog.warnf("Proxying LIVE_STALE_MANIFEST as RetriableManifestDownloadErrorEvent");
            DLog.warnf("posting retriable manifest download failure and "
                    + "it may cause session restart");
            // The consecutive stale-manifest count fills the retry-count slot of the new event.
            mContentEventDispatcher.postEvent(new RetriableManifestDownloadErrorEvent(staleManifestErrorEvent.getContent(),
                                                                                      staleManifestErrorEvent.getSessionType(),
                                                                                      staleManifestErrorEvent.getException(),
                                                                                      staleManifestErrorEvent.getConsecutiveStaleManifestCount(),
                                                                                      staleManifestErrorEvent.getElapsedTimeInNanos(),
                                                                                      mLastSuccessfulManifestDownloadTimeNanos));
        }
    }

    public void setLastSuccessfulManifestDownloadTimeNanos(final long lastSuccessfulManifestDownloadTimeNanos) {
        mLastSuccessfulManifestDownloadTimeNanos = lastSuccessfulManifestDownloadTimeNanos;
    }

    public void begin() {
        // The handlers receive no events until this registration is done.
        mContentEventDispatcher.registerEventBusHandler(this);
    }

    public void end() {
        // After unregistering, events posted to the bus no longer reach this proxy.
        mContentEventDispatcher.unregisterEventBusHandler(this);
    }
}
