package com.amazon.avod.content.dash.quality.downloading.downloadsynchronizer;

import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

/**
 * This component is responsible for synchronizing the download of video and audio fragments for DASH playback.
 *
 * Video and init segments are always allowed to download. Audio segments are allowed as long as their presentation
 * time is less than the max delta ahead of the latest downloaded video segment (or of the seek position if no video
 * segment has been downloaded since the seek). If neither is known, audio segments are allowed as well.
 *
 * When a seek operation happens, the tracked video position is reset and the seek position is used as reference
 * until a video segment is downloaded again.
 */
public class DashAudioVideoDownloadSynchronizer implements DownloadSynchronizer {

    /**
     * A shared sentinel for an unknown time. Both time fields start at it, and a seek resets the
     * video time to it.
     */
    private static final long INVALID_TIME = -1;

    // Keeps track of the downloaded video segment with the largest start time.
    private long mLastVideoFragmentDownloadedPresentationTimeInNanos = INVALID_TIME;

    // The position where user seeks to, before playback is resumed.
    private long mResumeTimeNanos = INVALID_TIME;

    // The max delta between an audio segment's start time and the latest downloaded video segment's start time.
    private final long mMaxDeltaInNanos;

    /**
     * The mutex that guards read/write of the last video fragment time and the resume time.
     */
    private final Object mMutex = new Object();

    public DashAudioVideoDownloadSynchronizer(final long maxDeltaSeconds) {
        Preconditions.checkArgument(maxDeltaSeconds > 0,
                                    "delta time should be greater than 0");
        DLog.devf("DashAudioVideoDownloadSynchronizer is initialized with %s as maxDeltaSeconds", maxDeltaSeconds);
        // Converted once so every check compares nanoseconds directly.
        mMaxDeltaInNanos = TimeSpan.fromSeconds(maxDeltaSeconds).getTotalNanoSeconds();
    }

    @Override
    public void onSeeked(final long resumeTimeNanos) {
        synchronized (mMutex) {
            // Clearing the video time lets the first video fragment after a backward seek become
            // the reference, even though it is earlier than the pre-seek maximum.
            mLastVideoFragmentDownloadedPresentationTimeInNanos = INVALID_TIME;
            mResumeTimeNanos = resumeTimeNanos;
        }
    }

    @Override
    public void onFragmentDownloaded(final SmoothStreamingURI uri) {
        synchronized (mMutex) {
            final long presentationTimeInNanos = uri.getPresentationTimeInNanos();

            // Only non-init video fragments later than the latest known one are tracked.
            if (uri.isVideo() &&
                    !uri.isInitFragment() &&
                    presentationTimeInNanos > mLastVideoFragmentDownloadedPresentationTimeInNanos) {
                mLastVideoFragmentDownloadedPresentationTimeInNanos = presentationTimeInNanos;
            }
        }
    }

    @Override
    public boolean shouldDownload(final SmoothStreamingURI uri) {
        // Both fields are read under the same lock as onSeeked, so a new resume time is never
        // paired with a stale video time.
        synchronized (mMutex) {
            // Always download video and init segment.
            if (!uri.isAudio() || uri.isInitFragment()) {
                return true;
            }

            final long presentationTimeInNanos = uri.getPresentationTimeInNanos();
            final long largestDownloadedVideoFragmentPresentationTimeInNanos
                    = mLastVideoFragmentDownloadedPresentationTimeInNanos != INVALID_TIME
                    ? mLastVideoFragmentDownloadedPresentationTimeInNanos : mResumeTimeNanos;

            // No video segment downloaded and no seek position known, so audio segments may download.
            if (largestDownloadedVideoFragmentPresentationTimeInNanos == INVALID_TIME) {
                return true;
            }

            // Strict <: with a 10 s delta and a reference at 30 s, audio at 39.9 s downloads and
            // audio at 40 s waits. Audio earlier than the reference gives a negative difference
            // and always downloads.
            return presentationTimeInNanos - largestDownloadedVideoFragmentPresentationTimeInNanos < mMaxDeltaInNanos;
        }
    }
}
