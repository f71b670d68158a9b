/*
 * Forwards each VideoPlayer call it implements to the player returned by getDelegate, adding no
 * behaviour of its own. The delegate is fetched again on every call rather than stored. A subclass
 * may therefore return a different player over time, and each call lands on whichever player is
 * current at that moment. Return values, including nulls, pass straight through, and so do thrown
 * exceptions such as MediaException from prepareAsync. Listener registration is forwarded too, so
 * listeners are held by the delegate, not by this object.
 */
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
 * An abstract class that delegates all VideoPlayer calls to the VideoPlayer returned by getDelegate().
 */
public abstract class VideoPlayerProxy implements VideoPlayer {

    /**
     * The delegate that will actually perform the operations, called by this VideoPlayerProxy
     */
    protected abstract VideoPlayer getDelegate();

    /**
     * Preparation happens entirely in the delegate; a MediaException it throws propagates to the
     * caller unchanged.
     */
    @Override
    public void prepareAsync(final VideoSpecification videoSpecification,
                             final File videoFile) throws MediaException {
        getDelegate().prepareAsync(videoSpecification, videoFile);
    }

    /**
     * Unlike VideoPlayerBase.terminate, this is not final and fires no onTerminated of its own;
     * any such notification must come from the delegate.
     */
    @Override
    public void terminate(final boolean playbackComplete, @Nullable final MediaException mediaException) {
        getDelegate().terminate(playbackComplete, mediaException);
    }

    @Override
    public void setRenderingSettings(@Nonnull final VideoRenderingSettings videoRenderingSettings) {
        getDelegate().setRenderingSettings(videoRenderingSettings);
    }

    @Override
    public void notifyUserLaunchedPlayback() {
        getDelegate().notifyUserLaunchedPlayback();
    }

    @Override
    public void start() {
        getDelegate().start();
    }

    @Override
    public void pause() {
        getDelegate().pause();
    }

    /**
     * No range check happens here; positionInMs reaches the delegate unchanged, as do the UTC
     * times in the two seek methods below.
     */
    @Override
    public void seekTo(final long positionInMs) {
        getDelegate().seekTo(positionInMs);
    }

    @Override
    public void seekToUTC(final long time) {
        getDelegate().seekToUTC(time);
    }

    @Override
    public void seekToUTCEncodeTime(final long time) {
        getDelegate().seekToUTCEncodeTime(time);
    }

    /**
     * Each getter queries the delegate at call time and caches nothing, so two consecutive calls
     * can read from different players if getDelegate's result changes between them.
     */
    @Override
    public long getCurrentPosition() {
        return getDelegate().getCurrentPosition();
    }

    @Override
    public long getCurrentPositionUTC() {
        return getDelegate().getCurrentPositionUTC();
    }

    @Override
    public long getCurrentEncodeTimeUTCMillis() {
        return getDelegate().getCurrentEncodeTimeUTCMillis();
    }

    @Override
    public long getBufferPosition() {
        return getDelegate().getBufferPosition();
    }

    @Override
    public int getBufferPercentage() {
        return getDelegate().getBufferPercentage();
    }

    @Override
    public long getDuration() {
        return getDelegate().getDuration();
    }

    @Override
    @Nonnull
    public PlayerStatistics getPlayerStatistics() {
        return getDelegate().getPlayerStatistics();
    }

    /**
     * Return the PlaybackExperienceController for the player.
     *
     * @return the delegate's experience controller.
     */
    @Override
    public PlaybackExperienceController getPlaybackExperienceController() {
        return getDelegate().getPlaybackExperienceController();
    }

    /**
     * The listener is stored on the delegate current at this moment. If getDelegate later returns
     * another player, the listener stays with the earlier one, and a matching removeListener call
     * goes to the new one.
     */
    @Override
    public void addListener(final AudioTrackChangeListener listener) {
        getDelegate().addListener(listener);
    }

    @Override
    public void addListener(final PlaybackContentEventListener listener) {
        getDelegate().addListener(listener);
    }

    @Override
    public void addListener(final PlaybackEventListener listener) {
        getDelegate().addListener(listener);
    }

    @Override
    public void addListener(final PlaybackSessionBufferEventListener listener) {
        getDelegate().addListener(listener);
    }

    @Override
    public void addListener(final PlaybackQualityChangedEventListener listener) {
        getDelegate().addListener(listener);
    }

    @Override
    public void addListener(final PlaybackStateEventListener listener) {
        getDelegate().addListener(listener);
    }

    @Override
    public void addListener(final PlaybackPerformanceEventListener listener) {
        getDelegate().addListener(listener);
    }

    @Override
    public void addListener(@Nonnull final PlaybackAdStateChangeListener listener) {
        getDelegate().addListener(listener);
    }

    @Override
    public void addListener(final LiveTimeWindowEventListener listener) {
        getDelegate().addListener(listener);
    }

    @Override
    public void addListener(final PlaybackTimeDataEventListener listener) {
        getDelegate().addListener(listener);
    }

    @Override
    public void addListener(final LiveEventStateListener listener) {
        getDelegate().addListener(listener);
    }

    /**
     * Removal reaches whichever player getDelegate returns now; the listener is removed only if
     * that is the same player it was added to.
     */
    @Override
    public void removeListener(final AudioTrackChangeListener listener) {
        getDelegate().removeListener(listener);
    }

    @Override
    public void removeListener(final PlaybackContentEventListener listener) {
        getDelegate().removeListener(listener);
    }

    @Override
    public void removeListener(final PlaybackEventListener listener) {
        getDelegate().removeListener(listener);
    }

    @Override
    public void removeListener(final PlaybackSessionBufferEventListener listener) {
        getDelegate().removeListener(listener);
    }

    @Override
    public void removeListener(final PlaybackQualityChangedEventListener listener) {
        getDelegate().removeListener(listener);
    }

    @Override
    public void removeListener(final PlaybackStateEventListener listener) {
        getDelegate().removeListener(listener);
    }

    @Override
    public void removeListener(final PlaybackPerformanceEventListener listener) {
        getDelegate().removeListener(listener);
    }

    @Override
    public void removeListener(@Nonnull final PlaybackAdStateChangeListener listener) {
        getDelegate().removeListener(listener);
    }

    @Override
    public void removeListener(final LiveTimeWindowEventListener listener) {
        getDelegate().removeListener(listener);
    }

    @Override
    public void removeListener(final PlaybackTimeDataEventListener listener) {
        getDelegate().removeListener(listener);
    }

    @Override
    public void removeListener(final LiveEventStateListener listener) {
        getDelegate().removeListener(listener);
    }

    /**
     * Clears only the current delegate's listeners; players that getDelegate returned earlier keep
     * theirs.
     */
    @Override
    public void clearAllListeners() {
        getDelegate().clearAllListeners();
    }

    @Override
    @Nullable
    public ContentSession getContentSession() {
        // May be null, passed through from the delegate; a delegate extending VideoPlayerBase that
        // does not override this method returns null.
        return getDelegate().getContentSession();
    }

    @Override
    @Nonnull
    public RendererCapabilities getRendererCapabilities() {
        return getDelegate().getRendererCapabilities();
    }
}
