/*
 * Translates callbacks from the Sye player client into the app's playback pipeline. Each state
 * change, track change, teardown, error and egress callback becomes calls on the playback listener
 * proxy, events posted on the event transport and, for some, calls on the Aloysius playback
 * reporter. Every position is read from the shared timeline holder at the moment of the callback.
 * Three flags carry state across callbacks: whether the first frame has shown, whether an
 * unexpected buffering interruption is open, and whether an egress has been contacted.
 * onVideoTracks must deliver a non-empty list before onVideoTrackChange runs, and egress
 * allocation schedules an executor task that reports a UDP block if contact has not arrived in
 * time.
 */
package com.amazon.avod.playback.sye.listeners;

import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.media.playback.internal.PlaybackListenerProxy;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusPlaybackReporter;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.amazon.avod.playback.PlaybackBufferEventType;
import com.amazon.avod.playback.PlaybackEventContext;
import com.amazon.avod.playback.event.playback.AudioTrackChangeEvent;
import com.amazon.avod.playback.event.playback.BufferStartEvent;
import com.amazon.avod.playback.event.playback.PauseEvent;
import com.amazon.avod.playback.event.playback.PlaybackLoadedEvent;
import com.amazon.avod.playback.event.playback.PlaybackStopEvent;
import com.amazon.avod.playback.event.playback.ResumeEvent;
import com.amazon.avod.playback.sye.events.SyeErrorEvent;
import com.amazon.avod.playback.sye.events.SyePlaybackStartEvent;
import com.amazon.avod.playback.sye.events.SyeUDPBlockEvent;
import com.amazon.avod.playback.sye.resources.SyeCdnSelector;
import com.amazon.avod.threading.Tickers;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.SyeConfig;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Sets;
import com.valvovik.sye.syeClient.audio.ISyeAudioTrack;
import com.valvovik.sye.syeClient.generated.enums.SyePlayerError;
import com.valvovik.sye.syeClient.generated.enums.SyePlayerState;
import com.valvovik.sye.syeClient.playerListeners.IAudioTrackListener;
import com.valvovik.sye.syeClient.playerListeners.IEgressInfoListener;
import com.valvovik.sye.syeClient.playerListeners.IErrorListener;
import com.valvovik.sye.syeClient.playerListeners.IStateChangeListener;
import com.valvovik.sye.syeClient.playerListeners.ITeardownListener;
import com.valvovik.sye.syeClient.playerListeners.IVideoTrackListener;
import com.valvovik.sye.syeClient.video.ISyeVideoTrack;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * SyeEventForwarder listen and forward events fired by Sye to various destinations.
 */
public class SyeEventForwarder implements
        IStateChangeListener, IVideoTrackListener, IAudioTrackListener,
        ITeardownListener, IErrorListener, IEgressInfoListener
{
    @Nonnull
    private final PlaybackListenerProxy mPlaybackListenerProxy;

    @Nonnull
    private final PlaybackEventTransport mPlaybackEventBus;

    @Nonnull
    private final SyeTimelineHolder mTimelineHolder;

    @Nonnull
    private final SyeCdnSelector mSyeCdnSelector;

    @Nonnull
    private final ScheduledExecutorService mExecutor;

    @Nonnull
    private final SyeConfig mConfig;

    @Nonnull
    private final PlaybackMediaEventReporters mReporters;

    @Nonnull
    private final AloysiusPlaybackReporter mAloysiusPlaybackReporter;

    /**
     * Distinct resolutions from the last non-empty track list; null until onVideoTracks receives
     * one, and onVideoTrackChange fails its state check while it is null or empty.
     */
    private VideoResolution[] mResolutions = null;

    /**
     * Set once, by the first onTimeToFirstFrame; before that, Loading reports initial loading and
     * Playing reports loaded, after it Playing reports a resume and interruptions are tracked.
     */
    private boolean mHasStarted = false;
    /**
     * True from an unexpected buffer start (Error, AIS or Stalled) until the next Playing, so
     * repeated failure states report only one buffer start per interruption.
     */
    private boolean mInterrupted = false;

    /**
     * Written by onEgressContact and read by the task scheduled in onEgressAllocated on the
     * executor thread, so volatile makes the write visible there.
     */
    private volatile boolean mHasContactedEgress = false;

    //Simplifying assumption. This prevents having to maintain a record of all Egress Ids and corresponding stopwatches
    private Stopwatch mEgressContactingStopwatch = Stopwatch.createUnstarted(Tickers.androidTicker());

    /**
     * All arguments are required; a null throws NullPointerException naming the argument. The
     * Aloysius playback reporter is fetched once here and reused for every event.
     */
    public SyeEventForwarder(@Nonnull final PlaybackListenerProxy playbackListenerProxy,
                             @Nonnull final PlaybackEventTransport eventTransport,
                             @Nonnull final SyeTimelineHolder timelineHolder,
                             @Nonnull final SyeCdnSelector syeCdnSelector,
                             @Nonnull final ScheduledExecutorService executor,
                             @Nonnull final SyeConfig config,
                             @Nonnull final PlaybackMediaEventReporters reporters)
    {
        mPlaybackListenerProxy = Preconditions.checkNotNull(playbackListenerProxy, "playbackListenerProxy");
        mPlaybackEventBus = Preconditions.checkNotNull(eventTransport, "eventTransport");
        mTimelineHolder = Preconditions.checkNotNull(timelineHolder, "timelineHolder");
        mSyeCdnSelector = Preconditions.checkNotNull(syeCdnSelector, "syeCdnSelector");

        mExecutor = Preconditions.checkNotNull(executor, "executor");
        mConfig = Preconditions.checkNotNull(config, "config");
        mReporters = Preconditions.checkNotNull(reporters, "reporters");

        mAloysiusPlaybackReporter = mReporters.getPlaybackReporter();
    }

    @Override
    public void onStateChange(final SyePlayerState oldState, final SyePlayerState newState) {
        DLog.logf("Sye playback state: moving from state %s to state %s", oldState, newState);
        // Every branch stamps its events with this position, which is the pending seek position if
        // one is set, else the last timeline's current position, else 0.
        final long timeMs = mTimelineHolder.getCurrentPosUtcMillis();
        final TimeSpan usPosition = TimeSpan.fromMilliseconds(timeMs);

        switch(newState) {
            case Loading:
                //player goes to loading state every time user seeks
                if (!mHasStarted) {
                    mPlaybackListenerProxy.onBufferStart(PlaybackBufferEventType.INITIAL_LOADING, new PlaybackEventContext(timeMs), null);
                }
                break;

            case Playing:
                // Playing after the first frame is a recovery from a pause or interruption: a
                // resume is reported, then an unexpected buffer end, which is sent even when no
                // buffer start was reported.
                if (mHasStarted) {
                    mPlaybackListenerProxy.onResume(new PlaybackEventContext(timeMs));
                    final ResumeEvent resumeEvent = new ResumeEvent(usPosition);
                    mPlaybackEventBus.postEvent(resumeEvent);
                    mAloysiusPlaybackReporter.handleResumeEvent(resumeEvent);

                    //it could be that the player is now starting play and had previously been through an interruption due to polling gap or an error or rebuffering
                    //we want to record an unexpected buffer end
                    mPlaybackListenerProxy.onBufferEnd(PlaybackBufferEventType.UNEXPECTED, new PlaybackEventContext(timeMs));
                    // Cleared so the next Error, AIS or Stalled can open a new interruption.
                    mInterrupted = false;
                }
                // Only a Loading to Playing move before the first frame counts as loaded; Stopped
                // to Playing before start posts nothing.
                if (!mHasStarted && SyePlayerState.Loading.equals(oldState)) {
                    final PlaybackLoadedEvent loadedEvent = new PlaybackLoadedEvent(usPosition);
                    mPlaybackEventBus.postEvent(loadedEvent);
                    mAloysiusPlaybackReporter.handlePlaybackLoadedEvent(loadedEvent);
                }

                break;

            default:
                break;

            // Reported as a pause at any time, including before the first frame has shown.
            case Stopped: {
                mPlaybackListenerProxy.onPause(new PlaybackEventContext(timeMs));
                final PauseEvent pauseEvent = new PauseEvent(usPosition);
                mPlaybackEventBus.postEvent(pauseEvent);
                mAloysiusPlaybackReporter.handlePauseEvent(pauseEvent);
                break;
            }
            case Error:
                /*FALLTHROUGH*/
            case AIS:
                // If no egress has answered yet, the failure is reported as a UDP block, both as
                // an event and as an error; this happens on each Error or AIS state while the flag
                // is false, independent of the scheduled timeout check.
                if (!mHasContactedEgress) {
                    mPlaybackEventBus.postEvent(new SyeUDPBlockEvent());
                    mPlaybackListenerProxy.onError(SyeMediaErrorCodeExtra.UDP_BLOCKED);
                }

                // Opens an unexpected buffering interruption only after playback has started, and
                // only once until the next Playing clears the flag.
                if (mHasStarted && !mInterrupted) {
                    mPlaybackListenerProxy.onBufferStart(PlaybackBufferEventType.UNEXPECTED, new PlaybackEventContext(timeMs), null);
                    final BufferStartEvent bufferStartEvent = new BufferStartEvent(usPosition, false, null);
                    mPlaybackEventBus.postEvent(bufferStartEvent);
                    mAloysiusPlaybackReporter.handleBufferStartEvent(bufferStartEvent);
                    mInterrupted = true;
                }
                break;

            // Same interruption handling as Error and AIS, without the UDP block check.
            case Stalled:
                if (mHasStarted && !mInterrupted) {
                    mPlaybackListenerProxy.onBufferStart(
                            PlaybackBufferEventType.UNEXPECTED, new PlaybackEventContext(timeMs), null);
                    final BufferStartEvent bufferStartEvent = new BufferStartEvent(usPosition, false, null);
                    mPlaybackEventBus.postEvent(bufferStartEvent);
                    mAloysiusPlaybackReporter.handleBufferStartEvent(bufferStartEvent);
                    mInterrupted = true;
                }
                break;
        }
    }

    @Override
    public void onVideoTracks(final List<? extends ISyeVideoTrack> list) {
        // collect the distinct resolutions of the available video tracks
        if (list.isEmpty()) {
            DLog.warnf("ignore updating video resolutions as videoTracks is empty");
            return;
        }

        // Resolutions are gathered in a hash set so that equal resolutions appear once; the
        // resulting array has no defined order.
        final Set<VideoResolution> uniqueResolutions = Sets.newHashSet();
        for (int i = 0; i < list.size(); ++i) {
            final ISyeVideoTrack videoTrack = list.get(i);
            uniqueResolutions.add(new VideoResolution(videoTrack.getWidth(), videoTrack.getHeight()));
        }

        mResolutions = uniqueResolutions.toArray(new VideoResolution[uniqueResolutions.size()]);
    }

    @Override
    public void onVideoTrackChange(final ISyeVideoTrack previousTrack, final ISyeVideoTrack currentTrack) {
        // Throws IllegalStateException if no non-empty track list has arrived yet; otherwise
        // reports the new track's bitrate and size together with all known resolutions.
        Preconditions.checkState((mResolutions != null) && (mResolutions.length > 0), "mResolutions must be set before this state");

        long position = mTimelineHolder.getCurrentPosUtcMillis();
        mPlaybackListenerProxy.onVideoQualityChanged(
                currentTrack.getBitrate(),
                new VideoResolution(currentTrack.getWidth(), currentTrack.getHeight()),
                mResolutions,
                new PlaybackEventContext(position));
    }

    /**
     * The audio track list is not used; only audio track changes are forwarded.
     */
    @Override
    public void onAudioTracks(final List<? extends ISyeAudioTrack> list) {
        // no op
    }

    @Override
    public void onTeardown() {
        // One position, read at entry, is shared by the stop call and the stop event, and the
        // order is stop, then PlaybackStopEvent, then termination.
        long timeMs = mTimelineHolder.getCurrentPosUtcMillis();

        // trigger video player to stop
        mPlaybackListenerProxy.onStop(new PlaybackEventContext(timeMs));

        // post playback stop event
        final TimeSpan usPosition = TimeSpan.fromMilliseconds(timeMs);
        mPlaybackEventBus.postEvent(new PlaybackStopEvent(usPosition));

        // trigger video player to terminate
        mPlaybackListenerProxy.onTerminated();
    }

    @Override
    public void onError(final SyePlayerError syePlayerError, final String context) {
        // Each error reaches both the listener proxy, wrapped with its context, and the event bus;
        // no start, interruption or egress flags change here.
        DLog.errorf("%s: %s", syePlayerError, context);

        // trigger video player to handle this error
        mPlaybackListenerProxy.onError(new SyeMediaErrorCode(syePlayerError, context));

        // post sye error event
        mPlaybackEventBus.postEvent(new SyeErrorEvent(syePlayerError, context));
    }

    /**
     * Retry notices are not forwarded.
     */
    @Override
    public void onErrorRetry(final SyePlayerError syePlayerError, final String context, final int retryInMillis) {
        // no op
    }

    @Override
    public void onAudioTrackChange(final ISyeAudioTrack previousTrack, final ISyeAudioTrack currentTrack) {
        long position = mTimelineHolder.getCurrentPosUtcMillis();
        // Audio format is always reported as stereo, whatever the track carries.
        mPlaybackListenerProxy.onAudioQualityChanged(
                currentTrack.getBitrate(),
                AudioFormat.STEREO,
                new PlaybackEventContext(position));

        String languageCode = currentTrack.getLanguage();

        // post internal playbackEvent so that reporting can consume
        TimeSpan usPosition = TimeSpan.fromMilliseconds(position);
        mReporters.getAloysiusInteractionReporter().reportAudioTrackChange();
        // The track's language code fills both language arguments, and the URL set id comes from
        // whichever CDN the selector currently holds.
        mPlaybackEventBus.postEvent(new AudioTrackChangeEvent(
                usPosition,
                languageCode,
                mSyeCdnSelector.getCdn().getUrlSetId(),
                languageCode));
    }

    @Override
    public void onEgressAllocated(int allocationTimeMillis) {
        //Only the first egress id encountered is considered for timing UDP issues. This is a simplifying assumption.
        if (!mHasStarted && !mEgressContactingStopwatch.isRunning()) {
            mEgressContactingStopwatch.start();
            mExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    // Contact that arrives before the deadline suppresses the report through this
                    // check; the scheduled task itself is never cancelled.
                    if (mHasContactedEgress) {
                        return;
                    }
                    mPlaybackEventBus.postEvent(new SyeUDPBlockEvent());
                    mPlaybackListenerProxy.onError(SyeMediaErrorCodeExtra.UDP_BLOCKED);
                }
            }, mConfig.getEgressContactTimeThresholdMillis(), TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void onEgressContact(int timeToResponseMillis) {
        // Set the flag assuming the first egress to be the only egress, we do not need to keep track of the ids of all the egresses
        if (!mHasStarted) {
            DLog.logf("Contacted Egress after %s ms", mEgressContactingStopwatch.elapsed(TimeUnit.MILLISECONDS));
            mHasContactedEgress = true;
        }
    }

    @Override
    public void onTimeToFirstFrame(final int egressTTFFMillis, final int totalTTFFMillis) {
        // The first call marks playback as started and emits, in order, prepared, start, end of
        // initial loading, started, then SyePlaybackStartEvent to the bus and the reporter; later
        // calls only log.
        if (!mHasStarted) {
            mHasStarted = true;
            final long timeUtcMs = mTimelineHolder.getCurrentPosUtcMillis();
            final TimeSpan usPosition = TimeSpan.fromMilliseconds(timeUtcMs);
            mPlaybackListenerProxy.onPrepared(PlaybackDataSource.STREAMING);
            mPlaybackListenerProxy.onStart(new PlaybackEventContext(timeUtcMs));
            mPlaybackListenerProxy.onBufferEnd(PlaybackBufferEventType.INITIAL_LOADING, new PlaybackEventContext(timeUtcMs));
            mPlaybackListenerProxy.onStarted(PlaybackDataSource.STREAMING);

            final SyePlaybackStartEvent syePlaybackStartEvent = new SyePlaybackStartEvent(usPosition);
            mPlaybackEventBus.postEvent(syePlaybackStartEvent);
            mAloysiusPlaybackReporter.handleSyePlaybackStartEvent(syePlaybackStartEvent);
            DLog.logf("Started sye player");
        } else {
            DLog.logf("Sye player restarted");
        }
    }
}
