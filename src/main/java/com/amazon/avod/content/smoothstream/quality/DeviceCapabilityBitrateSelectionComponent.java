package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Keeps video within the levels the server-configured clamper for the session's manifest allows.
 */
public class DeviceCapabilityBitrateSelectionComponent implements StreamingBitrateSelectionComponent {
    private final QualityLevelClamperFactory mClamperFactory;
    private QualityLevelClamper mClamper;

    public DeviceCapabilityBitrateSelectionComponent(@Nonnull final QualityLevelClamperFactory clamperFactory) {
        mClamperFactory = Preconditions.checkNotNull(clamperFactory, "clamperFactory");
    }

    @Override
    public void initialize(@Nonnull final ContentSessionContext context) {
        mClamper = mClamperFactory.newServerConfigurableQualityLevelClamper(context.getManifest());
    }

    @Override
    public QualityLevel selectQuality(final StreamingBitrateSelectionState state, final QualityLevel heuristic) {
        if (!state.getStream().isVideo()) {
            return heuristic;
        }
        return clamp(mClamper, heuristic);
    }

    /**
     * A level the clamper does not allow is replaced by its highest playable level when above the
     * allowed ones, by its lowest otherwise.
     */
    static QualityLevel clamp(final QualityLevelClamper clamper, final QualityLevel heuristic) {
        if (clamper == null || clamper.isPlayable(heuristic)) {
            return heuristic;
        }
        final QualityLevel highest = clamper.getHighestPlayableQuality();
        if (heuristic.getBitrate() > highest.getBitrate()) {
            return highest;
        }
        return clamper.getLowestPlayableQuality();
    }
}
