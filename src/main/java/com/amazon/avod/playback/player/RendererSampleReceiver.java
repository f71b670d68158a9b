package com.amazon.avod.playback.player;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionState;
import com.amazon.avod.content.exceptions.StreamSeekOverException;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.support.VideoRenderer;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.PlaybackException.PlaybackError;
import com.amazon.avod.playback.PlaybackSessionProtocol;
import com.amazon.avod.playback.player.states.PlaybackState;
import com.amazon.avod.playback.sampling.SampleHolder;
import com.amazon.avod.playback.sampling.SampleReadResult;
import com.amazon.avod.playback.sampling.SampleType;
import com.amazon.avod.util.CastUtils;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Manages submitting of samples from the PlaybackSessionProtocol to the VideoRenderer.
 */
public class RendererSampleReceiver {
    /**
     * The possible return types from {@link #submitSample(PlaybackState, StreamSeekOverException, StreamSeekOverException)}
     */
    public enum ForwardSampleReturnCode {
        /**
         * The renderer-error codes and VIDEO_SURFACE_RECREATED are returned only from the error
         * check, which runs before any sample is considered.
         */
        SUCCESS, CONTENT_BUFFERING, NO_SAMPLES_AVAILABLE, NO_SAMPLES_NEEDED, RENDERER_BUFFER_FULL, STREAM_SEEK_OVER_EXCEPTION,
        AUDIO_TRACK_IS_DEAD_ERROR, VIDEO_SURFACE_RECREATED

    }

    private final VideoRenderer mRenderer;
    private final PlaybackConfig mConfig;
    /**
     * Session protocol and state stay null until initialize(); readNextSample and the dual-request
     * threshold check dereference them.
     */
    private PlaybackSessionProtocol mSessionProtocol;
    private ContentSessionState mSessionState;
    /**
     * One holder is reused for every read; it is released after each successful submit before the
     * next read fills it.
     */
    private final SampleHolder mSampleHolder;
    private boolean mUsingDualRequestHeuristics;
    @Nonnull
    private TimeSpan mAudioTrackRecreationTime = TimeSpan.ZERO;
    @Nonnull
    private TimeSpan mVideoSurfaceRecreationTime = TimeSpan.ZERO;


    public RendererSampleReceiver(@Nonnull final VideoRenderer renderer, @Nonnull final PlaybackConfig config) {
        mSampleHolder = new SampleHolder();
        mRenderer = Preconditions.checkNotNull(renderer, "renderer");
        mConfig = Preconditions.checkNotNull(config, "config");
    }

    public void initialize(final PlaybackSessionProtocol sessionProtocol, final ContentSessionState sessionState,
                           final boolean usingDualRequestHeuristics) {
        mSessionProtocol = sessionProtocol;
        mSessionState = sessionState;
        mUsingDualRequestHeuristics = usingDualRequestHeuristics;
    }

    /**
     * If the renderer needs a sample, reads the next one and submits it to the renderer.
     *
     * @param state The state to attempt to submit a sample for
     * @param forwardVideoSeekOver
     *            A pending forward seek-over on the video stream; if set, a video sample is requested
     * @param forwardAudioSeekOver
     *            A pending forward seek-over on the audio stream; if set (and no video seek-over is), an audio sample is requested
     * @return the result of the attempt, or the reason why no sample was submitted.
     * @throws MediaException on renderer errors or errors reading the next sample
     */
    public ForwardSampleReturnCode submitSample(@Nonnull final PlaybackState state,
                                                @Nullable final StreamSeekOverException forwardVideoSeekOver,
                                                @Nullable final StreamSeekOverException forwardAudioSeekOver) throws MediaException {
        Preconditions.checkNotNull(state, "state");

        //Figure out which sample type is needed
        final SampleType nextRequiredSampleType;
        // A pending video seek-over takes precedence over an audio one; the renderer is asked for
        // a type only when neither is pending.
        if (forwardVideoSeekOver != null) {
            nextRequiredSampleType = SampleType.VIDEO_SAMPLE;
        } else if (forwardAudioSeekOver != null) {
            nextRequiredSampleType = SampleType.AUDIO_SAMPLE;
        } else {
            nextRequiredSampleType = mRenderer.getRequiredNextSampleType();
        }

        // Computed before the error check because checkRendererError takes it as input; a null
        // type counts as not full.
        final boolean rendererBufferFull = nextRequiredSampleType != null && !mRenderer.hasSpaceForMoreSamples(nextRequiredSampleType);
        // The error check runs even when no sample is needed, so a dead audio track or recreated
        // surface is handled on every call.
        try {
            //check the renderer for an error
            mRenderer.checkRendererError(rendererBufferFull);
        } catch (final MediaException me) {
            // The instanceof test is needed for the cast to read the media time; a
            // non-PlaybackException carrying the same code is rethrown.
            if (me.getErrorCode() == PlaybackError.RENDERER_AUDIOTRACK_IS_DEAD && me instanceof PlaybackException) {
                DLog.warnf(PlaybackError.RENDERER_AUDIOTRACK_IS_DEAD.name() + " detected.");
                recreateAudioTrack();
                //recording time of recreation
                mAudioTrackRecreationTime = TimeSpan.fromMicroseconds(((PlaybackException) me).getMediaTimeUs());
                return ForwardSampleReturnCode.AUDIO_TRACK_IS_DEAD_ERROR;
            } else if (me.getErrorCode() == PlaybackError.RENDERER_VIDEO_SURFACE_RECREATED && me instanceof PlaybackException) {
                DLog.warnf(PlaybackError.RENDERER_VIDEO_SURFACE_RECREATED.name() + " detected.");
                recreateVideoTrack();
                //recording time of recreation
                mVideoSurfaceRecreationTime = TimeSpan.fromMicroseconds(((PlaybackException) me).getMediaTimeUs());
                return ForwardSampleReturnCode.VIDEO_SURFACE_RECREATED;
            }
            throw me;
        }

        if (nextRequiredSampleType == null) {
            return ForwardSampleReturnCode.NO_SAMPLES_NEEDED;
        }

        if (rendererBufferFull) {
            return ForwardSampleReturnCode.RENDERER_BUFFER_FULL;
        }

        // With dual request heuristics, samples are only fetched from the session while the renderer is within the
        // native buffer threshold of the play position.
        if (mUsingDualRequestHeuristics && state != PlaybackState.Seeking && state != PlaybackState.Buffering) {
            final long playTime = mSessionState.getPlayPositionInNanos();
            final long lastSubmittedSampleInNanos = mRenderer.getLastTimeStampPassedToRendererInNanos(nextRequiredSampleType);

            // The renderer is already further ahead of the play position than the threshold, so don't request samples
            if (mConfig.getLiveNativeBufferThreshold().getTotalNanoSeconds() < lastSubmittedSampleInNanos - playTime) {
                return ForwardSampleReturnCode.NO_SAMPLES_NEEDED;
            }
        }
        return readNextSample(nextRequiredSampleType);
    }

    /**
     * Both recreate helpers pause first; a PlaybackException from either escapes the catch block,
     * so no recreation time is recorded and no return code is given.
     */
    private void recreateAudioTrack() throws PlaybackException {
        mRenderer.pause();
        mRenderer.recreateAudioTrack();
    }

    private void recreateVideoTrack() throws PlaybackException {
        mRenderer.pause();
        mRenderer.recreateVideoTrack();
    }

    @Nonnull
    public TimeSpan getAudioTrackRecreationTime() {
        return mAudioTrackRecreationTime;
    }

    @Nonnull
    public TimeSpan getVideoSurfaceRecreationTime() {
        return mVideoSurfaceRecreationTime;
    }

    /**
     * @param sampleType
     *            The sample type to pull
     * @return the result code saying if a sample was fetched successfully or under what circumstances one couldn't be fetched
     * @throws MediaException on any error that should stop playback
     */
    private ForwardSampleReturnCode readNextSample(@Nonnull final SampleType sampleType) throws MediaException {
        final SampleReadResult result;
        try {
            result = mSessionProtocol.getNextSample(sampleType, mSampleHolder);
        } catch (final StreamSeekOverException e) {
            throw e; // Pass up the error
        } catch (final MediaException me) {
            DLog.exceptionf(me, "content exception: ");
            if (me instanceof ContentException) {
                final ContentException ce = (ContentException)me;
                switch (ce.getErrorCode()) {
                    // PeriodView error; rethrown rather than treated as buffering.
                    case VIDEOSTREAM_BOUNDARY_NOT_IN_RANGE:
                        DLog.exceptionf(me, "Re-throwing PeriodView crash: ");
                        throw me;
                    // When restart is disabled or the stream is not live, these cases fall through
                    // to default and end as CONTENT_BUFFERING.
                    case UNKNOWN_ERROR:
                    case SAMPLE_TOO_LARGE:
                        // Restart on corrupt fragment is enabled only for live streams
                        if (mConfig.shouldRestartOnCorruptFragment() && mSessionState.getVideoSpecification().isLiveStream()) {
                            DLog.exceptionf(me, "Convert content exception to playback exception: ");
                            throw new PlaybackException(PlaybackError.CORRUPT_FRAGMENT_ERROR, me.getMessage());
                        }
                    default:
                        // do nothing
                }
            }
            // Other content errors are reported as buffering
            return ForwardSampleReturnCode.CONTENT_BUFFERING;
        }

        // No sample was filled on these results, so nothing is submitted or released.
        if (result == SampleReadResult.NO_MORE_DATA) {
            return ForwardSampleReturnCode.NO_SAMPLES_AVAILABLE;
        } else if (result == SampleReadResult.WAITING_FOR_IO) {
            return ForwardSampleReturnCode.CONTENT_BUFFERING;
        }

        try {
            mRenderer.submitSample(mSampleHolder);
        } catch (final PlaybackException pe) {
            // Codes that are not a PlaybackError become INTERNAL_FATAL_ERROR; the message gains
            // the fragment URL and the original media time is kept.
            final PlaybackError errorCode = CastUtils.castTo(pe.getErrorCode(), PlaybackError.class);
            throw new PlaybackException(
                    (errorCode == null) ? PlaybackError.INTERNAL_FATAL_ERROR : errorCode,
                            String.format("%s: FragmentUrl: %s", pe.getMessage(), mSampleHolder.getFragmentUrl()), pe, pe.getMediaTimeUs());
        }

        // The fragment is released only once its last sample has been submitted.
        if (mSampleHolder.getIsLastinFragment()) {
            mSessionProtocol.releaseFragment(mSampleHolder.getType(), mSampleHolder);
        }
        mSampleHolder.releaseSample();

        return ForwardSampleReturnCode.SUCCESS;
    }
}
