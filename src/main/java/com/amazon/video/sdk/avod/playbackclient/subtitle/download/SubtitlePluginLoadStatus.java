/*
 * Pairs a plugin load status with its SubtitlePluginLog; both are required at construction and
 * never change afterward.
 */
package com.amazon.video.sdk.avod.playbackclient.subtitle.download;

import com.amazon.avod.media.download.plugin.PluginLoadStatus;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * A class representing subtitle plugin load status.
 */
public class SubtitlePluginLoadStatus {
    private final PluginLoadStatus mPluginLoadStatus;
    private final SubtitlePluginLog mPluginLog;

    public SubtitlePluginLoadStatus(@Nonnull final PluginLoadStatus pluginLoadStatus,
                                    @Nonnull final SubtitlePluginLog pluginLog) {
        // Null for either argument throws a NullPointerException here, so getLoadingStatus never
        // returns null.
        mPluginLoadStatus = Preconditions.checkNotNull(pluginLoadStatus, "Plugin load status cannot be null");
        mPluginLog = Preconditions.checkNotNull(pluginLog, "Plugin log cannot be null");
    }

    /**
     * @return The subtitle loading status.
     */
    @Nonnull
    public PluginLoadStatus getLoadingStatus() {
        return mPluginLoadStatus;
    }

}
