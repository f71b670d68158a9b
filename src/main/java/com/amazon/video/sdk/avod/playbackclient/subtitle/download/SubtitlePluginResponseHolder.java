package com.amazon.video.sdk.avod.playbackclient.subtitle.download;

import com.amazon.avod.media.download.plugin.PluginLoadStatus;
import com.amazon.avod.media.download.plugin.PluginLoadStatusImpl;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * What the subtitle plugin's actions learn during one load: the log they fill in, whether the
 * title has subtitles, and whether the load was cancelled. The plugin turns it into its
 * {@link SubtitlePluginLoadStatus} when the actions are done.
 */
public class SubtitlePluginResponseHolder {
    private final SubtitlePluginLog.Builder mSubtitleLogBuilder = SubtitlePluginLog.newBuilder();
    private volatile PluginLoadStatus.Availability mAvailability = PluginLoadStatus.Availability.UNAVAILABLE;
    @Nullable
    private volatile PluginLoadStatus.CancellationReason mCancellationReason;

    @Nonnull
    public SubtitlePluginLog.Builder getSubtitleLogBuilder() {
        return mSubtitleLogBuilder;
    }

    public void setPluginAvailability(@Nonnull final PluginLoadStatus.Availability availability) {
        mAvailability = Preconditions.checkNotNull(availability, "availability");
    }

    public void transitionToCancelled(@Nonnull final PluginLoadStatus.CancellationReason reason) {
        mCancellationReason = Preconditions.checkNotNull(reason, "reason");
    }

    /**
     * @param source where the subtitle files came from
     * @return cancelled with its reason if the load was cancelled, else loaded
     */
    @Nonnull
    public SubtitlePluginLoadStatus toLoadStatus(@Nonnull final PluginLoadStatus.Source source) {
        final PluginLoadStatus.CancellationReason reason = mCancellationReason;
        final PluginLoadStatus status = reason != null
                ? PluginLoadStatusImpl.Factory.buildCancelledStatus(mAvailability, source, reason)
                : PluginLoadStatusImpl.Factory.buildGenericStatus(mAvailability, PluginLoadStatus.Status.LOADED, source);
        return new SubtitlePluginLoadStatus(status, mSubtitleLogBuilder.build());
    }
}
