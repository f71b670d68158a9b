/*
 * Callbacks for a playback's lifecycle: prepare and start, each with its data source, plus
 * completion, an error with its media error code, and termination.
 */
package com.amazon.avod.playback;

import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.playback.PlaybackDataSource;
import javax.annotation.Nonnull;

public interface PlaybackEventListener {
    void onPrepared(PlaybackDataSource playbackDataSource);

    void onStarted(@Nonnull PlaybackDataSource playbackDataSource);

    void onCompletion();

    void onError(MediaErrorCode errorCode);

    void onTerminated();
}
