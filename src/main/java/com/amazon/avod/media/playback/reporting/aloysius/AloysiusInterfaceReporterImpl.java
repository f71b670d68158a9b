/*
 * Turns player UI changes into Interface media events and adds each one to the shared
 * MediaEventQueue. Every report method builds an InterfaceMediaEvent through the nested Builder by
 * choosing a component (plain, skip card, next-up card or notification), a source and a state,
 * then enqueues the built event at once. When listening is enabled at construction, initialize
 * registers an application visibility listener that turns foreground and background changes into
 * Background events, and terminate removes it, so the two calls are meant to be paired. Jackson
 * exposes the event component's type under the property name _type.
 */
package com.amazon.avod.media.playback.reporting.aloysius;

import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.model.MediaEvent;
import com.amazon.avod.qos.reporter.ContinuousPlayInputOption;
import com.amazon.avod.qos.reporter.InterfaceSource;
import com.amazon.avod.qos.reporter.InterfaceState;
import com.amazon.avod.qos.reporter.InterfaceType;
import com.amazon.avod.qos.reporter.NextUpCardType;
import com.amazon.avod.qos.reporter.NotificationDescription;
import com.amazon.avod.qos.reporter.SkipCardType;
import com.amazon.avod.util.ApplicationVisibility;
import com.amazon.avod.util.ApplicationVisibilityTracker;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class is responsible for reporting the UI component state change to the {@link MediaEventQueue}.
 */
public class AloysiusInterfaceReporterImpl implements AloysiusInterfaceReporter {
    
    /**
     * Every event built here goes to this queue, and each report method adds exactly one event per
     * call.
     */
    @Nonnull
    private final MediaEventQueue mMediaEventQueue;

    @Nonnull
    private final ApplicationVisibilityTracker mApplicationVisibilityTracker;

    /**
     * When false, initialize and terminate do nothing, so Background events come only from direct
     * calls to reportPlayerToBackgroundEvent and reportPlayerToForegroundEvent.
     */
    private final boolean mShouldListenToStateChangeEvent;
    /**
     * Uses the process-wide tracker from ApplicationVisibilityTracker.getInstance(); the second
     * constructor lets a different tracker be passed in.
     */
    public AloysiusInterfaceReporterImpl(@Nonnull final MediaEventQueue mediaEventQueue,
            final boolean listenForStateChangeEvents) {
        this(mediaEventQueue, ApplicationVisibilityTracker.getInstance(), listenForStateChangeEvents);
    }

    public AloysiusInterfaceReporterImpl(@Nonnull final MediaEventQueue mediaEventQueue, 
            @Nonnull final ApplicationVisibilityTracker applicationVisibilityTracker,
            final boolean listenForStateChangeEvents) {
        // Both collaborators are checked here, so a null fails at construction rather than on the
        // first report or on initialize.
        mMediaEventQueue = Preconditions.checkNotNull(mediaEventQueue, "mediaEventQueue");
        mApplicationVisibilityTracker = Preconditions.checkNotNull(applicationVisibilityTracker,
                "applicationVisibilityTracker");
        mShouldListenToStateChangeEvent = listenForStateChangeEvents;
    }

    @Override
    public void initialize() {
        // mStateListener is set by a field initializer, which runs before any constructor body, so
        // it already exists here even though it is declared below. The 0 is handed to the tracker
        // unchanged.
        if (mShouldListenToStateChangeEvent) {
            mApplicationVisibilityTracker.addListener(mStateListener, 0);
        }
    }

    @Override
    public void terminate() {
        // Removes the same listener instance that initialize added, and is skipped under the same
        // flag so that the two calls stay symmetrical.
        if (mShouldListenToStateChangeEvent) {
            mApplicationVisibilityTracker.removeListener(mStateListener);
        }
    }

    @Override
    public void reportTrickPlayEvent(@Nonnull final InterfaceSource source,
            @Nonnull final InterfaceState state) {
        // These checks name the arguments as interfaceSource and interfaceState; the Builder would
        // also reject nulls, but under different messages.
        Preconditions.checkNotNull(source, "interfaceSource");
        Preconditions.checkNotNull(state, "interfaceState");
        
        final InterfaceMediaEvent.Builder builder = new InterfaceMediaEvent.Builder();
        builder.component(InterfaceType.TrickPlay)
               .source(source)
               .state(state);

        mMediaEventQueue.add(builder.build());
    }
    
    @Override
    public void reportBufferingSpinnerShowEvent(@Nonnull final InterfaceSource source) {
        Preconditions.checkNotNull(source, "interfaceSource");

        final InterfaceMediaEvent.Builder builder = new InterfaceMediaEvent.Builder();
        // The show and hide spinner reports differ only in their state; both use the Spinner
        // component with the caller's source.
        builder.component(InterfaceType.Spinner)
               .source(source)
               .state(InterfaceState.Show);

        mMediaEventQueue.add(builder.build());
    }

    @Override
    public void reportBufferingSpinnerHideEvent(@Nonnull final InterfaceSource source) {
        Preconditions.checkNotNull(source, "interfaceSource");
        
        final InterfaceMediaEvent.Builder builder = new InterfaceMediaEvent.Builder();
        builder.component(InterfaceType.Spinner)
               .source(source)
               .state(InterfaceState.Hide);

        mMediaEventQueue.add(builder.build());
    }

    @Override
    public void reportPlayerToBackgroundEvent() {
        final InterfaceMediaEvent.Builder builder = new InterfaceMediaEvent.Builder();
        // Moving to the background is modelled as the Background component being shown, always
        // with source Player.
        builder.component(InterfaceType.Background)
               .source(InterfaceSource.Player)
               .state(InterfaceState.Show);

        mMediaEventQueue.add(builder.build());
    }

    @Override
    public void reportPlayerToForegroundEvent() {
        final InterfaceMediaEvent.Builder builder = new InterfaceMediaEvent.Builder();
        // Returning to the foreground hides the Background component, the inverse of
        // reportPlayerToBackgroundEvent.
        builder.component(InterfaceType.Background)
                .source(InterfaceSource.Player)
                .state(InterfaceState.Hide);

        mMediaEventQueue.add(builder.build());
    }

    @Override
    public void reportSkipCardShowEvent(@Nonnull final SkipCardType type) {
        final InterfaceMediaEvent.Builder builder = new InterfaceMediaEvent.Builder();
        // There is no null check here, but the Builder's SkipCardType overload rejects a null type
        // with a NullPointerException before anything is enqueued.
        builder.component(InterfaceType.SkipCard, type)
               .source(InterfaceSource.Player)
               .state(InterfaceState.Show);
        mMediaEventQueue.add(builder.build());
    }

    @Override
    public void reportSkipCardHideEvent(@Nonnull final SkipCardType type) {
        final InterfaceMediaEvent.Builder builder = new InterfaceMediaEvent.Builder();
        builder.component(InterfaceType.SkipCard, type)
               .source(InterfaceSource.Player)
               .state(InterfaceState.Hide);
        mMediaEventQueue.add(builder.build());
    }
    
    @Override
    public void reportNotificationShowEvent(@Nonnull final InterfaceSource source, @Nullable final NotificationDescription notificationDescription) {
        Preconditions.checkNotNull(source, "source");
        final InterfaceMediaEvent.Builder builder = new InterfaceMediaEvent.Builder();
        // A null notificationDescription gives a null text. Because description is declared as
        // String, the String overload of component is chosen even when its value is null, so a
        // NotificationComponent is always built.
        final String description = notificationDescription != null ? notificationDescription.getText() : null;
        builder.component(InterfaceType.Notification, description)
               .source(source)
               .state(InterfaceState.Show);
        mMediaEventQueue.add(builder.build());
    }

    @Override
    public void reportNextUpCardShowEvent(final int timeRemaining, @Nonnull final String refMarker,
                                      final NextUpCardType cardType,
                                      @Nonnull final ImmutableSet<ContinuousPlayInputOption> inputOptions) {
        final InterfaceMediaEvent.Builder builder = new InterfaceMediaEvent.Builder();
        // The component type is always NextUpCard. The Builder null-checks only cardType and
        // stores timeRemaining, refMarker and inputOptions as given. Show and hide events carry
        // the same fields and differ only in their state.
        builder.nextUpCardComponent(timeRemaining, refMarker, cardType, inputOptions)
               .source(InterfaceSource.Player)
               .state(InterfaceState.Show);
        mMediaEventQueue.add(builder.build());
    }

    /**
     * Report next up card hide event.
     */
    @Override
    public void reportNextUpCardHideEvent(final int timeRemaining, @Nonnull final String refMarker,
                                        final NextUpCardType cardType,
                                        @Nonnull final ImmutableSet<ContinuousPlayInputOption> inputOptions) {
        final InterfaceMediaEvent.Builder builder = new InterfaceMediaEvent.Builder();
        builder.nextUpCardComponent(timeRemaining, refMarker, cardType, inputOptions)
               .source(InterfaceSource.Player)
               .state(InterfaceState.Hide);
        mMediaEventQueue.add(builder.build());
    }

    /**
     * Reports only changes that cross the foreground boundary: foreground to background enqueues a
     * Background Show event, background to foreground enqueues a Background Hide event, and a
     * change that stays on one side, such as background to background, enqueues nothing.
     */
    private final ApplicationVisibilityTracker.ApplicationStateListener mStateListener =
            new ApplicationVisibilityTracker.ApplicationStateListener() {
                @Override
                public void onApplicationStateChanged(@Nonnull final ApplicationVisibility oldState,
                                                      @Nonnull final ApplicationVisibility newState) {
                    if (oldState.isAppInForeground() && !newState.isAppInForeground()) {
                        reportPlayerToBackgroundEvent();
                    } else if (!oldState.isAppInForeground() && newState.isAppInForeground()) {
                        reportPlayerToForegroundEvent();
                    }
                }
            };

    /**
     * Media event definition for Interface state changes as defined by clients.
     */
    static class InterfaceMediaEvent implements MediaEvent {
        
        /**
         * All three fields are copied from the Builder and never change afterwards; the Builder
         * does not check that they were set before build.
         */
        @Nonnull
        private final Component mComponent;
        
        
        @Nonnull
        private final InterfaceSource mSource;
        
        @Nonnull
        private final InterfaceState mState;

        /**
         * Reads the Builder's private fields directly, which nested classes may do; any field left
         * unset on the Builder stays null here.
         */
        private InterfaceMediaEvent(@Nonnull final Builder builder) {
            Preconditions.checkNotNull(builder, "builder");
            mComponent = builder.mComponent;
            mSource = builder.mSource;
            mState = builder.mState;
        }

        @Nonnull
        @Override
        public MediaEventType getMediaEventType() {
            // Every event of this class reports the Interface type, whatever its component is.
            return MediaEventType.Interface;
        }
        
        @Nonnull
        public InterfaceState getState() {
            return mState;
        }
        
        @Nonnull
        public InterfaceSource getSource() {
            return mSource;
        }
        
        @Nonnull
        public Component getComponent() {
            return mComponent;
        }
        
        /**
         * The base component carries only the type. Subclasses add per-component detail, and the
         * Builder call that was used decides which subclass an event holds.
         */
        static class Component {
            @Nonnull
            private final InterfaceType mType;
            
            private Component(@Nonnull final InterfaceType type) {
                mType = type;
            }

            /**
             * Jackson serialises this getter as _type instead of the name type that it would
             * derive from the getter.
             */
            @Nonnull
            @JsonProperty("_type")
            public InterfaceType getType() {
                return mType;
            }
        }

        /**
         * Only Builder.nextUpCardComponent creates these, and it always passes
         * InterfaceType.NextUpCard as the type.
         */
        static class NextUpCardComponent extends Component {
            private int mTimeRemaining;
            @Nonnull
            private String mRefMarker;
            @Nonnull
            private final NextUpCardType mCardType;
            @Nonnull
            private ImmutableSet<ContinuousPlayInputOption> mInputOptions;

            private NextUpCardComponent(@Nonnull final InterfaceType type,
                    final int timeRemaining,
                    @Nonnull final String refMarker,
                    @Nonnull final NextUpCardType cardType,
                    @Nonnull final ImmutableSet<ContinuousPlayInputOption> inputOptions) {
                super(type);

                mTimeRemaining = timeRemaining;
                mRefMarker = refMarker;
                mCardType = cardType;
                mInputOptions = inputOptions;
            }

            public int getTimeRemaining() {
                return mTimeRemaining;
            }

            @Nonnull
            public String getRefMarker() {
                return mRefMarker;
            }

            @Nonnull
            public NextUpCardType getCardType() {
                return mCardType;
            }

            @Nonnull
            public ImmutableSet<ContinuousPlayInputOption> getInputOptions() {
                return mInputOptions;
            }
        }

        static class SkipCardComponent extends Component {
            @Nonnull
            private final SkipCardType mCardType;

            private SkipCardComponent(@Nonnull final InterfaceType type, @Nonnull final SkipCardType cardType) {
                super(type);
                 mCardType = cardType;
            }

            @Nonnull
            public SkipCardType getCardType() {
                return mCardType;
            }
        }

        static class NotificationComponent extends Component {
            /**
             * Holds the notification text, which is null when the report had no
             * NotificationDescription.
             */
            private final String mDescription;

            private NotificationComponent(@Nonnull final InterfaceType type, @Nullable final String description) {
                super(type);
                mDescription = description;
            }

            @Nonnull
            public String getDescription() {
                return mDescription;
            }
        }

        /**
         * Each setter overwrites its field and returns this for chaining, so a later component
         * call replaces an earlier one; build adds no checks of its own.
         */
        static class Builder {
            private Component mComponent;
            private InterfaceSource mSource;
            private InterfaceState mState;
            
            public Builder source(@Nonnull final InterfaceSource source) {
                mSource = Preconditions.checkNotNull(source, "source");
                return this;
            }
            
            public Builder state(@Nonnull final InterfaceState state) {
                mState = Preconditions.checkNotNull(state, "state");
                return this;
            }

            /**
             * The overload is picked by the static type of the second argument: none for a plain
             * component, SkipCardType for a skip card, and String for a notification.
             */
            public Builder component(@Nonnull  final InterfaceType type) {
                Preconditions.checkNotNull(type, "type");
                mComponent = new Component(type);
                return this;
            }

            public Builder component(@Nonnull final InterfaceType type, @Nonnull final SkipCardType skipCardType) {
                Preconditions.checkNotNull(type, "type");
                Preconditions.checkNotNull(skipCardType, "skipCardType");
                mComponent = new SkipCardComponent(type, skipCardType);
                return this;
            }

            public Builder nextUpCardComponent(final int timeRemaining, @Nonnull final String refMarker,
                                        @Nonnull final NextUpCardType cardType,
                                        @Nonnull final ImmutableSet<ContinuousPlayInputOption> inputOptions) {
                Preconditions.checkNotNull(cardType, "nextUpCardType");
                mComponent = new NextUpCardComponent(InterfaceType.NextUpCard, timeRemaining, refMarker, cardType, inputOptions);
                return this;
            }

            public Builder component(@Nonnull final InterfaceType type, @Nullable final String description) {
                Preconditions.checkNotNull(type, "type");
                mComponent = new NotificationComponent(type, description);
                return this;
            }

            public Builder TrickPlayComponent() {
                mComponent = new Component(InterfaceType.TrickPlay);
                return this;
            }

            /**
             * Creates a new event on each call, and that event shares the current Component
             * instance with any event built earlier from this Builder.
             */
            public MediaEvent build() {
                return new InterfaceMediaEvent(this);
            }
        }

    }
}
