/*
 * Wraps one Android MediaPlayer and mirrors its life in a state tracker: the player's own
 * callbacks move the state for preparation, completion, errors, seek completion and buffering,
 * while the control methods move it for start, pause, seek and stop. The state a seek or buffering
 * stall should land in is kept in mResumeState, which seekTo, start, pause and the buffering-start
 * callback write and the seek-complete callback reads. Each control method checks the current
 * state first and does nothing, or only records the resume state, when the call does not fit it.
 * After stop the player is released and cannot be used.
 */
package com.amazon.avod.media.playback.android;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.media.framework.error.GenericMediaException;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.media.playback.QOSCommunicationService;
import com.amazon.avod.media.playback.internal.GenericVideoPlayerState;
import com.amazon.avod.media.playback.internal.GenericVideoPlayerStateTracker;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Android's {@link MediaPlayer} with its state tracked as a {@link GenericVideoPlayerState}:
 * preparing, prepared, playing, paused, buffering (also while paused), seeking, completed,
 * terminated and errored. Each change goes to the state change listener.
 */
class StatefulAndroidMediaPlayer {
    private final Context mContext;
    private final QOSCommunicationService mQOSCommunicationService;
    private final MediaPlayer mMediaPlayer;
    private final GenericVideoPlayerStateTracker mStateTracker = new GenericVideoPlayerStateTracker();
    private MediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener;
    /**
     * Written by the player's buffering callback and read by callers on other threads, hence
     * volatile; 0 until the first update.
     */
    private volatile int mBufferPercentage;
    /**
     * Set by prepareAsync and read by getPlaybackStatus; null until then.
     */
    private Uri mUri;
    /**
     * The state a seek or a buffering stall returns to when it ends.
     */
    private GenericVideoPlayerState mResumeState = GenericVideoPlayerState.PAUSED;

    StatefulAndroidMediaPlayer(@Nonnull final Context context, @Nonnull final QOSCommunicationService qosCommunicationService) {
        this(context, qosCommunicationService, new MediaPlayer());
    }

    StatefulAndroidMediaPlayer(@Nonnull final Context context, @Nonnull final QOSCommunicationService qosCommunicationService,
            @Nonnull final MediaPlayer mediaPlayer) {
        mContext = Preconditions.checkNotNull(context, "context");
        mQOSCommunicationService = Preconditions.checkNotNull(qosCommunicationService, "qosCommunicationService");
        mMediaPlayer = Preconditions.checkNotNull(mediaPlayer, "mediaPlayer");
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mp) {
                mStateTracker.setState(GenericVideoPlayerState.PREPARED);
            }
        });
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(final MediaPlayer mp) {
                // Completion never overwrites ERRORED, so a failed player keeps reporting its
                // error.
                if (getState() != GenericVideoPlayerState.ERRORED) {
                    mStateTracker.setState(GenericVideoPlayerState.COMPLETED);
                }
            }
        });
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(final MediaPlayer mp, final int what, final int extra) {
                DLog.errorf("MediaPlayer error what=%d extra=%d", what, extra);
                mStateTracker.setState(GenericVideoPlayerState.ERRORED);
                // Returning true tells MediaPlayer the error was handled, so it does not call the
                // completion listener for it.
                return true;
            }
        });
        mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(final MediaPlayer mp) {
                // Only a seek begun by seekTo ends here; the state returns to mResumeState, e.g.
                // PLAYING if the seek began while playing or start was called during it.
                if (getState() == GenericVideoPlayerState.SEEKING) {
                    mStateTracker.setState(mResumeState);
                }
            }
        });
        mMediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(final MediaPlayer mp, final int what, final int extra) {
                final GenericVideoPlayerState state = getState();
                // A stall only counts while playing; a buffering start in any other state leaves
                // the state as it is.
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START && state == GenericVideoPlayerState.PLAYING) {
                    mResumeState = GenericVideoPlayerState.PLAYING;
                    mStateTracker.setState(GenericVideoPlayerState.BUFFERING);
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    if (state == GenericVideoPlayerState.BUFFERING) {
                        mStateTracker.setState(GenericVideoPlayerState.PLAYING);
                    } else if (state == GenericVideoPlayerState.PAUSED_DURING_BUFFERING) {
                        mStateTracker.setState(GenericVideoPlayerState.PAUSED);
                    }
                }
                return false;
            }
        });
        mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(final MediaPlayer mp, final int percent) {
                mBufferPercentage = percent;
                // The listener field is read once so the null check and the call use the same
                // listener.
                final MediaPlayer.OnBufferingUpdateListener listener = mBufferingUpdateListener;
                if (listener != null) {
                    listener.onBufferingUpdate(mp, percent);
                }
            }
        });
    }

    void setStateChangeListener(@Nullable final GenericVideoPlayerStateTracker.StateChangeListener listener) {
        mStateTracker.setStateChangeListener(listener);
    }

    void setOnBufferingUpdateListener(@Nullable final MediaPlayer.OnBufferingUpdateListener listener) {
        mBufferingUpdateListener = listener;
    }

    void setOnVideoSizeChangedListener(@Nullable final MediaPlayer.OnVideoSizeChangedListener listener) {
        mMediaPlayer.setOnVideoSizeChangedListener(listener);
    }

    @Nonnull
    GenericVideoPlayerState getState() {
        return mStateTracker.getState();
    }

    /**
     * Starts preparing the media at the URI; the state becomes PREPARED when the player is ready.
     */
    void prepareAsync(@Nonnull final Uri uri) throws MediaException {
        Preconditions.checkNotNull(uri, "uri");
        // Kept even if setting the source fails, so getPlaybackStatus reflects the last URI tried.
        mUri = uri;
        try {
            mMediaPlayer.setDataSource(mContext, uri);
        } catch (final IOException | IllegalStateException e) {
            // Either failure of setDataSource leaves the tracker ERRORED before the caller sees
            // the exception.
            mStateTracker.setState(GenericVideoPlayerState.ERRORED);
            throw new GenericMediaException(e, StandardErrorCode.ANDROID_MEDIAPLAYER_ERROR);
        }
        // The state moves to PREPARING before preparation is asked for, so the prepared callback
        // lands on top of it.
        mStateTracker.setState(GenericVideoPlayerState.PREPARING);
        mMediaPlayer.prepareAsync();
    }

    void start() {
        final GenericVideoPlayerState state = getState();
        // Resuming out of a paused stall restarts the player but stays BUFFERING, with PLAYING as
        // the resume state, so the buffering-end event moves it to PLAYING.
        if (state == GenericVideoPlayerState.PAUSED_DURING_BUFFERING) {
            mMediaPlayer.start();
            mResumeState = GenericVideoPlayerState.PLAYING;
            mStateTracker.setState(GenericVideoPlayerState.BUFFERING);
        } else if (state.isPlayback() && state != GenericVideoPlayerState.SEEKING) {
            mMediaPlayer.start();
            mStateTracker.setState(GenericVideoPlayerState.PLAYING);
        } else if (state == GenericVideoPlayerState.SEEKING) {
            mMediaPlayer.start();
            mResumeState = GenericVideoPlayerState.PLAYING;
        }
    }

    /**
     * Mirrors start: PLAYING becomes PAUSED, BUFFERING becomes PAUSED_DURING_BUFFERING so
     * buffering end lands on PAUSED, and SEEKING only retargets the seek to end paused; other
     * states are left alone.
     */
    void pause() {
        final GenericVideoPlayerState state = getState();
        if (state == GenericVideoPlayerState.PLAYING) {
            mMediaPlayer.pause();
            mStateTracker.setState(GenericVideoPlayerState.PAUSED);
        } else if (state == GenericVideoPlayerState.BUFFERING) {
            mMediaPlayer.pause();
            mStateTracker.setState(GenericVideoPlayerState.PAUSED_DURING_BUFFERING);
        } else if (state == GenericVideoPlayerState.SEEKING) {
            mMediaPlayer.pause();
            mResumeState = GenericVideoPlayerState.PAUSED;
        }
    }

    void seekTo(final int positionMillis) {
        final GenericVideoPlayerState state = getState();
        if (!state.isPlayback()) {
            DLog.warnf("Cannot seek in state %s", state);
            return;
        }
        // A second seek before the first completes keeps the first one's resume state; deriving it
        // from SEEKING would give PAUSED and lose a running playback. Example: PLAYING,
        // seekTo(5000), seekTo(9000) still resumes PLAYING, while PAUSED_DURING_BUFFERING resumes
        // PAUSED.
        if (state != GenericVideoPlayerState.SEEKING) {
            mResumeState = state == GenericVideoPlayerState.PLAYING || state == GenericVideoPlayerState.BUFFERING
                    ? GenericVideoPlayerState.PLAYING : GenericVideoPlayerState.PAUSED;
        }
        mStateTracker.setState(GenericVideoPlayerState.SEEKING);
        mMediaPlayer.seekTo(positionMillis);
    }

    /**
     * Stops playback and releases the player; it cannot be used afterwards.
     */
    void stop() {
        final GenericVideoPlayerState state = getState();
        // A second stop does nothing, since the player is already released.
        if (state == GenericVideoPlayerState.TERMINATED) {
            return;
        }
        // MediaPlayer.stop is called only in playback states, while release runs in every state
        // except TERMINATED.
        if (state.isPlayback()) {
            mMediaPlayer.stop();
        }
        mMediaPlayer.release();
        mStateTracker.setState(GenericVideoPlayerState.TERMINATED);
    }

    void setVolume(final float leftVolume, final float rightVolume) {
        mMediaPlayer.setVolume(leftVolume, rightVolume);
    }

    void setDisplay(@Nullable final SurfaceHolder holder) {
        mMediaPlayer.setDisplay(holder);
    }

    void setSurface(@Nullable final Surface surface) {
        mMediaPlayer.setSurface(surface);
    }

    int getVideoWidth() {
        return mMediaPlayer.getVideoWidth();
    }

    int getVideoHeight() {
        return mMediaPlayer.getVideoHeight();
    }

    long getCurrentPosition() {
        // Outside playback states these report 0 rather than asking the player.
        return getState().isPlayback() ? mMediaPlayer.getCurrentPosition() : 0;
    }

    long getDuration() {
        return getState().isPlayback() ? mMediaPlayer.getDuration() : 0;
    }

    int getBufferPercentage() {
        return mBufferPercentage;
    }

    /**
     * @return how far into the media is buffered, in milliseconds
     */
    long getBufferPosition() {
        // The multiplication happens first in long arithmetic, so a 120000 ms duration at 25
        // percent gives 30000 ms; the result is 0 outside playback states, since getDuration is 0
        // there.
        return getDuration() * mBufferPercentage / 100;
    }

    /**
     * @return where the media comes from: a file on this device, or streamed
     */
    @Nonnull
    PlaybackDataSource getPlaybackStatus() {
        // A missing URI or scheme, file and content count as downloaded, compared without case;
        // any other scheme, such as http or https, is streaming.
        final String scheme = mUri == null ? null : mUri.getScheme();
        return scheme == null || "file".equalsIgnoreCase(scheme) || "content".equalsIgnoreCase(scheme)
                ? PlaybackDataSource.DOWNLOADED : PlaybackDataSource.STREAMING;
    }
}
