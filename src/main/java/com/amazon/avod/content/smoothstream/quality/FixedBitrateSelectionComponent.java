package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.quality.defaults.DefaultQualityConfiguration;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Ignores the level chosen so far and always takes the session's configured quality: the video
 * quality for video streams, the configured audio quality for any other stream. The configured
 * level is mapped onto the levels of the fragment being selected for.
 */
public class FixedBitrateSelectionComponent implements StreamingBitrateSelectionComponent {
    private final DefaultQualityConfiguration mQualityConfig;
    private ContentSessionContext mContext;

    public FixedBitrateSelectionComponent(@Nonnull final DefaultQualityConfiguration qualityConfig) {
        mQualityConfig = Preconditions.checkNotNull(qualityConfig, "qualityConfig");
    }

    @Override
    public void initialize(@Nonnull final ContentSessionContext context) {
        mContext = Preconditions.checkNotNull(context, "context");
    }

    @Override
    public QualityLevel selectQuality(final StreamingBitrateSelectionState state, final QualityLevel heuristic) {
        final StreamIndex stream = state.getStream();
        final QualityLevel fixed = stream.isVideo()
                ? mQualityConfig.getVideoQuality(mContext)
                : mQualityConfig.getAudioQuality(mContext, stream);
        if (fixed == null) {
            return heuristic;
        }
        return stream.getQualityLevel(state.getFragmentNumber(), fixed);
    }
}
