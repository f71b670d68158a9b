package com.amazon.avod.media.playback;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.support.PlayerStatistics;
import com.amazon.avod.media.playback.support.RendererCapabilities;
import com.amazon.avod.playback.AudioTrackChangeListener;
import com.amazon.avod.playback.LiveEventStateListener;
import com.amazon.avod.playback.LiveTimeWindowEventListener;
import com.amazon.avod.playback.PlaybackAdStateChangeListener;
import com.amazon.avod.playback.PlaybackContentEventListener;
import com.amazon.avod.playback.PlaybackEventListener;
import com.amazon.avod.playback.PlaybackExperienceController;
import com.amazon.avod.playback.PlaybackPerformanceEventListener;
import com.amazon.avod.playback.PlaybackQualityChangedEventListener;
import com.amazon.avod.playback.PlaybackSessionBufferEventListener;
import com.amazon.avod.playback.PlaybackStateEventListener;
import com.amazon.avod.playback.PlaybackTimeDataEventListener;

import java.io.File;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The interface for the thing that actually renders a piece of Media onto a surface
 */
public interface VideoPlayer {

    /**
     * Prepares the VideoPlayer to begin playback (possibly asynchronously). This method
     * transitions the player to the Prepared state (if prepared correctly).
     */
    void prepareAsync(VideoSpecification videoSpecification, File storagePath) throws MediaException;

    /**
     * Starts a prepared player.
     */
    void start();

    /**
     * Pauses a started (or prepared) player.
     */
    void pause();

    /**
     * Stop and cleanup the VideoPlayer
     * @param isUserCancelled If the media player was stopped because a user cancelled it
     * @param sheildTheseExceptions These exception will NOT be thrown when reporting the
     *          media exception to the presentation and downstream.
     */
    void terminate(final boolean isUserCancelled, @Nullable final MediaException sheildTheseExceptions);

    /**
     * Disconnect all concrete listeners
     */
    void clearAllListeners();

    /**
     * Notifies video player that user applied user-generated action to launch it.
     * Has to be called after prepareAsync() is completed.
     */
    void notifyUserLaunchedPlayback();

    /**
     * {@code PlaybackExperienceController} controls the experience of playback. This method
     * return the instance of such controller associated with given video player.
     * @return the player's {@link PlaybackExperienceController}
     */
    PlaybackExperienceController getPlaybackExperienceController();

    /**
     * @return The content session associated with the video this player is playing back.
     */
    ContentSession getContentSession();

    /**
     * {@code PlayerStatistics} contains metrics related to playback. Any metric specific to one type of player
     * should not be in here.
     * @return {@code PlayerStatistics} metric object
     */
    @Nonnull
    PlayerStatistics getPlayerStatistics();

    /**
     * @return Capabilities that indicate support for various media formats, containers and DRM, as implemented by the renderer.
     */
    @Nonnull
    default RendererCapabilities getRendererCapabilities() {
        // Implementations that don't override this report no renderer capabilities.
        return RendererCapabilities.NONE;
    }

    /**
     * Applies the given rendering settings. Valid operations depend on the implementation.
     */
    void setRenderingSettings(@Nonnull final VideoRenderingSettings settings);

    void addListener(@Nonnull final LiveEventStateListener listener);
    void removeListener(@Nonnull final LiveEventStateListener listener);
    void addListener(@Nonnull final PlaybackAdStateChangeListener listener);
    void removeListener(@Nonnull final PlaybackAdStateChangeListener listener);

    /**
     * Each listener type has its own add/remove overload, chosen by the argument's static type. A
     * listener implementing several of these interfaces needs a cast, or the call is ambiguous.
     */
    void addListener(final PlaybackStateEventListener listener);
    void removeListener(final PlaybackStateEventListener listener);

    void addListener(final LiveTimeWindowEventListener listener);
    void removeListener(final LiveTimeWindowEventListener listener);

    /**
     * Remove with the overload of the same type used to add, since each overload takes a different
     * listener type.
     */
    void addListener(final PlaybackSessionBufferEventListener listener);
    void removeListener(final PlaybackSessionBufferEventListener listener);

    void addListener(final PlaybackContentEventListener listener);
    void removeListener(final PlaybackContentEventListener listener);

    void addListener(final PlaybackTimeDataEventListener listener);
    void removeListener(final PlaybackTimeDataEventListener listener);

    /**
     * The remove parameter name differs from its add counterpart, but both take a
     * PlaybackPerformanceEventListener.
     */
    void addListener(final PlaybackPerformanceEventListener listener);
    void removeListener(final PlaybackPerformanceEventListener listened);

    void addListener(final PlaybackQualityChangedEventListener listener);
    void removeListener(final PlaybackQualityChangedEventListener listener);

    /**
     * The presentation registers its event proxy on the player through addListener before calling
     * prepareAsync.
     */
    void addListener(final PlaybackEventListener listener);
    void removeListener(final PlaybackEventListener listener);

    void addListener(final AudioTrackChangeListener listener);
    void removeListener(final AudioTrackChangeListener listener);

    /**
     * Sets playback position to the given offset in milliseconds.
     */
    void seekTo(long positionInMs);

    /**
     * Sets playback position to the given UTC Encode timestamp.
     */
    void seekToUTCEncodeTime(long position);

    /**
     * Gets current playback position in UTC.
     */
    long getCurrentPositionUTC();

    /**
     * Seek to the given UTC time in milliseconds.
     */
    void seekToUTC(long utcTime);

    /**
     * Gets duration of current asset.
     */
    long getDuration();

    /**
     * Returns time at which current position of the playback was produced in UTC.
     */
    long getCurrentEncodeTimeUTCMillis();

    /**
     * Get current playback position in milliseconds.
     */
    long getCurrentPosition();

    /**
     * Gets the position buffered thus far in milliseconds.
     */
    long getBufferPosition();

    /**
     * Get the current buffer percentage (only applicable for network media sources)
     */
    @Deprecated
    int getBufferPercentage();
}
