/*
 * Decides, for each reported MediaException, whether to run a recovery step. That step marks the
 * failing renderer scheme through the renderer scheme controller, clears the entire video cache
 * and reports a QOS metric. The decision is delegated to a PlaybackSessionFailureManagerPolicy,
 * which filters errors by code and counts the handled ones in a sliding time window.
 */
package com.amazon.avod.playback.session;

import com.amazon.avod.media.contentcache.VideoCacheManager;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.reporting.VideoPresentationEventReporter;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.qos.metadata.QOSEventName;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * If the policy requirements have been met,
 * this will reset Whisper's cached data.
 */
public class PlaybackSessionFailureManager {

    private final RendererSchemeController mRendererSchemeController;
    private final PlaybackSessionFailureManagerPolicy mPolicy;
    private final VideoPresentationEventReporter mVideoPresentationEventReporter;
    private final VideoCacheManager mCacheManager;

    /**
     * Production constructor: it binds to the process-wide policy singleton, so every manager
     * instance shares one failure count.
     */
    public PlaybackSessionFailureManager(@Nonnull final RendererSchemeController rendererSchemeController,
                                         @Nonnull final VideoPresentationEventReporter videoPresentationEventReporter,
                                         @Nonnull final VideoCacheManager cacheManager) {
        this(rendererSchemeController, PlaybackSessionFailureManagerPolicy.getInstance(), videoPresentationEventReporter, cacheManager);
    }

    /**
     * Package-private overload that lets a caller supply its own policy instead of the singleton.
     */
    PlaybackSessionFailureManager(@Nonnull final RendererSchemeController rendererSchemeController,
                                  @Nonnull final PlaybackSessionFailureManagerPolicy policy,
                                  @Nonnull final VideoPresentationEventReporter videoPresentationEventReporter,
                                  @Nonnull final VideoCacheManager cacheManager) {
        mRendererSchemeController = Preconditions.checkNotNull(rendererSchemeController, "rendererSchemeController");
        mPolicy = Preconditions.checkNotNull(policy, "policy");
        mVideoPresentationEventReporter = Preconditions.checkNotNull(videoPresentationEventReporter, "videoPresentationEventReporter");
        mCacheManager = Preconditions.checkNotNull(cacheManager, "cacheManager");
    }

    /** Let this failure manager know about a {@link MediaException} so that decisions can be made on playback session normality */
    public void notifyMediaException(@Nonnull final MediaException terminationCause, @Nonnull final RendererSchemeType rendererSchemeType) {
        Preconditions.checkNotNull(terminationCause, "terminationCause");
        Preconditions.checkNotNull(rendererSchemeType, "rendererSchemeType");

        // Errors whose code is outside the policy's handled set, and any error while the policy is
        // disabled for this device, return here without being counted.
        if (!mPolicy.shouldHandle(terminationCause)) {
            return;
        }

        // The current failure is recorded before the threshold check so that it counts. With the
        // default threshold of 3, the third handled failure inside the window is the one that
        // triggers recovery.
        mPolicy.reportException();
        if (!mPolicy.shouldExecuteRecoveryAction()) {
            // The policy hasn't reached the conditions to execute the recovery action
            return;
        }
        // Cache clearing and reporting happen only when this call returns true. On false, the
        // failure stays recorded in the policy but nothing else is done.
        if (mRendererSchemeController.changeRendererSchemeStatus(terminationCause, rendererSchemeType, true)) {
            // Clear all of Whisper's cached data
            DLog.errorf("PlaybackSessionFailureManager clearing ALL whisper cache data following %s renderer scheme failure!", rendererSchemeType);
            mCacheManager.clearCache();

            //QOS: Report the failure and recovery actions taken
            final String message = String.format("PlaybackSessionFailureManager executing recovery action on error: %s, policy: %s",
                                                 terminationCause, mPolicy.getPolicyNote());
            DLog.warnf(message);
            // Reported as an Information metric named PlaybackStackFailureRecoveryTriggered that
            // carries the error and the policy settings in its message; the remaining arguments
            // are null.
            mVideoPresentationEventReporter.getPlaybackReporter().reportMetric(
                    QOSEventName.Information.toString(),
                    "PlaybackStackFailureRecoveryTriggered",
                    null,
                    message,
                    null);
        }
    }
}
