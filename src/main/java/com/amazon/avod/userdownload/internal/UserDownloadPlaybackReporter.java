package com.amazon.avod.userdownload.internal;

import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.metrics.pmet.DownloadMetrics;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadEventReporter;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Reports playback-related events for a {@link UserDownload} used in playback to its associated
 * {@link UserDownloadEventReporter}.
 */
public class UserDownloadPlaybackReporter {
    private final UserDownload mUserDownload;
    private final UserDownloadEventReporter mEventReporter;
    private PlayStateProgress mProgress;
    /**
     * Last error reported for this session. It stays absent until reportDownloadPlaybackErrored is
     * called, and each later error replaces the earlier one.
     */
    private Optional<MediaErrorCode> mError;

    /**
     * This should always be constructed with the event reporter used to report events on the given
     * UserDownload during playback.
     */
    UserDownloadPlaybackReporter(@Nonnull final UserDownload userDownload, @Nonnull final UserDownloadEventReporter eventReporter) {
        mUserDownload = Preconditions.checkNotNull(userDownload, "userDownload");
        mEventReporter = Preconditions.checkNotNull(eventReporter, "eventReporter");
        mProgress = PlayStateProgress.REQUEST_CREATED;
        mError = Optional.absent();
    }

    /**
     * Called when playback of this download has started.
     */
    public void reportDownloadPlaybackStarted() {
        // Start is reported at most once per session and never after finish. A repeated call only
        // logs a warning.
        if ((mProgress == PlayStateProgress.PLAYBACK_FINISHED) || (mProgress == PlayStateProgress.PLAYBACK_STARTED)) {
            DLog.warnf("DWNLD Attempted to report the start of playback multiple times or for a session that has already completed");
            return;
        }
        mEventReporter.reportDownloadPlayback(mUserDownload);
        mProgress = PlayStateProgress.PLAYBACK_STARTED;
    }

    /**
     * Called when playback has encountered an error.
     */
    public void reportDownloadPlaybackErrored(@Nonnull final MediaErrorCode errorCode) {
        Preconditions.checkNotNull(errorCode, "errorCode");
        if (mProgress == PlayStateProgress.PLAYBACK_FINISHED) {
            DLog.warnf("DWNLD Attempted to report additional playback events on a session that has already completed");
            return;
        }
        // Errors are accepted before playback starts too, so a session that errored without
        // starting still reports at finish.
        mError = Optional.of(errorCode);
    }

    /**
     * Called when playback of this download has completed.
     */
    public void reportDownloadPlaybackFinished() {
        if (mProgress == PlayStateProgress.PLAYBACK_FINISHED) {
            DLog.warnf("DWNLD Attempted to report additional playback events on a session that has already completed");
            return;
        }
        // Captured before marking finished so the check below can tell whether playback ever
        // started.
        final PlayStateProgress previousProgress = mProgress;
        mProgress = PlayStateProgress.PLAYBACK_FINISHED;

        // Nothing is reported for sessions that never started playback and had no errors
        final DownloadMetrics.ErrorStatusResult errorStatus = (mError.isPresent()) ? DownloadMetrics.ErrorStatusResult.ENCOUNTERED_UNEXPECTED_ERRORS : DownloadMetrics.ErrorStatusResult.NO_ERRORS;
        if ((previousProgress == PlayStateProgress.REQUEST_CREATED) && (errorStatus == DownloadMetrics.ErrorStatusResult.NO_ERRORS)) {
            return;
        }

        //Even if we have an error, we still want to report active availability.
        mEventReporter.reportActiveAvailabilityMetric(mUserDownload, mError);
    }

    /**
     * States only move forward: REQUEST_CREATED, then PLAYBACK_STARTED, then PLAYBACK_FINISHED.
     * The last one is terminal and turns every later call into a no-op. An error does not change
     * the state.
     */
    private enum PlayStateProgress {
        REQUEST_CREATED,
        PLAYBACK_STARTED,
        PLAYBACK_FINISHED
    }

}
