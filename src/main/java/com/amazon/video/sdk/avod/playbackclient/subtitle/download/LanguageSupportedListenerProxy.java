/*
 * Forwards the available-language sets to every listener registered in the inherited
 * SetListenerProxy set, so one call reaches many listeners.
 */
package com.amazon.video.sdk.avod.playbackclient.subtitle.download;

import com.amazon.avod.listeners.SetListenerProxy;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleLanguage;
import com.google.common.collect.ImmutableSet;

import javax.annotation.Nonnull;

/**
 * Forwards the offered languages to every listener registered with the proxy.
 */
public class LanguageSupportedListenerProxy extends SetListenerProxy<LanguageSupportedListener>
        implements LanguageSupportedListener {
    @Override
    public void onLanguagesAvailable(@Nonnull final ImmutableSet<SubtitleLanguage> subtitleLanguages,
            @Nonnull final ImmutableSet<SubtitleLanguage> narrativeLanguages) {
        // Each listener gets the same two immutable sets, so no listener can change what the next
        // one sees.
        for (final LanguageSupportedListener listener : getListeners()) {
            listener.onLanguagesAvailable(subtitleLanguages, narrativeLanguages);
        }
    }
}
