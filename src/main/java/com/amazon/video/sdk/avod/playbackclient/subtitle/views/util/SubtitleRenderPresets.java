/*
 * Pairs a preset source with a fixed, ordered list of render presets. The constructor rejects null
 * arguments and copies the list into an immutable one, so later changes to the caller's list don't
 * show here, and getList hands out that same unmodifiable list on every call. toString prints both
 * parts for logging.
 */
package com.amazon.video.sdk.avod.playbackclient.subtitle.views.util;

import com.amazon.avod.playbackclient.subtitle.SubtitlePresetSource;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * The render presets offered by one source, in the order the user picks them by number.
 */
public class SubtitleRenderPresets {
    private final SubtitlePresetSource mPresetSource;
    private final ImmutableList<SubtitleRenderPreset> mPresets;

    public SubtitleRenderPresets(@Nonnull final SubtitlePresetSource presetSource,
            @Nonnull final List<SubtitleRenderPreset> presets) {
        mPresetSource = Preconditions.checkNotNull(presetSource, "presetSource");
        // ImmutableList.copyOf also throws on a null element, so every entry of the list is
        // non-null.
        mPresets = ImmutableList.copyOf(Preconditions.checkNotNull(presets, "presets"));
    }

    @Nonnull
    public SubtitlePresetSource getPresetSource() {
        return mPresetSource;
    }

    @Nonnull
    public ImmutableList<SubtitleRenderPreset> getList() {
        return mPresets;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("source", mPresetSource).add("presets", mPresets).toString();
    }
}
