package com.amazon.avod.playback;

import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.error.MediaInternalErrorCode;

import javax.annotation.Nonnull;

/**
 * This is an umbrella exception used on Playback framework boundaries since we define many possible error scenarios
 * in an Enum, that can be covered under this one exception to rule them all and not being forced to define one per
 * scenario.
 */
public class PlaybackException extends MediaException {
    /**
     * Keep this value fixed so serialized instances stay compatible across builds.
     */
    private static final long serialVersionUID = -5088581197616114693L;
    /**
     * Media time in microseconds. Constructors that take no media time store 0, so 0 cannot be
     * told apart from a real position at zero.
     */
    private final long mMediaTimeUs;

    /*
     * Default error code is INTERNAL_FATAL_ERROR
     */
    public PlaybackException(final String message) {
        // A message-only exception gets INTERNAL_FATAL_ERROR and media time 0.
        this(PlaybackError.INTERNAL_FATAL_ERROR, message);
    }

    public PlaybackException(final Throwable e) {
        // Wraps the cause with INTERNAL_FATAL_ERROR, a null message and media time 0.
        this(PlaybackError.INTERNAL_FATAL_ERROR, e);
    }

    public PlaybackException(final PlaybackError errorCode, final String message) {
        this(errorCode, message, null, 0L);
    }

    public PlaybackException(final PlaybackError errorCode, final String message, final long mediaTimeUs) {
        this(errorCode, message, null, mediaTimeUs);
    }

    public PlaybackException(final PlaybackError errorCode, final Throwable e) {
        this(errorCode, null, e, 0L);
    }

    public PlaybackException(final PlaybackError errorCode, final String message, final Throwable e) {
        this(errorCode, message, e, 0L);
    }

    /**
     * Every other constructor delegates here, so the error code always reaches MediaException.
     */
    public PlaybackException(final PlaybackError errorCode, final String message, final Throwable e, final long mediaTimeUs) {
        super(errorCode, message, e);
        this.mMediaTimeUs = mediaTimeUs;
    }

    public long getMediaTimeUs() {
        return mMediaTimeUs;
    }

    /**
     * Describes the various errors that can be encountered by the player.
     */
    public enum PlaybackError implements MediaInternalErrorCode {
        /**
         * Indicates that the player cannot play the given buffered content without data connection, and a data
         * connection is not available.
         */
        CONTENT_BUFFERING_NO_DATA_CONNECTION(StandardErrorCode.DATA_CONNECTION_UNAVAILABLE),
        /**
         * Indicates that streaming playback is disabled because it is restricted to buffered content.
         */
        PLAYBACK_CONTENT_BUFFERING_CONNECTION_RESTRICTED(StandardErrorCode.STREAMING_PLAYBACK_RESTRICTED_TO_BUFFERED_CONTENT),

        /**
         * Indicates that download playback is disabled because it is restricted to buffered content.
         */
        DOWNLOAD_CONTENT_BUFFERING_CONNECTION_RESTRICTED(StandardErrorCode.DOWNLOAD_PLAYBACK_RESTRICTED_TO_BUFFERED_CONTENT),

        /**
         * Indicates that the player has encountered a fatal internal error.
         */
        INTERNAL_FATAL_ERROR,

        /**
         * Indicates that playback must end because it encountered an unknown Shutdown error.
         */
        UNHANDLED_SHUTDOWN_ACTION,

        /**
         * Error raised by the underlying native video playback framework.
         */
        NATIVE_PLAYBACK_ERROR(StandardErrorCode.NATIVE_PLAYBACK_ERROR),

        /**
         * Thrown when initialize is called on Renderer but fails.
         */
        RENDERER_INITIALIZE_FAILED,
        /**
         * Thrown when renderer initialization fails because of the codec config.
         */
        RENDERER_INITIALIZE_FAILED_CODEC_CONFIG,
        /**
         * Thrown when state encountered in the Renderer is not expected.
         */
        UNEXPECTED_RENDERER_STATE,
        /**
         * Thrown when initialize is done on Renderer but attempt to move to next state fails.
         */
        RENDERER_INITIALIZE_TIMEOUT,
        /**
         * Thrown when we attempt to setSurface to renderer and Surface is null.
         */
        RENDERER_INITIALIZE_NULL_SURFACE,
        /**
         * Thrown by renderer when there was a decryption failure while rendering frames.
         */
        RENDERER_DECRYPTION_FAILURE(StandardErrorCode.DECRYPTION_FAILURE),
        /**
         * Thrown by renderer when attempt to acquire a secure buffer fails due to a missing DRM key.
         */
        RENDERER_DECRYPTION_FAILURE_MISSING_KEY(StandardErrorCode.DECRYPTION_FAILURE_MISSING_KEY),
        /**
         * Thrown by renderer when attempt to acquire a secure buffer fails due to an expired DRM key.
         */
        RENDERER_DECRYPTION_FAILURE_EXPIRED_KEY(StandardErrorCode.DECRYPTION_FAILURE_EXPIRED_KEY),
        /**
         * Thrown by renderer when there was a decryption failure due to insufficient output protection
         */
        RENDERER_DECRYPTION_FAILURE_INSUFFICIENT_OUTPUT_PROTECTION(StandardErrorCode.DECRYPTION_FAILURE),
        /**
         * Thrown by renderer when there was a decryption failure due to unsupported operation
         */
        RENDERER_DECRYPTION_FAILURE_UNSUPPORTED_OPERATION(StandardErrorCode.DECRYPTION_FAILURE),
        /**
         * Generated when surface cannot be configured.
         */
        RENDERER_CONFIGURE_WITH_INVALID_SURFACE,
        /**
         * Thrown by AudioPlayer when AudioTrack goes into a dead state.
         */
        RENDERER_AUDIOTRACK_IS_DEAD,
        /**
         * Thrown by VideoRenderer when the surface gets recreated.
         */
        RENDERER_VIDEO_SURFACE_RECREATED,
        /**
         * Generated when audio framework encounters an error such that another AudioTrack cannot be created,
         * but which allows for a new player to be created and playback to continue from last known playback position.
         */
        RENDERER_AUDIOTRACK_DIED_RESTART_PLAYER,
        /**
         * Generated when digital video renderer stalls (without new output from last update call).
         */
        RENDERER_DECODER_STALLED,

        /**
         * Indicates a corrupt fragment.
         */
        CORRUPT_FRAGMENT_ERROR(StandardErrorCode.SAMPLE_ERROR),
        /**
         * Thrown when we try to copy nal size from src buffer to dst buffer and we find that
         * the dst buffer, with position and limit set, does not have enough bytes remaining to
         * hold the nal size.
         */
        SAMPLE_ADAPTION_FAILURE_DST_BUFFER_SIZE_TOO_SMALL(StandardErrorCode.SAMPLE_ERROR),
        /**
         * Thrown when we try to copy nal size from src buffer to dst buffer and we find that
         * the src buffer, with position and limit set, does not have enough bytes remaining to
         * hold the nal size.
         */
        SAMPLE_ADAPTION_FAILURE_SRC_BUFFER_SIZE_TOO_SMALL(StandardErrorCode.SAMPLE_ERROR),
        /**
         * Thrown when we try to copy nal sample from src buffer to dst buffer and we find
         * the src buffer, with position and limit set, does not have any bytes remaining.
         */
        SAMPLE_ADAPTION_FAILURE_SRC_BUFFER_SIZE_ZERO(StandardErrorCode.SAMPLE_ERROR),
        /**
         * Thrown when we try to copy nal sample from src buffer to dst buffer and we find
         * that the length of nal sample is zero.
         */
        SAMPLE_ADAPTION_FAILURE_NAL_SIZE_EMPTY(StandardErrorCode.SAMPLE_ERROR),
        /**
         * Thrown when we try to copy nal sample from src buffer to dst buffer and we find
         * that the length of nal sample exceeds the sample data size.
         */
        SAMPLE_ADAPTION_FAILURE_NAL_SIZE_GREATER_THAN_SAMPLE_SIZE(StandardErrorCode.SAMPLE_ERROR),
        /**
         * Thrown when we try to copy nal sample from src buffer to dst buffer and we find
         * that the length of nal sample exceeds dst buffer size.
         */
        SAMPLE_ADAPTION_FAILURE_NAL_SIZE_GREATER_THAN_DST_BUFFER_SIZE(StandardErrorCode.SAMPLE_ERROR),
        /**
         * Thrown when we try to copy nal sample from src buffer to dst buffer and we find
         * that the dst buffer size is smaller than unit length size + src sample size.
         */
        SAMPLE_ADAPTION_FAILURE_SIZE_AFTER_COPY_GREATER_THAN_DST_BUFFER_SIZE(StandardErrorCode.SAMPLE_ERROR),
        /**
         * Thrown when we try to copy nal sample from src buffer to dst buffer and we find
         * that the number of bytes copied does not match expected src size.
         */
        SAMPLE_ADAPTION_FAILURE_BYTES_COPIED_NOT_EQUAL_TO_SRC_BUFFER_SIZE(StandardErrorCode.SAMPLE_ERROR),
        /**
         * Thrown if an error occurs in frame adaption process.
         */
        SAMPLE_ADAPTION_FAILURE(StandardErrorCode.SAMPLE_ERROR);

        /**
         * Several internal errors share one external code. For example, every SAMPLE_ADAPTION_*
         * constant and CORRUPT_FRAGMENT_ERROR map to SAMPLE_ERROR, and three renderer decryption
         * failures map to DECRYPTION_FAILURE. The external code alone cannot tell them apart;
         * toReportableString can.
         */
        private final MediaErrorCode mErrorCode;
        /**
         * Constants declared without an argument fall back to PLAYBACK_RENDERER_ERROR. This
         * includes INTERNAL_FATAL_ERROR and UNHANDLED_SHUTDOWN_ACTION, not only the renderer
         * errors.
         */
        private PlaybackError() {
            this(StandardErrorCode.PLAYBACK_RENDERER_ERROR);
        }
        PlaybackError(@Nonnull final MediaErrorCode errorCode) {
            this.mErrorCode = errorCode;
        }
        @Override
        public MediaErrorCode getExternalCode() {
            return this.mErrorCode;
        }

        @Nonnull
        @Override
        public String toReportableString() {
            // Built from the constant name, e.g. "PlaybackError:RENDERER_DECODER_STALLED", so
            // renaming a constant changes the reported string.
            return String.format("PlaybackError:%s", this.name());
        }
    }
}
