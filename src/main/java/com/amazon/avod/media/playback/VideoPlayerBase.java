/*
 * Supplies the listener and event-notification plumbing a concrete video player shares, leaving
 * playback control to subclasses. The PlaybackListenerProxy given at construction is the one piece
 * of shared state. Each addListener, removeListener and clearAllListeners overload hands its
 * argument to that proxy. The protected notify methods write a log line and then fire the matching
 * callback on it. Termination runs in a fixed order: terminate calls the subclass's
 * terminatePlayback first, and only afterwards fires onTerminated.
 */
package com.amazon.avod.media.playback;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.internal.PlaybackListenerProxy;
import com.amazon.avod.playback.AudioTrackChangeListener;
import com.amazon.avod.playback.LiveEventStateListener;
import com.amazon.avod.playback.LiveTimeWindowEventListener;
import com.amazon.avod.playback.PlaybackAdStateChangeListener;
import com.amazon.avod.playback.PlaybackContentEventListener;
import com.amazon.avod.playback.PlaybackEventListener;
import com.amazon.avod.playback.PlaybackPerformanceEventListener;
import com.amazon.avod.playback.PlaybackQualityChangedEventListener;
import com.amazon.avod.playback.PlaybackSessionBufferEventListener;
import com.amazon.avod.playback.PlaybackStateEventListener;
import com.amazon.avod.playback.PlaybackTimeDataEventListener;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * VideoPlayerBase contains boilerplate non-control code, forwarding listener handling to a
 * PlaybackListenerProxy.
 */
public abstract class VideoPlayerBase implements VideoPlayer {

    /**
     * Set once in the constructor and never reassigned. Every use goes through getEventProxy, so a
     * subclass override of that method redirects all registration and notification here.
     */
    private final PlaybackListenerProxy mEventListenerProxy;

    protected VideoPlayerBase(final PlaybackListenerProxy proxy) {
        // Throws NullPointerException on a null proxy, so the forwarding methods below never need
        // their own null check.
        mEventListenerProxy = Preconditions.checkNotNull(proxy);
    }

    /**
     * Java chooses among these overloads by the static type of the argument. A listener object
     * implementing several listener interfaces is therefore registered only under the interface
     * its reference was typed as at the call site.
     */
    @Override
    public void addListener(final AudioTrackChangeListener listener) {
        getEventProxy().addListener(listener);
    }

    @Override
    public void addListener(final PlaybackEventListener listener) {
        this.getEventProxy().addListener(listener);
    }

    @Override
    public void addListener(final PlaybackContentEventListener listener) {
        this.getEventProxy().addListener(listener);
    }

    @Override
    public void addListener(final PlaybackQualityChangedEventListener listener) {
        this.getEventProxy().addListener(listener);
    }

    @Override
    public void addListener(final PlaybackSessionBufferEventListener listener) {
        this.getEventProxy().addListener(listener);
    }

    @Override
    public void addListener(final PlaybackStateEventListener listener) {
        this.getEventProxy().addListener(listener);
    }

    @Override
    public void addListener(final PlaybackPerformanceEventListener listener) {
        this.getEventProxy().addListener(listener);
    }

    @Override
    public void addListener(@Nonnull final PlaybackAdStateChangeListener listener) {
        this.getEventProxy().addListener(listener);
    }

    @Override
    public void addListener(final LiveTimeWindowEventListener listener) {
        this.getEventProxy().addListener(listener);
    }

    @Override
    public void addListener(final PlaybackTimeDataEventListener listener) {
        this.getEventProxy().addListener(listener);
    }

    @Override
    public void addListener(final LiveEventStateListener listener) {
        this.getEventProxy().addListener(listener);
    }

    @Override
    public void removeListener(final AudioTrackChangeListener listener) {
        getEventProxy().removeListener(listener);
    }

    @Override
    public void removeListener(final PlaybackEventListener listener) {
        this.getEventProxy().removeListener(listener);
    }

    @Override
    public void removeListener(final PlaybackContentEventListener listener) {
        this.getEventProxy().removeListener(listener);
    }

    @Override
    public void removeListener(final PlaybackQualityChangedEventListener listener) {
        this.getEventProxy().removeListener(listener);
    }

    @Override
    public void removeListener(final PlaybackSessionBufferEventListener listener) {
        this.getEventProxy().removeListener(listener);
    }

    @Override
    public void removeListener(final PlaybackStateEventListener listener) {
        this.getEventProxy().removeListener(listener);
    }

    @Override
    public void removeListener(final PlaybackPerformanceEventListener listener) {
        this.getEventProxy().removeListener(listener);
    }

    @Override
    public void removeListener(@Nonnull final PlaybackAdStateChangeListener listener) {
        this.getEventProxy().removeListener(listener);
    }

    @Override
    public void removeListener(final LiveTimeWindowEventListener listener) {
        this.getEventProxy().removeListener(listener);
    }

    @Override
    public void removeListener(final PlaybackTimeDataEventListener listener) {
        this.getEventProxy().removeListener(listener);
    }

    @Override
    public void removeListener(final LiveEventStateListener listener) {
        this.getEventProxy().removeListener(listener);
    }

    /**
     * Final, so a subclass cannot drop the terminated notification and can change teardown only
     * through terminatePlayback. If terminatePlayback throws, notifyTerminated is not reached and
     * listeners get no onTerminated.
     */
    @Override
    public final void terminate(final boolean playbackComplete, @Nullable final MediaException mediaException) {
        this.terminatePlayback(playbackComplete, mediaException);
        this.notifyTerminated();
    }

    /**
     * Empty default; a subclass that must react to a user-initiated launch overrides it.
     */
    @Override
    public void notifyUserLaunchedPlayback() { } // Override in subclasses, optionally

    @Override
    @Nullable
    public ContentSession getContentSession() {
        // Players built on this base report no content session unless a subclass overrides this,
        // so callers must handle the null that @Nullable allows.
        return null;
    }

    @Override
    public void clearAllListeners() {
        this.getEventProxy().clearAllListeners();
    }

    /**
     * Called only from terminate, before listeners hear of termination; playbackComplete and
     * mediaException arrive exactly as the caller passed them.
     */
    protected abstract void terminatePlayback(boolean playbackComplete, @Nullable MediaException mediaException);

    /**
     * The notify helpers are for subclasses to call as playback progresses; each logs before
     * dispatching, so log order matches dispatch order.
     */
    protected void notifyCompleted() {
        DLog.logf("Notifying completion.");
        getEventProxy().onCompletion();
    }

    protected void notifyError(final MediaErrorCode errorCode) {
        DLog.logf("Notifying error %s.", errorCode);
        getEventProxy().onError(errorCode);
    }

    protected void notifyPrepared(final PlaybackDataSource contentDataSource) {
        DLog.logf("Notifying prepared.");
        getEventProxy().onPrepared(contentDataSource);
    }

    protected void notifyStarted(final PlaybackDataSource contentDataSource) {
        DLog.logf("Notifying started.");
        getEventProxy().onStarted(contentDataSource);
    }

    /**
     * Private, so onTerminated fires only from terminate and only after terminatePlayback has
     * returned normally.
     */
    private void notifyTerminated() {
        DLog.logf("Notifying terminated.");
        getEventProxy().onTerminated();
    }

    /**
     * Protected and not final: an override changes the proxy every method above uses, while
     * mEventListenerProxy keeps the one passed to the constructor.
     */
    protected PlaybackListenerProxy getEventProxy() {
        return mEventListenerProxy;
    }

}
