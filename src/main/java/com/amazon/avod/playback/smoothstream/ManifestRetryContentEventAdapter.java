package com.amazon.avod.playback.smoothstream;

import com.amazon.avod.content.event.RetriableManifestDownloadErrorEvent;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.playback.PlaybackRestartEvent;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;

import javax.annotation.Nonnull;

/**
 * Turns a content session's failure to download its manifest into a request to restart the
 * player, posted on the playback event transport.
 */
class ManifestRetryContentEventAdapter {
    private final PlaybackEventTransport mEventTransport;

    ManifestRetryContentEventAdapter(@Nonnull final PlaybackEventTransport eventTransport) {
        mEventTransport = Preconditions.checkNotNull(eventTransport, "eventTransport");
    }

    @Subscribe
    public void handleManifestDownloadError(@Nonnull final RetriableManifestDownloadErrorEvent event) {
        DLog.warnf("Manifest download failed, restarting the player: %s", event);
        mEventTransport.postEvent(PlaybackRestartEvent.newManifestDownloadFailedRestartPlayerEvent(event.toString()));
    }
}
