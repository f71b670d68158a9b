package com.amazon.avod.playback.sye.listeners;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.valvovik.sye.syeClient.generated.enums.cEA608.ChannelIndex;
import com.valvovik.sye.syeClient.playerListeners.IClosedCaptionListener;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Caches the closed caption channels (CEA-608) that the live stream last reported. Reads and
 * writes are guarded by one lock, so the getter can be called from any thread.
 */
public class SubtitleTracksHolder implements IClosedCaptionListener {
    private final Object mMutex = new Object();
    private ImmutableList<ChannelIndex> mChannels = ImmutableList.of();

    @Override
    public void onAvailableClosedCaptionsChannels(final List<? extends ChannelIndex> channels) {
        Preconditions.checkNotNull(channels, "channels");
        synchronized (mMutex) {
            mChannels = ImmutableList.copyOf(channels);
        }
    }

    @Nonnull
    public ImmutableList<ChannelIndex> getClosedCaptionChannels() {
        synchronized (mMutex) {
            return mChannels;
        }
    }
}
