package com.amazon.avod.media.playback.support;

import com.amazon.avod.media.framework.error.InvalidRendererTimestampException;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.util.AudioConfig;
import com.amazon.avod.media.playback.util.VideoConfig;
import com.amazon.avod.media.playback.util.VideoRegion;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.PlaybackZoomLevel;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.sampling.SampleHolder;
import com.amazon.avod.playback.sampling.SampleType;
import com.amazon.avod.util.QALog;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Abstract definition of a video renderer.
 * <p>
 * This definition allows us to create different renderer implementation (ones that uses OMX, Java
 * media codec, etc).
 */
public interface VideoRenderer {
    /** Bit flags describing the status of a video renderer. */
    class RendererStatusFlags {

        /** No renderer status flag is set. */
        public static final int FLAGS_NONE = 0b00000000;
        /** Indicates that the current renderer cannot be reused. */
        public static final int RENDERER_REUSE_NOT_SUPPORTED = 0b00000001;
        /** Indicates that a new renderer instance has been created. */
        public static final int NEW_RENDERER_INSTANCE_CREATED = 1<<3;
        /** Indicates that the OMX client is powered down. */
        public static final int OMX_CLIENT_POWERED_DOWN = 1<<2;
        /** Indicates that AIV Play has been released from the renderer. */
        public static final int AIV_PLAY_RELEASED = 1<<1;

        /**
         * Maps status bits to a QA event. RENDERER_REUSE_NOT_SUPPORTED wins over every other bit,
         * so 0b1001 gives RENDERER_REUSE_NOT_SUPPORTED, not RENDERER_NOT_REUSED.
         */
        public static QALog.QAEvent getQAEvent(final int rendererStatusFlags) {
            if ((rendererStatusFlags & RENDERER_REUSE_NOT_SUPPORTED) != 0) {
                return QALog.QAEvent.RENDERER_REUSE_NOT_SUPPORTED;
            } else if (!((rendererStatusFlags & NEW_RENDERER_INSTANCE_CREATED) != 0
                    || (rendererStatusFlags & AIV_PLAY_RELEASED) != 0
                    || (rendererStatusFlags & OMX_CLIENT_POWERED_DOWN) != 0)) {
                // Reached only when none of bits 1, 2 and 3 is set. FLAGS_NONE (0) therefore
                // counts as reused, and so do bits above bit 3, since they are never tested.
                return QALog.QAEvent.RENDERER_REUSED;
            } else {
                // Any one of NEW_RENDERER_INSTANCE_CREATED (8), OMX_CLIENT_POWERED_DOWN (4) or
                // AIV_PLAY_RELEASED (2) means not reused. For example, 0b0110 lands here.
                return QALog.QAEvent.RENDERER_NOT_REUSED;
            }
        }

        /**
         * Must make the same decision as getQAEvent, in the same precedence, so the reported
         * string and the QA event agree for any flag value. Change both together.
         */
        public static String getReportingString(final int rendererStatusFlags) {
            if ((rendererStatusFlags & RENDERER_REUSE_NOT_SUPPORTED) != 0) {
                return RendererStatus.RENDERER_REUSE_NOT_SUPPORTED;
            } else if (!((rendererStatusFlags & NEW_RENDERER_INSTANCE_CREATED) != 0
                    || (rendererStatusFlags & AIV_PLAY_RELEASED) != 0
                    || (rendererStatusFlags & OMX_CLIENT_POWERED_DOWN) != 0)) {
                // Same rule as getQAEvent: 0 and unknown high bits report as reused.
                return RendererStatus.RENDERER_REUSED;
            } else {
                return RendererStatus.RENDERER_NOT_REUSED;
            }
        }
    }

    /**
     * Reporting strings describing whether a video renderer was reused.
     */
    class RendererStatus {

        /**
         * These literals are the values reported by getReportingString. Changing their text
         * changes what is reported.
         */
        public static final String RENDERER_REUSE_NOT_SUPPORTED = "RendererReuseNotSupported";
        public static final String RENDERER_REUSED = "RendererReused";
        public static final String RENDERER_NOT_REUSED = "RendererNotReused";
    }

    /**
     * Initializes the video renderer.
     *
     * @param codecName
     *          the name of the codec
     * @param frameworkVersion
     *          the framework version
     * @param isDrm
     *          a flag which indicates if video is DRM protected content
     * @return The current flag value of the renderer.
     */
    int initialize (String codecName, String frameworkVersion, boolean isDrm) throws PlaybackException;

    /**
     * Configure different components like OMX client, Audio and Video codecs.
     *
     * @param videoCodecData
     *          video codec data to use
     * @param audioCodecData
     *          audio codec data to use
     * @param useControlGroupSync
     *          use OMX controlGroup based paused synchronization
     * @return The current flag value of the renderer
     */
    int configureCodecs(final VideoConfig videoCodecData, final AudioConfig audioCodecData, boolean useControlGroupSync)
            throws PlaybackException;

    /**
     * Configure output display for the video decoding, rendering, and playing.
     *
     * @param renderingSettings
     *          rendering settings to use
     */
    void configureOutputDisplay(final VideoRenderingSettings renderingSettings) throws PlaybackException;

    /**
     * Configure DRM-related decryption.
     *
     * @param sessionKey
     *          key used to decrypt a content session
     * @param sessionKeyId
     *          keyId of the sessionKey
     * @param sessionHandle
     *          handle of the decryption session
     * @param environment
     *          DRM environment
     * @param drmScheme
     *          DRM scheme used to generate sessionKeyId
     */
    void configureDecryption(byte[] sessionKey, @Nullable byte[] sessionKeyId, @Nullable byte[] sessionHandle,
                             @Nullable String environment, @Nonnull DrmScheme drmScheme) throws PlaybackException;

    /**
     * Whether stream(s) have reached the end.
     *
     * The result is valid only if needsMoreSamplesToStartPlaying() or
     * needsMoreSamplesToContinuePlaying() returned true right before this method was called.
     */
    boolean haveStreamsReachedEnd();

    /**
     * @return whether more samples are needed to start the stream.
     */
    boolean needsMoreSamplesToStartPlaying();

    /**
     * @return whether more samples are needed to continue the stream.
     */
    boolean needsMoreSamplesToContinuePlaying();

    /**
     * Whether the video renderer has run out of samples.
     */
    boolean isOutOfSamples();

    /**
     * @return whether there is space for more samples of the given sample type.
     */
    boolean hasSpaceForMoreSamples(SampleType sampleType);

    /**
     * Submit a sample to the video renderer.
     */
    void submitSample(SampleHolder sample) throws PlaybackException;

    /**
     * Pause the video renderer.
     */
    void pause() throws PlaybackException;

    /**
     * Resume the video renderer.
     */
    void resume() throws PlaybackException;

    /**
     * Set the playback speed of the video renderer.
     */
    void setPlaybackSpeed(float speedValue);

    /**
     * Set window zoom level.
     *
     * @param newZoomLevel
     *          new zoom level
     * @param jumpToLevel
     *          a flag to indicate if level jump needs to happen
     */
    void setZoomLevel(PlaybackZoomLevel newZoomLevel, boolean jumpToLevel) throws PlaybackException;

    /**
     * Flush the video renderer.
     * When the video renderer is flushed, all samples will be discarded. This may be necessary when seeking to a
     * different location in the stream.
     */
    void flush() throws PlaybackException;

    /**
     * @return Video region of the renderer.
     */
    @Nonnull
    VideoRegion getVideoRegion();

    /**
     * Specify a new output video resolution by providing the dimensions of the video region to use.
     *
     * @param videoRegion the video region to use
     */
    void setVideoRegion(@Nonnull VideoRegion videoRegion);

    /**
     * @return The sample type (audio/video... etc) that the renderer requires next.
     */
    SampleType getRequiredNextSampleType();

    /**
     * @return The timestamp of last rendered sample.
     *
     * @throws InvalidRendererTimestampException in case the renderer encountered an error, which made it impossible to fetch
     *             last render timestamp.
     */
    long getLastRenderedTimeStampInNanos() throws InvalidRendererTimestampException;

    /**
     * @return The timestamp of last sample passed to renderer.
     */
    long getLastTimeStampPassedToRendererInNanos(SampleType sampleType);

    /**
     * Returns the bitrate of the renderer for provided sample type.
     *
     * @param sampleType sample type of interest
     * @return bitrate of the renderer
     */
    int getBitrate(SampleType sampleType);

    /**
     * Returns all the codec info.
     *
     * @return codec info for this renderer
     */
    @Nonnull
    String getCodecInfo();

    /**
     * Returns renderer debug info.
     *
     * @return renderer debug info
     */
    @Nonnull
    String getRendererDebugInfo();

    /**
     * Returns renderer capabilities.
     * Renderer capabilities include features known to be supported or unsupported by a device.
     *
     * @return renderer capabilities
     */
    @Nonnull
    default RendererCapabilities getRendererCapabilities() {
        // Renderers that do not override this report no known capabilities.
        return RendererCapabilities.NONE;
    }

    /**
     * Set the volume of the renderer.
     *
     * @param volume volume to set; 1 is max, 0 is muted.
     */
    void setVolume(float volume);

    /**
     * Adds a listener for renderer performance events.
     *
     * @param listener - listener to add
     */
    void addListener(@Nullable RendererPerformanceEventListener listener);

    /**
     * Checks renderer for error state.
     *
     * @param reThrow A flag which indicates if the exception needs to be thrown across
     *                native layers. Sometimes, just asserting on the device state is sufficient
     *                vs  clearing our state via a throw.
     * @throws MediaException based on renderer and media specific error scenarios.
     */
    void checkRendererError(boolean reThrow) throws MediaException;

    /**
     * Re-creates the audio track in the renderer.
     *
     * @throws PlaybackException based on renderer and media specific error scenarios.
     */
    void recreateAudioTrack() throws PlaybackException;

    /**
     * Disposes the renderer.
     *
     * @param shuttingDown if the player using this renderer is shutting down.
     */
    void dispose(boolean shuttingDown);

    /**
     * Returns renderer performance data.
     *
     * @return renderer performance data
     */
    @Nonnull
    RendererPerformanceData getRendererPerformanceData();

    /**
     * Recreates the video track in the renderer.
     */
    void recreateVideoTrack();

    /**
     * Updates HDR related info in renderer.
     *
     * @param isHdr true if HDR available in current media.
     */
    void setHdrStatus(boolean isHdr);
}
