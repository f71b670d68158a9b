/*
 * Forwards each subtitle data-load response to every SubtitleLoadListener held by the
 * SetListenerProxy base, so a single listener reference can reach many receivers.
 */
package com.amazon.video.sdk.avod.playbackclient.subtitle.download;

import com.amazon.avod.listeners.SetListenerProxy;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleCollection;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleLanguage;
import com.amazon.video.sdk.avod.playbackclient.activity.feature.PlaybackSubtitleFeature;
import com.google.common.base.Optional;

public class SubtitleLoadListenerProxy extends SetListenerProxy<PlaybackSubtitleFeature.SubtitleLoadListener>
        implements PlaybackSubtitleFeature.SubtitleLoadListener {
    /** {@inheritDoc} */
    @Override
    public void onDataLoadResponded(
            final SubtitleLanguage subtitleLanguage,
            final SubtitleCollection subtitleCollection,
            final Optional<Long> startTimeFraction,
            final Optional<Long> endTimeFraction) {
        // Arguments pass through unchanged, in the order getListeners returns them; an exception
        // from one listener stops delivery to the ones after it.
        for (final PlaybackSubtitleFeature.SubtitleLoadListener listener : getListeners()) {
            listener.onDataLoadResponded(subtitleLanguage, subtitleCollection, startTimeFraction, endTimeFraction);
        }
    }
}
