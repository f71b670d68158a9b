/*
 * Tears down a playback session through two overridden hooks of the base teardown task, using the
 * resources and context that task holds. The pre-termination hook first handles any recorded
 * termination cause and then shuts down the data collector. The post-termination hook shuts down
 * the event transport, terminates the media event reporters, ends the DRM session when both scheme
 * and renderer type are known, and tells the live cache that playback ended for live streams.
 * Handling a cause logs it and reports it to the failure manager. It evicts cached content when
 * the error code is in the configured license-failure list, and force-releases the DRM lock when
 * the code matches the framework-busy error.
 */
package com.amazon.avod.playback.session.workflow.tasks;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSession;
import com.amazon.avod.media.contentcache.VideoCacheManager;
import com.amazon.avod.media.framework.error.LicenseError;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.support.ConsumptionType;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.amazon.avod.qos.metadata.QOSEventName;
import com.amazon.avod.util.DLog;
import com.google.common.eventbus.EventBus;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Shuts down all components of a PlaybackSession.
 */
public class ShutdownPlaybackSessionTask extends BasicTeardownTask {

    /**
     * shouldRetainReusableComponents and cause go to the base task; cause may be null, in which case
     * handleTerminationCause does nothing.
     */
    public ShutdownPlaybackSessionTask(@Nonnull final EventBus eventBus, @Nonnull final ExceptionCallback exceptionCallback,
                                       @Nonnull final PlaybackSessionResources resources, @Nonnull final PlaybackSessionContext sessionContext,
                                       final boolean shouldRetainReusableComponents, @Nullable final MediaException cause) {
        super(eventBus, exceptionCallback, resources, sessionContext, shouldRetainReusableComponents, cause);
    }

    @Override
    protected void executePreContentSessionTerminationTasks() throws MediaException {
        // Runs before the data collector shutdown, so the cause is logged and reported before any
        // component in this hook is stopped.
        handleTerminationCause();
        mPlaybackSessionResources.getDataCollector().shutdown();
    }

    @Override
    protected void executePostContentSessionTerminationTasks() throws MediaException {
        mPlaybackSessionResources.getPlaybackEventTransport().shutdown();
        mPlaybackSessionResources.getMediaEventReportersMain().terminate();
        // shutdownDrmSession needs both values; if either is null, no DRM session is shut down
        // here.
        if ((mPlaybackSessionContext.getDrmScheme() != null) && (mPlaybackSessionContext.getRendererSchemeType() != null)) {
            mPlaybackSessionResources.getDrmSystem().shutdownDrmSession(mPlaybackSessionContext.getDrmScheme(), mPlaybackSessionContext.getRendererSchemeType());
        }

        final VideoSpecification videoSpec = mPlaybackSessionContext.getVideoSpec();
        // A null spec or a non-live stream skips the live cache notification.
        if (videoSpec != null && videoSpec.isLiveStream()) {
            mPlaybackSessionResources.getCacheManager().getLiveCache().notifyPlaybackTerminated();
        }
    }

    private void handleTerminationCause() {
        // With no cause, none of the logging, failure reporting, eviction or lock release below
        // runs.
        if (mTerminationCause == null) {
            return;
        }

        // Log the termination cause
        DLog.logf("Termination cause: %s", mTerminationCause);

        // Notify the failure manager of the termination cause
        mPlaybackSessionResources.getPlaybackSessionFailureManager()
                .notifyMediaException(mTerminationCause, mPlaybackSessionContext.getRendererSchemeType());

        // Matches on the string form of the error code, so the configured list must hold codes
        // exactly as toString renders them.
        if (mPlaybackSessionResources.getPlaybackConfig().getLicenseFailureErrorStrings().contains(mTerminationCause.getErrorCode().toString())) {
            // The key in the license is missing or expired, so evict the content from the client-side cache
            VideoCacheManager cacheManager = mPlaybackSessionResources.getCacheManager();
            VideoSpecification videoSpec = mPlaybackSessionContext.getVideoSpec();

            // Evicts only when the cache returns an entry for this spec; a null from queryFor
            // means there is nothing cached to remove.
            if (videoSpec != null && cacheManager.queryFor(videoSpec) != null) {
                final String errorString = "Triggering eviction of cached content due to missing or expired key in license";
                DLog.warnf(errorString);
                cacheManager.evict(videoSpec, "CacheEvictionLicenseError", errorString);
            }
        }

        // Compares external codes rather than error objects, so any error that shares the
        // framework-busy external code triggers the release.
        if (mTerminationCause.getErrorCode().getExternalCode() == LicenseError.AIV_DRM_FRAMEWORK_BUSY.getExternalCode()) {
            forceReleaseDrmSystemLock(String.format(Locale.getDefault(),
                        "Force released the drm lock because %s caused the session to terminate.", mTerminationCause));
        }
    }

    /**
     * Force releases the drm system lock by shutting down playback in the drm system. Only allow force release
     * when drm system busy recovery is enabled and all of the following are true:
     * <ol>
     *    <li>videoSpec is not null</li>
     *    <li>contentSession is not null</li>
     *    <li>contentSession.isActive</li>
     *    <li>contentSession.getEncodedEncryptionHeader is not null</li>
     * </ol>
     *
     * @param reason Some description as to why the force release took place.
     */
    private void forceReleaseDrmSystemLock(@Nonnull final String reason) {
        // When recovery is disabled the method does nothing, and the reason is neither logged nor
        // reported.
        if (mPlaybackSessionResources.getPlaybackConfig().isDrmSystemBusyRecoveryEnabled()) {
            try {
                final VideoSpecification videoSpecification = mPlaybackSessionContext.getVideoSpec();
                final ContentSession contentSession = mPlaybackSessionContext.getContentSession();
                if (videoSpecification == null || contentSession == null || !contentSession.isActive()) {
                    return;
                }
                final String encodedLicenseHeader = contentSession.getEncodedEncryptionHeader();
                final DrmScheme drmScheme = mPlaybackSessionContext.getDrmScheme();
                final RendererSchemeType rendererSchemeType = mPlaybackSessionContext.getRendererSchemeType();
                if (encodedLicenseHeader == null) {
                    return;
                }

                // A session with no user download counts as streaming; one with a download counts
                // as download consumption.
                final ConsumptionType consumptionType = mPlaybackSessionContext.getDownload() == null ?
                                                            ConsumptionType.Streaming :
                                                            ConsumptionType.Download;
                mPlaybackSessionResources.getDrmSystem().shutdownPlayback(videoSpecification.getTitleId(), encodedLicenseHeader,
                        consumptionType, drmScheme, rendererSchemeType);

                // Logging and the metric happen only after shutdownPlayback returns without
                // throwing.
                DLog.warnf(reason);
                mPlaybackSessionResources.getEventReporter().getPlaybackReporter().reportMetric(
                        QOSEventName.Information.toString(), "forceReleaseDrm", null, reason, null);
            } catch (final ContentException contentException) {
                // A ContentException is logged and not rethrown; other runtime exceptions pass
                // through to the caller.
                DLog.warnf("Failed to release the drm system lock because of %s.", contentException);
            }
        }
    }
}
