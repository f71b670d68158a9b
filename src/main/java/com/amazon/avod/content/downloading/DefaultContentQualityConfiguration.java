package com.amazon.avod.content.downloading;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.smoothstream.manifest.AudioQualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel;
import com.amazon.avod.content.smoothstream.quality.defaults.DefaultQualityConfiguration;

import javax.annotation.Nonnull;

/**
 * Default qualities taken from the session's stream selections: for video the highest level of the selected
 * video stream that fits the largest resolution the session offers; for audio the level selected for the stream.
 */
public class DefaultContentQualityConfiguration implements DefaultQualityConfiguration {
    @Nonnull
    @Override
    public VideoQualityLevel getVideoQuality(@Nonnull final ContentSessionContext context) {
        return context.getStreamSelections().getVideoStream()
                .getClosestQualityLevelWithResolutionCap(0, Integer.MAX_VALUE, context.getMaxResolution());
    }

    @Override
    public AudioQualityLevel getAudioQuality(@Nonnull final ContentSessionContext context,
                                             @Nonnull final StreamIndex audioStream) {
        return context.getStreamSelections().getSelectedAudioQualityLevelForStreamIndex(audioStream);
    }
}
