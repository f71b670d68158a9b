package com.amazon.avod.content.downloading.streaming;

import com.amazon.avod.content.downloading.ContentAccessorBase;
import com.amazon.avod.content.downloading.DownloadAvailabilityController;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.smoothstream.downloading.DownloadTaskFactory;
import com.amazon.avod.content.urlvending.ContentUrlSelector;
import com.amazon.avod.media.downloadservice.DownloadService;

/**
 * Content accessor for streaming and live cache sessions: fragments are downloaded as playback needs them, and
 * secondary downloads are allowed as the given controller decides.
 */
public class StreamingContentAccessor extends ContentAccessorBase {
    public StreamingContentAccessor(final DownloadAvailabilityController downloadAvailabilityController,
            final ContentManagementEventBus contentManagementEventBus, final DownloadTaskFactory downloadTaskFactory,
            final DownloadService downloadService, final ContentUrlSelector urlSelector) {
        super(downloadAvailabilityController, contentManagementEventBus, downloadTaskFactory, downloadService, urlSelector);
    }
}
