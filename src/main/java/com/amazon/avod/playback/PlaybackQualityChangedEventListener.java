/*
 * Callbacks for changes of video quality and audio quality, each with the former quality and an
 * event context, and for switches of dynamic range to or from HDR.
 */
package com.amazon.avod.playback;

import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.VideoResolution;

public interface PlaybackQualityChangedEventListener {
    void onVideoQualityChanged(int oldQuality, VideoResolution oldResolution, VideoResolution[] availableQualities, PlaybackEventContext eventContext);

    void onAudioQualityChanged(int oldQuality, AudioFormat audioFormat, PlaybackEventContext context);

    void onDynamicRangeChange(boolean isHdr);
}
