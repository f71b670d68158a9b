package com.amazon.video.sdk.avod.playbackclient.subtitle;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * The subtitle style presets the user chooses from, in order.
 */
public class SubtitlePresets {
    /**
     * The app's own presets: the default style, then the three system styles.
     */
    public static final SubtitlePresets DEFAULT_PRESETS = new SubtitlePresets(ImmutableList.of(
            SubtitlePreset.DEFAULT,
            SubtitlePreset.SYSTEM_PRESET_1,
            SubtitlePreset.SYSTEM_PRESET_2,
            SubtitlePreset.SYSTEM_PRESET_3));

    private final ImmutableList<SubtitlePreset> mPresets;

    public SubtitlePresets(@Nonnull final List<SubtitlePreset> presets) {
        mPresets = ImmutableList.copyOf(Preconditions.checkNotNull(presets, "presets"));
    }

    @Nonnull
    public ImmutableList<SubtitlePreset> getPresets() {
        return mPresets;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("presets", mPresets).toString();
    }
}
