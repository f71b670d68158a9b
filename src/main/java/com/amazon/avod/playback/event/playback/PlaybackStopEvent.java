/*
 * Records where playback stopped, optionally with the DRM asset id and title id; the shorter
 * constructors pass null for whatever they omit.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.event.PlaybackEvent;

public class PlaybackStopEvent extends PlaybackEvent {

    // May be null
    private final String mDrmAssetId;
    /**
     * Null unless the three-argument constructor was given a title id.
     */
    private final String mTitleId;

    public PlaybackStopEvent(final TimeSpan playbackPosition) {
        this(playbackPosition, null, null);
    }

    public PlaybackStopEvent(final TimeSpan playbackPosition, final String drmAssetId) {
        this(playbackPosition, drmAssetId, null);
    }

    public PlaybackStopEvent(final TimeSpan playbackPosition, final String drmAssetId, final String titleId) {
        // Only the position goes to PlaybackEvent, and no value here is checked for null.
        super(playbackPosition);
        mDrmAssetId = drmAssetId;
        mTitleId = titleId;
    }

    /**
     * @return Id of the DRM asset, may return null
     */
    public String getDrmAssetId() {
        return mDrmAssetId;
    }

    public String getTitleId() {
        return mTitleId;
    }
}
