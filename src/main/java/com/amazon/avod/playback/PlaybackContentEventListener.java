/*
 * Callbacks for content metadata (available video tracks, duration) and for a finished download.
 */
package com.amazon.avod.playback;

import com.amazon.avod.media.VideoResolution;

public interface PlaybackContentEventListener {
    void onContentMetadataAvailable(VideoResolution[] availableTracksMetadata, double duration);

    void onContentDownloaded();
}
