/*
 * Callbacks announcing an audio track change as it starts and then its outcome.
 */
package com.amazon.avod.playback;

import com.google.common.base.Optional;
import javax.annotation.Nonnull;

public interface AudioTrackChangeListener {
    enum Status {
        SUCCESS,
        FAILURE
    }

    /**
     * Either dubbing locale is an Optional and may be absent.
     */
    void onAudioTrackChangeStarted(@Nonnull Optional<String> oldDubbingLocale, @Nonnull Optional<String> newDubbingLocale);

    void onAudioTrackChangeCompleted(@Nonnull Status status);
}
