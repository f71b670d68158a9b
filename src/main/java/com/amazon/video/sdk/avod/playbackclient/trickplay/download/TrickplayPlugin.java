package com.amazon.video.sdk.avod.playbackclient.trickplay.download;

import android.content.Context;

import com.amazon.avod.media.downloadservice.DownloadService;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * The player SDK's trickplay plugin: fetches a title's seek preview images into the plugin
 * context's folder.
 */
public class TrickplayPlugin extends com.amazon.avod.playbackclient.trickplay.download.TrickplayPlugin {
    TrickplayPlugin(@Nonnull final DownloadService downloadService) {
        super(downloadService);
    }

    /**
     * Makes a plugin that downloads through the given service.
     */
    public static class PluginProvider {
        private final DownloadService mDownloadService;

        public PluginProvider(@Nonnull final Context context, @Nonnull final DownloadService downloadService) {
            Preconditions.checkNotNull(context, "context");
            mDownloadService = Preconditions.checkNotNull(downloadService, "downloadService");
        }

        @Nonnull
        public TrickplayPlugin get() {
            return new TrickplayPlugin(mDownloadService);
        }
    }
}
