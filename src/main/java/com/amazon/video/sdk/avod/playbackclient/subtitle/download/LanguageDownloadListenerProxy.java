/*
 * Forwards each download notice unchanged to every listener in the inherited SetListenerProxy set.
 */
package com.amazon.video.sdk.avod.playbackclient.subtitle.download;

import com.amazon.avod.core.Subtitle;
import com.amazon.avod.listeners.SetListenerProxy;

import java.io.File;

/**
 * Forwards each download to every listener registered with the proxy.
 */
public class LanguageDownloadListenerProxy extends SetListenerProxy<LanguageDownloadListener>
        implements LanguageDownloadListener {
    @Override
    public void onLanguageDownload(final Subtitle subtitle, final long downloadTimeMillis, final File downloadedFile) {
        // Every listener gets the same File and time; a listener that throws ends the loop for the
        // rest.
        for (final LanguageDownloadListener listener : getListeners()) {
            listener.onLanguageDownload(subtitle, downloadTimeMillis, downloadedFile);
        }
    }
}
