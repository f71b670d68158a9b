package com.amazon.video.sdk.avod.playbackclient.subtitle.views.util;

import com.amazon.avod.playbackclient.subtitle.SubtitlePresetSource;
import com.amazon.video.sdk.avod.playbackclient.subtitle.SubtitlePreset;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

/**
 * Gives the render presets that stand for the device's own caption settings.
 */
public class SubtitleRenderPresetsDeviceRetriever {
    /**
     * Without the device's caption settings, the device's one preset is the default style.
     */
    public static final SubtitleRenderPresetsDeviceRetriever DEFAULT_RETRIEVER = new SubtitleRenderPresetsDeviceRetriever();

    @Nonnull
    public SubtitleRenderPresets getDefaultPresets() {
        return new SubtitleRenderPresets(SubtitlePresetSource.DEVICE,
                ImmutableList.of(new SubtitleRenderPreset(SubtitlePreset.DEFAULT)));
    }
}
