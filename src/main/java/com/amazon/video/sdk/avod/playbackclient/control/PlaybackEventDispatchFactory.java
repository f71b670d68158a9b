/*
 * Builds the chain that carries events from a VideoPlayer to the playback controller. For five
 * listener kinds it makes a set-based proxy, wraps each one in a UI proxy from a shared
 * HandlerBasedListenerProxyFactory, and registers the wrapper on the player. Progress and scrub
 * listeners skip both the wrapping and the player, and go to the PlaybackControllerContext
 * instead. The returned PlaybackEventDispatch holds the inner set proxies, and events from the
 * wrappers are held until the first initialize call.
 */
package com.amazon.video.sdk.avod.playbackclient.control;

import com.amazon.avod.events.proxy.EventListenerProxy;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.playback.AudioTrackChangeListener;
import com.amazon.avod.playback.PlaybackAdStateChangeListener;
import com.amazon.avod.playback.PlaybackQualityChangedEventListener;
import com.amazon.avod.playback.PlaybackSessionBufferEventListener;
import com.amazon.avod.playback.PlaybackStateEventListener;
import com.amazon.video.sdk.avod.playbackclient.control.states.PlaybackControllerContext;
import com.amazon.video.sdk.avod.playbackclient.listeners.AudioTrackChangeListenerProxy;
import com.amazon.video.sdk.avod.playbackclient.listeners.PlaybackAdStateChangeListenerProxy;
import com.amazon.video.sdk.avod.playbackclient.listeners.PlaybackQualityChangedEventListenerProxy;
import com.amazon.video.sdk.avod.playbackclient.listeners.PlaybackSessionBufferEventListenerProxy;
import com.amazon.video.sdk.avod.playbackclient.listeners.PlaybackStateEventListenerProxy;
import com.amazon.video.sdk.avod.playbackclient.utils.HandlerBasedListenerProxyFactory;
import com.google.common.base.Preconditions;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;

/**
 * Defines a factory for creating instances of {@link PlaybackEventDispatch} and attaching it to a
 * {@link VideoPlayer} instance.
 *
 * It combines objects as follows:
 * VideoPlayer --> Dispatch --> "main thread listener chain"
 *
 * In practice, this would be used as follows:
 * {@code
 *     VideoPlayer ---addListener--> Dispatch --reports to-> Controller ---> Clients.
 * }
 */
public class PlaybackEventDispatchFactory {

    /**
     * One factory per instance, shared by every createAndAttachDispatch call on it.
     */
    private final HandlerBasedListenerProxyFactory mProxyFactory;

    public PlaybackEventDispatchFactory() {
        mProxyFactory = new HandlerBasedListenerProxyFactory();
    }

    /**
     * Creates and attaches PlaybackController listeners to videoPlayer.
     */
    @Nonnull
    public PlaybackEventDispatch createAndAttachDispatch(
            @Nonnull final VideoPlayer videoPlayer,
            @Nonnull final PlaybackControllerContext context
    ) {
        // Fails fast with a NullPointerException naming the argument, before anything is
        // registered on the player or context.
        Preconditions.checkNotNull(videoPlayer, "videoPlayer");
        Preconditions.checkNotNull(context, "context");

        // These seven proxies are the objects handed to PlaybackEventDispatch; listeners added to
        // them receive whatever the player or context reports.
        final PlaybackSessionBufferEventListenerProxy sessionBufferEventListener = new PlaybackSessionBufferEventListenerProxy();
        final PlaybackStateEventListenerProxy stateEventListener = new PlaybackStateEventListenerProxy();
        final PlaybackQualityChangedEventListenerProxy qualityChangedEventListener = new PlaybackQualityChangedEventListenerProxy();
        final PlaybackProgressEventListenerProxy progressEventListener = new PlaybackProgressEventListenerProxy();
        final AudioTrackChangeListenerProxy audioTrackChangeListener = new AudioTrackChangeListenerProxy();
        final PlaybackSpeedScrubResultListenerProxy scrubResultListener = new PlaybackSpeedScrubResultListenerProxy();
        final PlaybackAdStateChangeListenerProxy adStateChangeListener = new PlaybackAdStateChangeListenerProxy();

        // Only the five player-facing proxies are wrapped. The player calls the wrapper, not the
        // inner proxy, so every player event passes through the factory's UI proxy before it
        // reaches the set proxies.
        final PlaybackSessionBufferEventListener sessionBufferEventListenerUiProxy =
                mProxyFactory.createUiProxy(PlaybackSessionBufferEventListener.class, sessionBufferEventListener);
        final PlaybackStateEventListener stateEventListenerUiProxy =
                mProxyFactory.createUiProxy(PlaybackStateEventListener.class, stateEventListener);
        final PlaybackQualityChangedEventListener qualityChangedEventListenerUiProxy =
                mProxyFactory.createUiProxy(PlaybackQualityChangedEventListener.class, qualityChangedEventListener);
        final AudioTrackChangeListener audioTrackChangeListenerUiProxy =
                mProxyFactory.createUiProxy(AudioTrackChangeListener.class, audioTrackChangeListener);
        final PlaybackAdStateChangeListener adStateChangeListenerUiProxy =
                mProxyFactory.createUiProxy(PlaybackAdStateChangeListener.class, adStateChangeListener);

        // Delay dispatching any updates until the dispatch is initialized.
        final Runnable startDispatchRunnable = new Runnable() {
            @Override
            public void run() {
                // Releases exactly the five wrappers registered on the player; progress and scrub
                // listeners are not in this array because they were never wrapped.
                EventListenerProxy.startDispatchingEvents(new Object[] {
                        sessionBufferEventListenerUiProxy,
                        stateEventListenerUiProxy,
                        qualityChangedEventListenerUiProxy,
                        audioTrackChangeListenerUiProxy,
                        adStateChangeListenerUiProxy
                });
            }
        };

        // Registration happens before the dispatch exists, so the player can call the wrappers
        // before initialize runs; the deferred start above covers that window.
        videoPlayer.addListener(sessionBufferEventListenerUiProxy);
        videoPlayer.addListener(stateEventListenerUiProxy);
        videoPlayer.addListener(qualityChangedEventListenerUiProxy);
        videoPlayer.addListener(audioTrackChangeListenerUiProxy);
        videoPlayer.addListener(adStateChangeListenerUiProxy);

        // These two listeners bypass the UI proxies and the player; the context is what reports
        // progress and scrub results to them.
        context.setPlaybackProgressEventListener(progressEventListener);
        context.setPlaybackScrubEventListener(scrubResultListener);

        return new PlaybackEventDispatch(
                sessionBufferEventListener,
                stateEventListener,
                qualityChangedEventListener,
                progressEventListener,
                audioTrackChangeListener,
                scrubResultListener,
                adStateChangeListener
        ) {
            // Per-dispatch flag. getAndSet makes the check and the set one atomic step, so when
            // two initialize calls race, exactly one of them sees false and starts dispatching.
            private final AtomicBoolean mInitialized = new AtomicBoolean(false);

            @Override
            public void initialize() {
                // Later calls are no-ops; for example, calling initialize() twice runs
                // startDispatchRunnable once.
                if (!mInitialized.getAndSet(true)) {
                    startDispatchRunnable.run();
                }
            }
        };
    }
}
