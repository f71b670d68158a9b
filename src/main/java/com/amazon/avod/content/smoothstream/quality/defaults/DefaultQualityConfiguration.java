package com.amazon.avod.content.smoothstream.quality.defaults;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.smoothstream.manifest.AudioQualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel;

import javax.annotation.Nonnull;

/**
 * The quality levels a content session configures its decoders and first estimates with, before adaptive
 * selection picks the levels fragment by fragment.
 */
public interface DefaultQualityConfiguration {
    /**
     * @return the highest video quality level the session may play.
     */
    @Nonnull
    VideoQualityLevel getVideoQuality(@Nonnull ContentSessionContext context);

    /**
     * @return the quality level selected for the given audio stream of the session.
     */
    AudioQualityLevel getAudioQuality(@Nonnull ContentSessionContext context, @Nonnull StreamIndex audioStream);
}
