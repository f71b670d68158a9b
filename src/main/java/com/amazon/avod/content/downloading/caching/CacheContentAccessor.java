package com.amazon.avod.content.downloading.caching;

import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.downloading.progressive.DownloadContentAccessor;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.smoothstream.downloading.DownloadTaskFactory;
import com.amazon.avod.content.urlvending.ContentUrlSelector;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.framework.platform.FileSystem;

/**
 * Content accessor for content cache sessions: downloads the content ahead of playback into the cache, with the
 * disk space check and retry rules of a download.
 */
public class CacheContentAccessor extends DownloadContentAccessor {
    public CacheContentAccessor(final ContentManagementEventBus contentManagementEventBus,
            final DownloadTaskFactory downloadTaskFactory, final SmoothStreamingPlaybackConfig config,
            final FileSystem fileSystem, final DownloadService downloadService, final ContentUrlSelector urlSelector) {
        super(contentManagementEventBus, downloadTaskFactory, fileSystem, config, downloadService, urlSelector);
    }
}
