/*
 * Turns playback-related events into diagnostic media events and adds them to a MediaEventQueue.
 * initialize() registers this object with whichever of the content-management bus and playback
 * transport were supplied, and terminate() unregisters it, so the @Subscribe handlers only receive
 * events between those calls. Each handler either passes an incoming AloysiusDiagnosticEvent
 * through or builds one from a label, a value read from the event or from network state, and the
 * Discrete state. reportDiagnosticEvent then copies label, value and state into a DiagnosticsEvent
 * and enqueues it, one queue entry per handled event.
 */
package com.amazon.avod.media.playback.reporting.aloysius;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.urlvending.QoeUpdateEvent;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.MediaEventReporter;
import com.amazon.avod.media.events.model.MediaEvent;
import com.amazon.avod.playback.event.playback.BufferStartEvent;
import com.amazon.avod.playback.event.playback.HighFrameRateQualityEvent;
import com.amazon.avod.playback.event.playback.PlaybackStartEvent;
import com.amazon.avod.qos.reporter.AloysiusDiagnosticEvent;
import com.amazon.avod.qos.reporter.AloysiusDiagnosticsState;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Listens for diagnostic events and adds them
 * to the Aloysius request
 */
public class AloysiusDiagnosticsReporter implements MediaEventReporter {

    private final MediaEventQueue mMediaEventQueue;
    private final ContentManagementEventBus mEventBus;
    private final PlaybackEventTransport mEventTransport;
    private final NetworkConnectionManager mNetworkConnectionManager;

    /**
     * Create a new AloysiusDiagnosticsReporter that will watch for {@link AloysiusDiagnosticEvent}s then report them.
     * @param producerQueue The {@link MediaEventQueue} to which we will produce our diagnostics information
     */
    public AloysiusDiagnosticsReporter(@Nonnull final MediaEventQueue producerQueue,
                                       @Nullable final ContentManagementEventBus eventBus,
                                       @Nullable final PlaybackEventTransport eventTransport) {
        // Uses the NetworkConnectionManager singleton; the four-argument constructor lets a caller
        // supply a different manager.
        this(producerQueue, eventBus, eventTransport, NetworkConnectionManager.getInstance());
    }

    /**
     * Only the queue and the connection manager are required; a null bus or transport is kept and
     * skipped when registering.
     */
    public AloysiusDiagnosticsReporter(@Nonnull final MediaEventQueue producerQueue,
            @Nullable final ContentManagementEventBus eventBus,
            @Nullable final PlaybackEventTransport eventTransport,
            @Nonnull final NetworkConnectionManager connectionManager) {
        mMediaEventQueue = Preconditions.checkNotNull(producerQueue, "mediaEventQueue");
        mEventBus = eventBus;
        mEventTransport = eventTransport;
        mNetworkConnectionManager = Preconditions.checkNotNull(connectionManager, "connectionManager");
    }

    @Override
    public void initialize() {
        // When a bus is null, none of its events reach this reporter.
        if (mEventBus != null) {
            mEventBus.registerEventBusHandler(this);
        }
        if (mEventTransport != null) {
            mEventTransport.registerEventBusHandler(this);
        }
    }

    @Override
    public void terminate() {
        // Unregisters from the same non-null buses that initialize() registered with.
        if (mEventBus != null) {
            mEventBus.unregisterEventBusHandler(this);
        }
        if (mEventTransport != null) {
            mEventTransport.unregisterEventBusHandler(this);
        }
    }

    /**
     * Receives a {@link AloysiusDiagnosticEvent} to be added to the {@link MediaEventQueue}
     */
    @Subscribe
    public void handleDiagnosticsEvent(final AloysiusDiagnosticEvent aloysiusDiagnosticEvent) {
        // Forwards the event unchanged; its label and value must be non-null, or the builder
        // throws NullPointerException.
        reportDiagnosticEvent(aloysiusDiagnosticEvent);
    }

    @Subscribe
    public void handlePlaybackStartEvent(final PlaybackStartEvent playbackStartEvent) {
        // A null renderer scheme would fail the builder's null check on the value.
        final String rendererScheme = playbackStartEvent.getRendererScheme();

        reportDiagnosticEvent(new AloysiusDiagnosticEvent("RendererScheme", rendererScheme, AloysiusDiagnosticsState.Discrete));
    }

    @Subscribe
    public void handleBufferStartEvent(final BufferStartEvent bufferStartEvent) {
        // Records the name of the network state enum as read from the manager when the buffer
        // starts, not a value carried by the event.
        reportDiagnosticEvent(new AloysiusDiagnosticEvent("NetworkConnectionStatus", mNetworkConnectionManager.getNetworkInfo().getNetworkState().name(), AloysiusDiagnosticsState.Discrete));
    }

    @Subscribe
    public void handleQoeUpdateEvent(final QoeUpdateEvent qoeUpdateEvent) {
        // The QoE value string is both reported and written to the log.
        reportDiagnosticEvent(new AloysiusDiagnosticEvent("QoeValue", qoeUpdateEvent.getValueStr(), AloysiusDiagnosticsState.Discrete));
        DLog.logf("QoeEvaluator report: " + qoeUpdateEvent.getValueStr());
    }

    @Subscribe
    public void handleHighFrameRateQualityEvent(final HighFrameRateQualityEvent event) {
        DLog.devf("HFRQuality report DiagnosticEvent %s", event.getDescription());
        reportDiagnosticEvent(new AloysiusDiagnosticEvent("HighFrameRateQuality", event.getDescription(), AloysiusDiagnosticsState.Discrete));
    }

    /**
     * Adds a diagnostics event to the queue
     */
    private void reportDiagnosticEvent(final AloysiusDiagnosticEvent aloysiusDiagnosticEvent) {

        final DiagnosticsEvent.Builder diagnosticsEventBuilder = new DiagnosticsEvent.Builder();

        // Value, label and state are copied from the incoming event; the builder rejects a null
        // value or label with NullPointerException before anything is queued.
        diagnosticsEventBuilder.diagValue(aloysiusDiagnosticEvent.getValue());
        diagnosticsEventBuilder.diagLabel(aloysiusDiagnosticEvent.getLabel());
        diagnosticsEventBuilder.diagState(aloysiusDiagnosticEvent.getState());
        mMediaEventQueue.add(diagnosticsEventBuilder.build());
    }

    /** The object holding a single diagnostic value, label and state */
    static class DiagnosticsEvent implements MediaEvent {
        // Maximum length of the string in the value field of a diagnostics event
        private static final int DIAGNOSTICS_VALUE_LENGTH = 200;
        // Maximum length of the string in the label field of a diagnostics event
        private static final int DIAGNOSTICS_LABEL_LENGTH = 60;

        /**
         * Copied from the builder at construction; the state is never null-checked and may be
         * null.
         */
        private final String mValue;
        private final String mLabel;
        private final AloysiusDiagnosticsState mState;

        private DiagnosticsEvent(@Nonnull final Builder builder) {
            Preconditions.checkNotNull(builder, "builder");
            mValue = builder.mValue;
            mLabel = builder.mLabel;
            mState = builder.mState;
        }

        @Nonnull
        public String getValue() {
            return mValue;
        }

        @Nonnull
        public String getLabel() {
            return mLabel;
        }

        public AloysiusDiagnosticsState getState() {
            return mState;
        }

        @Nonnull
        @Override
        public MediaEventType getMediaEventType() {
            return MediaEventType.Diagnostic;
        }

        /** Builds diagnostics information to be delivered with Aloysius data */
        private static class Builder {
            private String mValue;
            private String mLabel;
            private AloysiusDiagnosticsState mState;

            /**
             * The 200-character limit is only logged: a 201-character value logs a message and is
             * still stored whole.
             */
            private Builder diagValue(@Nonnull final String value) {
                Preconditions.checkNotNull(value, "value");
                if (value.length() > DIAGNOSTICS_VALUE_LENGTH) {
                    DLog.devf("Diagnostics value field is greater than allowed %d characters", DIAGNOSTICS_VALUE_LENGTH);
                }
                mValue = value;
                return this;
            }

            /**
             * Same pattern with the 60-character label limit, so a 61-character label is kept as
             * is.
             */
            private Builder diagLabel(@Nonnull final String label) {
                Preconditions.checkNotNull(label, "label");
                if (label.length() > DIAGNOSTICS_LABEL_LENGTH) {
                    DLog.devf("Diagnostics label field is greater than allowed %d characters", DIAGNOSTICS_LABEL_LENGTH);
                }
                mLabel = label;
                return this;
            }

            private Builder diagState(final AloysiusDiagnosticsState state) {
                mState = state;
                return this;
            }

            @Nonnull
            public MediaEvent build() {
                // Each call makes a new event from whatever the builder holds; a field never set
                // stays null.
                return new DiagnosticsEvent(this);
            }
        }
    }
}
