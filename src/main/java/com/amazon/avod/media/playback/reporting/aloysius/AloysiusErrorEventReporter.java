/*
 * Converts playback errors into error media events on a media event queue. On initialize the
 * reporter registers its @Subscribe handlers with whichever of the playback and ad event
 * transports it was given, and on terminate it unregisters them. The three subscribed error events
 * go through handleMediaException, and reportError lets callers queue an error with their own
 * messages. getErrorType decides the error type, checking DRM and download external codes first,
 * then a fixed table of content errors, and falling back to Unknown. Each type carries a fixed
 * source, and fatality comes from either the pre-cache flag or a severity threshold in
 * ErrorReportingConfiguration.
 */
package com.amazon.avod.media.playback.reporting.aloysius;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.event.AdEventTransport;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.download.error.DownloadErrorCode;
import com.amazon.avod.media.error.DrmErrorCode;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.MediaEventReporter;
import com.amazon.avod.media.events.model.MediaEvent;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.playback.event.playback.FatalPlaybackErrorEvent;
import com.amazon.avod.playback.event.playback.PlaybackErrorEvent;
import com.amazon.avod.playback.event.playback.RetriablePlaybackErrorEvent;
import com.amazon.avod.playback.event.playback.WhisperCacheErrorEvent;
import com.amazon.avod.qos.ErrorReportingConfiguration;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.eventbus.Subscribe;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkNotNull;

public class AloysiusErrorEventReporter implements MediaEventReporter {

    /**
     * Keyed by ContentException.ContentError and looked up with the exception's own error code, so
     * codes that are not in the table map to null and then to Unknown; several errors share a
     * type, such as DISK_ERROR and DISK_FULL both giving DiskIO, and ImmutableMap's builder throws
     * on a duplicate key, so a repeated entry fails when the reporter is constructed.
     */
    private final Map<Object, ErrorMediaEvent.Type> errorTypeMapping = ImmutableMap.<Object, ErrorMediaEvent.Type>builder()
        .put(ContentException.ContentError.CANNOT_WRITE_ADAPTED_SAMPLE, ErrorMediaEvent.Type.FragmentParse)
        .put(ContentException.ContentError.CDN_ERROR, ErrorMediaEvent.Type.Unreachable)
        .put(ContentException.ContentError.DISK_ERROR, ErrorMediaEvent.Type.DiskIO)
        .put(ContentException.ContentError.DISK_FULL, ErrorMediaEvent.Type.DiskIO)
        .put(ContentException.ContentError.FAILED_TO_PARSE_MANIFEST, ErrorMediaEvent.Type.ManifestParse)
        .put(ContentException.ContentError.INVALID_BASE64_DATA, ErrorMediaEvent.Type.FragmentParse)
        .put(ContentException.ContentError.INVALID_CONTENT_LENGTH, ErrorMediaEvent.Type.FragmentParse)
        .put(ContentException.ContentError.LICENSE_MISSING, ErrorMediaEvent.Type.DRM)
        .put(ContentException.ContentError.LOW_MEMORY_ERROR, ErrorMediaEvent.Type.LowMemory)
        .put(ContentException.ContentError.MALFORMED_MANIFEST, ErrorMediaEvent.Type.ManifestParse)
        .put(ContentException.ContentError.NETWORK_ERROR, ErrorMediaEvent.Type.Unreachable)
        .put(ContentException.ContentError.FILE_MISSING, ErrorMediaEvent.Type.Unreachable)
        .put(ContentException.ContentError.SAMPLE_TOO_LARGE, ErrorMediaEvent.Type.FragmentParse)
        .put(ContentException.ContentError.SERVICE_CALL_LOAD_SHED, ErrorMediaEvent.Type.Unreachable)
        .put(ContentException.ContentError.SERVICE_ERROR, ErrorMediaEvent.Type.Error)
        .put(ContentException.ContentError.TEMPORARILY_UNAVAILABLE, ErrorMediaEvent.Type.Unreachable)
        .put(ContentException.ContentError.DATA_CONNECTION_UNAVAILABLE_ERROR, ErrorMediaEvent.Type.Unreachable)
        .put(ContentException.ContentError.UNKNOWN_ERROR, ErrorMediaEvent.Type.Unknown)
        .build();
    /**
     * Supplies the severity that isFatal compares against its threshold.
     */
    private final ErrorReportingConfiguration mErrorReportingConfiguration;

    /**
     * Immutable error event whose context and details are derived from the builder's values at
     * construction.
     */
    protected static class ErrorMediaEvent implements MediaEvent {

        private final Context mContext;
        @Nonnull
        private final Details mDetails;
        private final boolean mFatal;
        private final String mConsumptionId;

        private ErrorMediaEvent(@Nonnull final Builder builder) {
            checkNotNull(builder, "builder");
            // The type must be set before build, because Context calls getSource on it and a null
            // type throws NullPointerException.
            this.mContext = new Context(builder.mType);
            this.mFatal = builder.mFatal;
            // The generic message is required here as well, since Message rejects null; the stack
            // trace is turned into strings.
            this.mDetails = new Details(new Details.Message(builder.mGenericMessage, builder.mSpecificMessage), builder.mStackTrace);
            // Stays null when no consumption id was given, as in every event built by reportError.
            this.mConsumptionId = builder.mConsumptionId;
        }

        @Nonnull
        public Context getContext() {
            return mContext;
        }

        @Nonnull
        public Details getDetails() {
            return mDetails;
        }

        public boolean isFatal() {
            return mFatal;
        }

        @Nullable
        public String getConsumptionId() {
            return mConsumptionId;
        }

        @Override
        public MediaEventType getMediaEventType() {
            return MediaEventType.Error;
        }

        static class Details {

            @Nonnull
            private final Message mMessage;
            @Nullable
            private final List<String> mStackTrace;

            private Details(@Nonnull final Message message, @Nullable final StackTraceElement[] stackTrace) {
                this.mMessage = checkNotNull(message, "message");
                this.mStackTrace = toStringList(stackTrace);
            }

            /**
             * A null array gives null, and an empty array gives an empty list; otherwise each
             * frame becomes its toString form, such as "com.example.Foo.bar(Foo.java:42)",
             * collected into an immutable list.
             */
            private List<String> toStringList(@Nullable final StackTraceElement[] stackTraceElements) {
                List<String> formattedStackTrace = null;
                if (stackTraceElements != null) {
                    final List<String> stringList = Lists.newArrayList();
                    for (final StackTraceElement traceElement : stackTraceElements) {
                        stringList.add(traceElement.toString());
                    }
                    formattedStackTrace = ImmutableList.copyOf(stringList);
                }
                return formattedStackTrace;
            }

            @Nonnull
            public Message getMessage() {
                return mMessage;
            }

            @Nullable
            public List<String> getStackTrace() {
                return mStackTrace;
            }

            static class Message {
                @Nonnull
                private final String mGeneric;
                @Nullable
                private final String mSpecific;

                private Message(@Nonnull final String generic, @Nullable final String specific) {
                    this.mGeneric = checkNotNull(generic);
                    this.mSpecific = specific;
                }

                @Nonnull
                public String getGeneric() {
                    return mGeneric;
                }

                @Nullable
                public String getSpecific() {
                    return mSpecific;
                }
            }
        }

        /**
         * Pairs the error type with the source that the type implies.
         */
        static class Context {

            @Nonnull
            private final Source mSource;
            @Nonnull
            private final Type mType;

            private Context(@Nonnull final Type type) {
                // Taken from the type's fixed mapping, so DRM yields Player and LowMemory yields
                // Device.
                this.mSource = type.getSource();
                this.mType = type;
            }

            @Nonnull
            public Source getSource() {
                return mSource;
            }

            @Nonnull
            public Type getType() {
                return mType;
            }
        }

        static enum Source {
            Device,
            Application,
            Service,
            Player
        }

        /**
         * Each constant is bound to one source at declaration, so a type always reports the same
         * source.
         */
        static enum Type {
            LowMemory(Source.Device),
            DiskIO(Source.Device),
            Unreachable(Source.Service),
            Error(Source.Service),
            ManifestParse(Source.Player),
            FragmentParse(Source.Player),
            FragmentRender(Source.Player),
            DRM(Source.Player),
            Unknown(Source.Player);

            private Source mSource;

            Type(final Source source) {
                mSource = source;
            }

            public Source getSource() {
                return mSource;
            }
        }

        /**
         * The message and stack trace setters reject null, while consumptionId is package-private
         * and accepts null.
         */
        protected static class Builder {

            @Nonnull
            private Type mType;
            private boolean mFatal;
            private String mGenericMessage;
            private String mSpecificMessage;
            private StackTraceElement[] mStackTrace;
            private String mConsumptionId;

            public Builder type(@Nonnull final Type type) {
                mType = checkNotNull(type, "error type");
                return this;
            }

            public Builder fatal(final boolean fatal) {
                mFatal = fatal;
                return this;
            }

            public Builder genericMessage(@Nonnull final String genericMessage) {
                mGenericMessage = checkNotNull(genericMessage, "genericMessage");
                return this;
            }

            public Builder specificMessage(@Nonnull final String specificMessage) {
                mSpecificMessage = checkNotNull(specificMessage, "specificMessage");
                return this;
            }

            public Builder stackTrace(@Nonnull final StackTraceElement[] stackTrace) {
                mStackTrace = checkNotNull(stackTrace, "stackTrace");
                return this;
            }

            Builder consumptionId(@Nullable final String consumptionId) {
                this.mConsumptionId = consumptionId;
                return this;
            }

            public MediaEvent build() {
                return new ErrorMediaEvent(this);
            }
        }
    }

    protected final MediaEventQueue mMediaEventQueue;
    @Nullable
    private final PlaybackEventTransport mEventTransport;
    @Nullable
    private AdEventTransport mAdEventTransport;

    /**
     * Lets the severity configuration be supplied, while the public constructor below passes a
     * default ErrorReportingConfiguration.
     */
    AloysiusErrorEventReporter(@Nonnull final MediaEventQueue mediaEventQueue,
                                      @Nullable final PlaybackEventTransport eventTransport,
                                      @Nullable final AdEventTransport adEventTransport,
                                      @Nonnull final ErrorReportingConfiguration errorReportingConfiguration) {
        mMediaEventQueue = checkNotNull(mediaEventQueue, "mediaEventQueue");
        mEventTransport = eventTransport;
        mAdEventTransport = adEventTransport;
        this.mErrorReportingConfiguration = checkNotNull(errorReportingConfiguration, "errorReportingConfiguration");
    }

    public AloysiusErrorEventReporter(@Nonnull final MediaEventQueue mediaEventQueue,
                                      @Nullable final PlaybackEventTransport eventTransport,
                                      @Nullable final AdEventTransport adEventTransport) {
        this(mediaEventQueue, eventTransport, adEventTransport, new ErrorReportingConfiguration());
    }

    @Override
    public void initialize() {
        // Transports that are null are skipped, so the reporter can run with either one, both or
        // neither.
        if (mEventTransport != null) {
            mEventTransport.registerEventBusHandler(this);
        }

        if (mAdEventTransport != null) {
            mAdEventTransport.registerEventBusHandler(this);
        }
    }

    @Override
    public void terminate() {
        if (mEventTransport != null) {
            mEventTransport.unregisterEventBusHandler(this);
        }

        if (mAdEventTransport != null) {
            mAdEventTransport.unregisterEventBusHandler(this);
        }
    }

    /**
     * Fatal exactly when the failure was not during pre-caching, so pre-cache failures are always
     * reported as non-fatal.
     */
    @Subscribe
    public void handleErrorEvent(@Nonnull final WhisperCacheErrorEvent whisperCacheErrorEvent) {
        checkNotNull(whisperCacheErrorEvent, "WhisperCacheErrorEvent");
        this.handleMediaException(whisperCacheErrorEvent.getPlaybackException(),
                !whisperCacheErrorEvent.isPreCache(),
                whisperCacheErrorEvent.getConsumptionId());
    }

    @Subscribe
    public void handleErrorEvent(final FatalPlaybackErrorEvent fatalPlaybackError) {
        // Fatality comes from the configured severity, not the event class, so this event is
        // reported as non-fatal when its severity is above 2.
        final boolean isFatal = isFatal(fatalPlaybackError);

        this.handleMediaException(fatalPlaybackError.getPlaybackException(), isFatal, fatalPlaybackError.getConsumptionId());
    }

    @Subscribe
    public void handleErrorEvent(final RetriablePlaybackErrorEvent retriablePlaybackError) {
        final boolean isFatal = isFatal(retriablePlaybackError);

        this.handleMediaException(retriablePlaybackError.getPlaybackException(), isFatal, retriablePlaybackError.getConsumptionId());
    }

    /**
     * The generic message is the reportable string of the external error code; the specific
     * message is the exception's message, or the generic text again when that message is null or
     * empty.
     */
    private void handleMediaException(final MediaException mediaException, final boolean fatal, final String consumptionId) {
        final ErrorMediaEvent.Builder builder = new ErrorMediaEvent.Builder();

        final String messageGeneric = mediaException.getErrorCode().getExternalCode().toReportableString();

        builder.genericMessage(messageGeneric);
        builder.specificMessage(Strings.isNullOrEmpty(mediaException.getMessage()) ? messageGeneric : mediaException.getMessage());
        builder.type(getErrorType(mediaException));
        builder.fatal(fatal);
        // The builder rejects a null array, so this relies on the exception returning a stack
        // trace.
        builder.stackTrace(mediaException.getStackTrace());
        builder.consumptionId(consumptionId);
        mMediaEventQueue.add(builder.build());
    }

    /**
     * Same shape as handleMediaException, except the caller supplies both messages and the event
     * carries no consumption id.
     */
    public void reportError(@Nonnull final String messageGeneric, @Nonnull final String messageSpecific, final boolean fatal,
                            @Nonnull final MediaException mediaException) {
        final ErrorMediaEvent.Builder builder = new ErrorMediaEvent.Builder();

        builder.genericMessage(checkNotNull(messageGeneric, "genericMessage"));
        builder.specificMessage(checkNotNull(messageSpecific, "specificMessage"));
        builder.type(getErrorType(mediaException));
        builder.fatal(fatal);
        builder.stackTrace(mediaException.getStackTrace());
        mMediaEventQueue.add(builder.build());
    }

    /**
     * The instance checks on the external code take precedence, so a DRM or download code wins
     * even if its error code is also in the table.
     */
    private ErrorMediaEvent.Type getErrorType(final MediaException mediaException) {
        if (mediaException.getErrorCode().getExternalCode() instanceof DrmErrorCode) {
            return ErrorMediaEvent.Type.DRM;
        }

        if (mediaException.getErrorCode().getExternalCode() instanceof DownloadErrorCode) {
            return ErrorMediaEvent.Type.DiskIO;
        }

        // The table is keyed on the error code itself, not the external code tested above.
        final ErrorMediaEvent.Type errorType = errorTypeMapping.get(mediaException.getErrorCode());
        return (errorType == null) ? ErrorMediaEvent.Type.Unknown : errorType;

    }

    private boolean isFatal(final PlaybackErrorEvent errorEvent) {
        final MediaException exception = errorEvent.getPlaybackException();
        final int httpErrorCode = errorEvent.getHttpErrorCode();
        // Severities of 2 or less count as fatal, so 1 and 2 give true and 3 gives false.
        return this.mErrorReportingConfiguration.getSeverityFor(exception, errorEvent.isRetriable(), httpErrorCode) <= 2;
    }
}
