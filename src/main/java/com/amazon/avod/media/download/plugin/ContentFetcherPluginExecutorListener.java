package com.amazon.avod.media.download.plugin;

import com.amazon.avod.media.TimeSpan;

import javax.annotation.Nonnull;

/**
 * Told when the plugins of a {@link ContentFetcherPluginExecutor} start and finish.
 */
public interface ContentFetcherPluginExecutorListener {
    void onDownloadStart(@Nonnull ContentFetcherPlugin plugin);

    void onDownloadComplete(@Nonnull ContentFetcherPlugin plugin, @Nonnull TimeSpan elapsedTime);
}
