/*
 * Turns user interactions with playback into interaction media events and adds them to a media
 * event queue: notification answers, next-up and skip card choices, play, stop, seek, track
 * changes, showing controls and second-screen actions. Each public report method builds an
 * immutable Context with ContextBuilder and pairs it with an InteractionEventTrigger of the same
 * type and source. It then passes both to the private reportEvent, which enqueues the event either
 * unconditionally or only when the shared state machine accepts the trigger, depending on a config
 * flag read in initialize(). Queued events are InteractionMediaEvent objects stamped with this
 * device's id as source and an optional target device id. reportOpen is the exception: it builds a
 * playback Open event, notifies the optional playback state tracker and enqueues directly,
 * bypassing the state machine.
 */
package com.amazon.avod.media.playback.reporting.aloysius;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.events.AloysiusConfig;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.MediaEventReporter;
import com.amazon.avod.media.events.model.MediaEvent;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.media.playback.reporting.aloysius.state.InteractionEventStateMachine;
import com.amazon.avod.media.playback.reporting.aloysius.state.InteractionEventTrigger;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.amazon.avod.qos.reporter.ContinuousPlayInputOption;
import com.amazon.avod.qos.reporter.SkipCardType;
import com.amazon.avod.util.DLog;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.util.Collections;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds no per-event state of its own; the only mutable field is the state-logic flag, so ordering
 * and de-duplication of events are delegated to the state machine.
 */
public class AloysiusInteractionReporter implements MediaEventReporter, AloysiusInteractionReporterInterface {

    /**
     * Destination for every event this reporter produces, both interaction events and the playback
     * Open event.
     */
    private final MediaEventQueue mMediaEventQueue;
    private final AloysiusConfig mConfig;
    /**
     * Decides whether a trigger is accepted when state logic is on; it is also the lock object for
     * reportEvent, so every reporter built on the same instance serialises on it.
     */
    private final InteractionEventStateMachine mInteractionEventStateMachine;
    /**
     * May be null; only reportOpen uses it, and it checks for null first.
     */
    private final AloysiusPlaybackStateTracker mAloysiusPlaybackStateTracker;
    /**
     * Supplies the device id that becomes the source device id of every interaction event.
     */
    private final DeviceIdentity mDeviceProperties;

    /**
     * Starts false and is set only by initialize(), so events reported before initialize() are all
     * enqueued without consulting the state machine.
     */
    private boolean mShouldUseInteractionStateLogic;

    /**
     * Constructs an new instance of {@link AloysiusInteractionReporter} with default dependencies.
     *
     * @param mediaEventQueue queue the interaction events are added to
     * @param aloysiusTracker optional tracker notified when an intent of play is reported
     */
    public AloysiusInteractionReporter(final @Nonnull MediaEventQueue mediaEventQueue,
                                       final @Nullable AloysiusPlaybackStateTracker
                                           aloysiusTracker) {
        // Public entry point: pulls config, state machine and device identity from their
        // getInstance() accessors and keeps the caller's queue and optional tracker.
        this(mediaEventQueue, aloysiusTracker,
            AloysiusConfig.getInstance(), InteractionEventStateMachine.getInstance(),
            MediaSystemSharedDependencies.getInstance().getDeviceIdentity());
    }

    /*package*/ AloysiusInteractionReporter(final @Nonnull MediaEventQueue mediaEventQueue,
                                            final @Nonnull DeviceIdentity deviceProperties) {
        // Variant without a playback tracker, so reportOpen on such an instance skips the tracker
        // notification.
        this(mediaEventQueue, null,
             AloysiusConfig.getInstance(), InteractionEventStateMachine.getInstance(), deviceProperties);
    }

    /*package*/ AloysiusInteractionReporter(final @Nonnull MediaEventQueue mediaEventQueue,
                                            final @Nullable AloysiusPlaybackStateTracker
                                                aloysiusPlaybackStateTracker,
                                            final @Nonnull AloysiusConfig config,
                                            final @Nonnull InteractionEventStateMachine interactionEventStateMachine,
                                            final @Nonnull DeviceIdentity deviceProperties)
    {
        // Every dependency except the tracker is null-checked here, so a missing one fails at
        // construction with a NullPointerException naming the parameter rather than later during
        // reporting.
        mConfig = Preconditions.checkNotNull(config, "config");
        mMediaEventQueue = Preconditions.checkNotNull(mediaEventQueue, "mediaEventQueue");
        mInteractionEventStateMachine = Preconditions.checkNotNull(interactionEventStateMachine,
                "interactionEventStateMachine");
        mAloysiusPlaybackStateTracker = aloysiusPlaybackStateTracker;
        mDeviceProperties = Preconditions.checkNotNull(deviceProperties, "deviceProperties");
    }

    @Override
    public void initialize() {
        // Reads the flag once; later changes in the config are not seen until initialize() is
        // called again.
        mShouldUseInteractionStateLogic = mConfig.shouldUseInteractionStateLogic();
    }

    /**
     * Nothing to release: the queue and state machine are owned outside this reporter.
     */
    @Override
    public void terminate() { }

    /**
     * Every context built here carries TouchScreenClick as its input, whatever the real input
     * device was.
     */
    private InteractionMediaEvent.Context.ContextBuilder getInteractionContextBuilder(final @Nonnull Type type, final @Nonnull Source source) {
        return new InteractionMediaEvent.Context.ContextBuilder()
                .type(type)
                .source(source)
                .input(Input.TouchScreenClick);
    }

    /**
     * Pre-fills the source device id, which callers outside this class cannot set because that
     * builder setter is private.
     */
    private InteractionMediaEvent.Builder getInteractionMediaEventBuilder() {
        return new InteractionMediaEvent.Builder().sourceDeviceId(mDeviceProperties.getDeviceId());
    }

    /**
     * Records that the user answered Yes to a notification; the event's type is Navigation and the
     * state machine sees a Navigation trigger from the given source.
     */
    public void reportNotificationOptionAgreeEvent(
            final @Nonnull Source source,
            final @Nullable Cause cause,
            final @Nullable String targetDeviceId) {

        Preconditions.checkNotNull(source, "source");

        final InteractionMediaEvent.Context interactionContext = getInteractionContextBuilder(Type.Navigation, source)
                .agreeNotificationNavigation()
                .cause(cause)
                .build();

        final InteractionEventTrigger interactionEventTrigger =
                new InteractionEventTrigger(Type.Navigation, source);

        reportEvent(interactionContext, interactionEventTrigger, targetDeviceId);
    }

    /**
     * Same as the agree case but with the No answer; there is no matching reporter for the Dismiss
     * answer that ContextBuilder also supports.
     */
    public void reportNotificationOptionDisagreeEvent(
            final @Nonnull Source source,
            final @Nullable Cause cause,
            final @Nullable String targetDeviceId) {

        Preconditions.checkNotNull(source, "source");

        final InteractionMediaEvent.Context interactionContext = getInteractionContextBuilder(Type.Navigation, source)
                .disagreeNotificationNavigation()
                .cause(cause)
                .build();

        final InteractionEventTrigger interactionEventTrigger =
                new InteractionEventTrigger(Type.Navigation, source);

        reportEvent(interactionContext, interactionEventTrigger, targetDeviceId);
    }

    /**
     * Next-up card dismissed: navigation is a ContinuousPlayNavigation with Hide and the fixed ref
     * marker "NextUpCard".
     */
    public void reportContinuousPlayHideEvent(
            final @Nonnull Source source,
            final @Nullable Cause cause,
            final @Nullable String targetDeviceId) {

        Preconditions.checkNotNull(source, "source");

        final InteractionMediaEvent.Context interactionContext = getInteractionContextBuilder(Type.Navigation, source)
                .hideContinuousPlayNavigation()
                .cause(cause)
                .build();

        final InteractionEventTrigger interactionEventTrigger =
                new InteractionEventTrigger(Type.Navigation, source);

        reportEvent(interactionContext, interactionEventTrigger, targetDeviceId);
    }

    /**
     * Next-up card followed: same as the hide event but with the Follow option.
     */
    public void reportContinuousPlayFollowEvent(
            final @Nonnull Source source,
            final @Nullable Cause cause,
            final @Nullable String targetDeviceId) {

        Preconditions.checkNotNull(source, "source");

        final InteractionMediaEvent.Context interactionContext = getInteractionContextBuilder(Type.Navigation, source)
                .followContinuousPlayNavigation()
                .cause(cause)
                .build();

        final InteractionEventTrigger interactionEventTrigger =
                new InteractionEventTrigger(Type.Navigation, source);

        reportEvent(interactionContext, interactionEventTrigger, targetDeviceId);
    }

    /**
     * Intro skip card dismissed: navigation is a SkipCardNavigation with Hide and card type Intro.
     */
    public void reportIntroSkipCardHideEvent(
            final @Nonnull Source source,
            final @Nullable Cause cause,
            final @Nullable String targetDeviceId) {

        Preconditions.checkNotNull(source, "source");

        final InteractionMediaEvent.Context interactionContext = getInteractionContextBuilder(Type.Navigation, source)
                .hideSkipCardNavigation()
                .cause(cause)
                .build();

        final InteractionEventTrigger interactionEventTrigger =
                new InteractionEventTrigger(Type.Navigation, source);

        reportEvent(interactionContext, interactionEventTrigger, targetDeviceId);
    }

    /**
     * Intro skip card followed: same as the hide event but with the Follow option.
     */
    public void reportIntroSkipCardFollowEvent(
            final @Nonnull Source source,
            final @Nullable Cause cause,
            final @Nullable String targetDeviceId) {

        Preconditions.checkNotNull(source, "source");

        final InteractionMediaEvent.Context interactionContext = getInteractionContextBuilder(Type.Navigation, source)
                .followSkipCardNavigation()
                .cause(cause)
                .build();

        final InteractionEventTrigger interactionEventTrigger =
                new InteractionEventTrigger(Type.Navigation, source);

        reportEvent(interactionContext, interactionEventTrigger, targetDeviceId);
    }

    /**
     * Final step of the interaction path; callers must already have passed the state-machine gate
     * in reportEvent, since this method enqueues unconditionally.
     */
    private void enqueInteractionEvent(final InteractionMediaEvent.Context interactionContext, final String targetDeviceId) {
        final MediaEvent queueItem = getInteractionMediaEventBuilder()
                .targetDeviceId(targetDeviceId)
                .context(interactionContext)
                .build();
        mMediaEventQueue.add(queueItem);
    }

    /**
     * Shortcut for a Play interaction from the detail page, gated like any other interaction.
     */
    public void reportWatchNow() {
        reportEvent(Type.Play, Source.DetailPage);
    }

    /**
     * Unlike the other report methods this builds a playback event, not an interaction event, so
     * it is never filtered by the interaction state machine or the config flag.
     */
    public void reportOpen() {
        final AloysiusPlaybackReporter.PlaybackMediaEvent.Builder playbackIntentBuilder =
                new AloysiusPlaybackReporter.PlaybackMediaEvent.Builder();
        playbackIntentBuilder.action(AloysiusPlaybackReporter.PlaybackMediaEvent.Action.Open);
        playbackIntentBuilder.contentContext(AloysiusPlaybackReporter.PlaybackMediaEvent.ContentContext.Feature);
        // All three buffers are set to empty lists rather than left unset.
        playbackIntentBuilder.frontBuffer(Collections.emptyList());
        playbackIntentBuilder.backBuffer(Collections.emptyList());
        playbackIntentBuilder.rendererBuffer(Collections.emptyList());

        // The tracker is told about the intent to play before the Open event is queued.
        if (mAloysiusPlaybackStateTracker != null) {
            mAloysiusPlaybackStateTracker.trigger(AloysiusPlaybackStateTracker.ActionType.IntentOfPlay);
        }

        mMediaEventQueue.add(playbackIntentBuilder.build());
    }

    /**
     * Shortcut for a Stop interaction reported by the player.
     */
    public void reportPlaybackStop() {
        reportEvent(Type.Stop, Source.Player);
    }

    /**
     * Convenience overload with no navigation detail.
     */
    public void reportEvent(final @Nonnull Type type, final @Nonnull Source source) {
        reportEvent(type, source, null);
    }

    /**
     * Events from this overload always have a null target device id; use reportSecondScreenEvent
     * or the navigation reporters to address another device.
     */
    public void reportEvent(final @Nonnull Type type,
                            final @Nonnull Source source,
                            final @Nullable InteractionMediaEvent.Navigation navigation) {

        Preconditions.checkNotNull(type, "type");
        Preconditions.checkNotNull(source, "source");

        final InteractionMediaEvent.Context interactionContext = getInteractionContextBuilder(type, source)
                .navigation(navigation)
                .build();


        final InteractionEventTrigger interactionEventTrigger =
                new InteractionEventTrigger(type, source);

        reportEvent(interactionContext, interactionEventTrigger, null);
    }

    /**
     * Common gate for all interaction events: logs and enqueues when state logic is off or the
     * state machine accepts the trigger, otherwise logs a warning and drops the event.
     */
    private void reportEvent(final @Nonnull InteractionMediaEvent.Context interactionContext,
                             final @Nonnull InteractionEventTrigger interactionEventTrigger,
                             final @Nullable String targetDeviceId) {

        Preconditions.checkNotNull(interactionContext, "context");
        Preconditions.checkNotNull(interactionEventTrigger, "interactionEventTrigger");

        // Holding the state machine's monitor keeps the doTrigger check and the enqueue atomic, so
        // two threads cannot both pass the gate for conflicting transitions and queue them out of
        // order.
        synchronized (mInteractionEventStateMachine) {
            // Short-circuit order matters: with state logic off, doTrigger is never called, so the
            // state machine's state does not advance.
            if (!mShouldUseInteractionStateLogic || mInteractionEventStateMachine.doTrigger(interactionEventTrigger)) {
                DLog.devf("Logging Aloysius Interaction event - type: %s, source: %s", interactionEventTrigger.getType(), interactionEventTrigger.getSource());
                enqueInteractionEvent(interactionContext, targetDeviceId);
            } else {
                // A rejected event is dropped, not retried or queued later.
                DLog.warnf("Ignoring Aloysius Interaction event - type: %s, source: %s", interactionEventTrigger.getType(), interactionEventTrigger.getSource());
            }
        }
    }

    /**
     * Marks the interaction as caused by a remote device and forwards the target device id to the
     * queued event.
     */
    public void reportSecondScreenEvent(final @Nonnull Type type,
                                        final @Nonnull Source source,
                                        final @Nullable String targetDeviceId) {

        Preconditions.checkNotNull(type, "type");
        Preconditions.checkNotNull(source, "source");

        final InteractionMediaEvent.Context interactionContext = getInteractionContextBuilder(type, source)
                .cause(Cause.RemoteDevice)
                .build();

        final InteractionEventTrigger interactionEventTrigger =
                new InteractionEventTrigger(type, source);

        reportEvent(interactionContext, interactionEventTrigger, targetDeviceId);
    }

    @Override
    public void reportSeekEvent(@Nonnull final TimeSpan seekStartLocation, @Nonnull final TimeSpan seekLocation) {

        // Strictly-greater comparison: seeking from 5000 ms to 10000 ms gives SeekForward, while
        // 5000 ms to 5000 ms or to 2000 ms gives SeekBackward, so a zero-length seek is reported
        // as backward.
        final Type type = seekLocation.getTotalMilliseconds() > seekStartLocation.getTotalMilliseconds() ?
                Type.SeekForward : Type.SeekBackward;
        reportEvent(type, Source.Player);
    }

    /**
     * Reported as a TrackChange from the player source.
     */
    public void reportAudioTrackChange() {
        reportEvent(Type.TrackChange, Source.Player);
    }

    @Override
    public void reportNextEvent() {
        // Reported as a Next interaction from the player source.
        reportEvent(Type.Next, Source.Player);
    }

    /**
     * Reported as a ShowControls interaction from the player source.
     */
    public void reportShowControlsEvent() {
        reportEvent(Type.ShowControls, Source.Player);
    }

    /**
     * Answer a user gave to a notification; used by NotificationNavigation.
     */
    public static enum NotificationInputOption {
        Dismiss,
        Yes,
        No
    }

    /**
     * Kind of navigation; becomes the "_type" field of the serialized Navigation.
     */
    public static enum NavigationType {
        SkipCard,
        ContinuousPlay,
        Notification
    }

    /**
     * Optional reason attached to a context; the only value marks a remote-device origin.
     */
    public static enum Cause {
        RemoteDevice
    }

    public static enum Input {
        TouchScreenClick
    }

    /**
     * Interaction kinds; each report method picks one, and it also feeds the
     * InteractionEventTrigger checked by the state machine.
     */
    public static enum Type {
        Play,
        Pause,
        Stop,
        SeekForward,
        SeekBackward,
        Next,
        Previous,
        ShowControls,
        FullscreenOn,
        FullscreenOff,
        TimedTextOn,
        TimedTextOff,
        TrackChange,
        Navigation,
        StartFromBeginning,
    }

    /**
     * Where the interaction originated; paired with Type in both the context and the trigger.
     */
    public static enum Source {
        DetailPage,
        Player,
        PlayerSDK,
        PlayerUI,
        XRay,
        ContinuousPlay,
        LandingPage,
        Remote
    }

    /**
     * User generated event.
     *
     */
    public static class InteractionMediaEvent implements MediaEvent {

        /**
         * Built only through Builder, whose build() returns it as a plain MediaEvent.
         */
        private final Context mContext;
        private final String mSourceDeviceId;
        /**
         * Null for events reported without a target, which covers every event from the public
         * reportEvent overloads.
         */
        private final String mTargetDeviceId;

        private InteractionMediaEvent(final @Nonnull Builder eventBuilder) {
            mContext = eventBuilder.mContext;
            mSourceDeviceId = eventBuilder.mSourceDeviceId;
            mTargetDeviceId = eventBuilder.mTargetDeviceId;
        }

        @Nonnull
        public Context getContext() {
            return mContext;
        }

        public String getSourceDeviceId() {
            return mSourceDeviceId;
        }

        public String getTargetDeviceId() {
            return mTargetDeviceId;
        }

        /**
         * Fixed as Interaction, which distinguishes these events from the playback event queued by
         * reportOpen.
         */
        @Override
        public MediaEventType getMediaEventType() {
            return MediaEventType.Interaction;
        }

        /**
         * Immutable snapshot of one interaction; input, cause and navigation may be null, while
         * type and source are always set by the builders in this class.
         */
        static class Context {

            private final Type mType;
            private final Source mSource;
            private final Input mInput;
            private final Cause mCause;
            private final Navigation mNavigation;


            /**
             * Copies the builder's fields, so changing the builder afterwards does not affect a
             * built context.
             */
            private Context(final @Nonnull ContextBuilder contextBuilder) {
                Preconditions.checkNotNull(contextBuilder, "contextBuilder");

                mType = contextBuilder.mType;
                mSource = contextBuilder.mSource;
                mInput = contextBuilder.mInput;
                mCause = contextBuilder.mCause;
                mNavigation = contextBuilder.mNavigation;
            }

            @Nonnull
            public Source getSource() {
                return mSource;
            }

            @Nonnull
            public Type getType() {
                return mType;
            }

            @Nullable
            public Input getInput() {
                return mInput;
            }

            @Nullable
            public Cause getCause() {
                return mCause;
            }

            @Nullable
            public Navigation getNavigation() {
                return mNavigation;
            }

            /**
             * Each navigation helper overwrites any navigation set earlier, so the last call
             * before build() wins.
             */
            static class ContextBuilder {
                private Source mSource;
                private Type mType;
                /**
                 * Optional parts default to null and stay null unless a setter is called.
                 */
                private Input mInput = null;
                private Cause mCause = null;
                private Navigation mNavigation = null;

                public ContextBuilder type(final @Nonnull Type type) {
                    // Passing null fails immediately with a NullPointerException; type and source
                    // are the only setters that reject null.
                    mType = Preconditions.checkNotNull(type, "interaction event type");
                    return this;
                }

                public ContextBuilder source(final @Nonnull Source source) {
                    mSource = Preconditions.checkNotNull(source, "interaction event source");
                    return this;
                }

                public ContextBuilder input(final @Nullable Input input) {
                    mInput = input;
                    return this;
                }

                public ContextBuilder cause(final @Nullable Cause cause) {
                    mCause = cause;
                    return this;
                }

                public ContextBuilder navigation(final @Nullable Navigation navigation) {
                    mNavigation = navigation;
                    return this;
                }

                /**
                 * Purpose is left null in all three notification helpers.
                 */
                public ContextBuilder agreeNotificationNavigation() {
                    mNavigation = new NotificationNavigation(NavigationType.Notification, NotificationInputOption.Yes, null);
                    return this;
                }

                public ContextBuilder disagreeNotificationNavigation() {
                    mNavigation = new NotificationNavigation(NavigationType.Notification, NotificationInputOption.No, null);
                    return this;
                }

                public ContextBuilder dismissNotificationNavigation() {
                    mNavigation = new NotificationNavigation(NavigationType.Notification, NotificationInputOption.Dismiss, null);
                    return this;
                }

                /**
                 * The ref marker is fixed as "NextUpCard" for both continuous-play helpers.
                 */
                public ContextBuilder hideContinuousPlayNavigation() {
                    mNavigation = new ContinuousPlayNavigation(NavigationType.ContinuousPlay, ContinuousPlayInputOption.Hide, "NextUpCard");
                    return this;
                }

                public ContextBuilder followContinuousPlayNavigation() {
                    mNavigation = new ContinuousPlayNavigation(NavigationType.ContinuousPlay, ContinuousPlayInputOption.Follow, "NextUpCard");
                    return this;
                }

                /**
                 * The skip card helpers always report an Intro card.
                 */
                public ContextBuilder hideSkipCardNavigation() {
                    mNavigation = new SkipCardNavigation(NavigationType.SkipCard, ContinuousPlayInputOption.Hide, SkipCardType.Intro);
                    return this;
                }

                public ContextBuilder followSkipCardNavigation() {
                    mNavigation = new SkipCardNavigation(NavigationType.SkipCard, ContinuousPlayInputOption.Follow, SkipCardType.Intro);
                    return this;
                }

                /**
                 * Performs no validation of its own, so completeness relies on type() and source()
                 * having been called.
                 */
                public Context build() {
                    return new Context(this);
                }
            }
        }

        /**
         * The context is stored by reference and not checked for null at build time.
         */
        public static class Builder {

            private Context mContext;
            private String mSourceDeviceId;
            /**
             * Stays null unless targetDeviceId is called with a value.
             */
            private String mTargetDeviceId = null;

            public Builder context(final @Nonnull Context context) {
                mContext = context;
                return this;
            }

            public Builder targetDeviceId(final @Nullable String id) {
                mTargetDeviceId = id;
                return this;
            }

            /**
             * Private, so the source device id can only be set from inside this reporter's
             * getInteractionMediaEventBuilder.
             */
            private Builder sourceDeviceId(final @Nullable String id) {
                mSourceDeviceId = id;
                return this;
            }

            public MediaEvent build() {
                return new InteractionMediaEvent(this);
            }
        }

        /**
         * Base of the navigation payloads; subclasses add the user's choice and card details.
         */
        public static class Navigation {
            private final NavigationType mType;

            public Navigation(final @Nonnull NavigationType type) {
                mType = Preconditions.checkNotNull(type, "NavigationType type");
            }

            /**
             * Jackson serializes the navigation type under the key "_type", next to the subclass
             * fields.
             */
            @JsonProperty("_type")
            @Nonnull
            public NavigationType getType() {
                return mType;
            }
        }

        /**
         * Skip card choice; its input option reuses ContinuousPlayInputOption for Hide and Follow.
         */
        public static class SkipCardNavigation extends Navigation {
            private final ContinuousPlayInputOption mInput;
            private final SkipCardType mCardType;

            public SkipCardNavigation(final @Nonnull NavigationType type, final @Nonnull ContinuousPlayInputOption input, final @Nonnull SkipCardType skipCardType) {
                super(type);
                mInput = Preconditions.checkNotNull(input, "SkipCardNavigation input");
                mCardType = Preconditions.checkNotNull(skipCardType, "SkipCardNavigation cardType");
            }

            @Nonnull
            public ContinuousPlayInputOption getInput() {
                return mInput;
            }

            @Nonnull
            public SkipCardType getCardType() {
                return mCardType;
            }
        }

        /**
         * Next-up card choice plus a reference marker; all three fields are required and checked
         * for null.
         */
        public static class ContinuousPlayNavigation extends Navigation {
            private final ContinuousPlayInputOption mInput;
            private final String mRefMarker;

            public ContinuousPlayNavigation(final @Nonnull NavigationType type, final @Nonnull ContinuousPlayInputOption input, final @Nonnull String refMarker) {
                super(type);
                mInput = Preconditions.checkNotNull(input, "ContinuousPlayNavigation input");
                mRefMarker = Preconditions.checkNotNull(refMarker, "ContinuousPlayNavigation refMarker");
            }

            @Nonnull
            public ContinuousPlayInputOption getInput() {
                return mInput;
            }

            @Nonnull
            public String getRefMarker() {
                return mRefMarker;
            }
        }

        /**
         * Notification answer; unlike the other navigation types, its input and purpose are not
         * null-checked.
         */
        static class NotificationNavigation extends Navigation {
            private final NotificationInputOption mInput;
            private String mPurpose;

            /**
             * Private, so instances come only from the ContextBuilder notification helpers, which
             * always pass a null purpose.
             */
            private NotificationNavigation(final @Nonnull NavigationType type,
                                                  final @Nonnull NotificationInputOption input,
                                                  final @Nullable String purpose) {
                super(type);
                mInput = input;
                mPurpose = purpose;
            }

            public NotificationInputOption getInput() {
                return mInput;
            }

            public String getPurpose() {
                return mPurpose;
            }
        }
    }
}
