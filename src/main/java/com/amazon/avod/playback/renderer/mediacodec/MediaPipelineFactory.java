package com.amazon.avod.playback.renderer.mediacodec;

import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.playback.android.AndroidVideoSurface;
import com.amazon.avod.media.playback.avsync.MediaClock;
import com.amazon.avod.media.playback.pipeline.MediaPipeline;
import com.amazon.avod.media.playback.pipeline.MediaPipelineContext;
import com.amazon.avod.media.playback.source.MediaSource;
import com.amazon.avod.media.playback.support.MediaCodecDeviceCapabilityDetector;
import com.amazon.avod.media.playback.util.VideoConfig;
import com.amazon.avod.util.DLog;

import java.util.concurrent.ScheduledExecutorService;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Makes the media pipeline of one track of the MediaCodec renderer.
 */
class MediaPipelineFactory {
    private static final MediaPipelineFactory INSTANCE = new MediaPipelineFactory();

    @Nonnull
    static MediaPipelineFactory getInstance() {
        return INSTANCE;
    }

    private MediaPipelineFactory() {
        // singleton
    }

    /**
     * The pipeline is a decoder stand-in: the surface, audio session, executor and capabilities a
     * platform decoder would use are not needed by it, and it is always driven synchronously.
     */
    @Nonnull
    MediaPipeline newMediaPipeline(@Nonnull final MediaSource source,
            @Nonnull final MediaSystemSharedContext context,
            @Nonnull final MediaClock mediaClock,
            @Nonnull final MediaPipelineContext pipelineContext,
            @Nonnull final AndroidVideoSurface surfaceCreator,
            final boolean isAudio,
            @Nonnull final VideoConfig videoConfig,
            @Nullable final Integer audioSessionId,
            @Nonnull final ScheduledExecutorService executor,
            final boolean isAsyncModeEnabled,
            @Nonnull final MediaCodecDeviceCapabilityDetector capabilityDetector) {
        DLog.logf("Creating %s pipeline for %s (audio session %s)", isAudio ? "audio" : "video", videoConfig, audioSessionId);
        return new MediaPipeline(source, mediaClock, pipelineContext, isAudio);
    }
}
