/*
 * Turns a set of subtitle presets into render presets: create wraps each SubtitlePreset in a
 * SubtitleRenderPreset, in the order getPresets yields them, and tags the result with the
 * AIV_SERVICE source. Empty input gives an empty list with that source.
 */
package com.amazon.video.sdk.avod.playbackclient.subtitle.views.util;

import android.content.Context;

import com.amazon.avod.playbackclient.subtitle.SubtitlePresetSource;
import com.amazon.video.sdk.avod.playbackclient.subtitle.SubtitlePreset;
import com.amazon.video.sdk.avod.playbackclient.subtitle.SubtitlePresets;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

/**
 * Makes the render presets of the video service's subtitle presets.
 */
public class SubtitleRenderPresetsAivFactory {
    public SubtitleRenderPresetsAivFactory(@Nonnull final Context context) {
        // The context is only checked for null; it is not kept.
        Preconditions.checkNotNull(context, "context");
    }

    @Nonnull
    public SubtitleRenderPresets create(@Nonnull final SubtitlePresets presets) {
        Preconditions.checkNotNull(presets, "presets");
        final ImmutableList.Builder<SubtitleRenderPreset> renderPresets = ImmutableList.builder();
        for (final SubtitlePreset preset : presets.getPresets()) {
            renderPresets.add(new SubtitleRenderPreset(preset));
        }
        // The builder's list is already immutable, so the copy in the SubtitleRenderPresets
        // constructor holds the same entries.
        return new SubtitleRenderPresets(SubtitlePresetSource.AIV_SERVICE, renderPresets.build());
    }
}
