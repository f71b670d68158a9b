package com.amazon.avod.playback.subtitles;

import java.nio.ByteBuffer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Receives the subtitle fragments that the subtitles engine hands out for rendering.
 */
public interface SubtitlesListener {
    /**
     * @param payload the fragment's subtitle document
     * @param startTimeInMs where the fragment starts on the timeline
     * @param endTimeInMs where it ends
     * @param avSyncOffsetInMilliseconds the offset between the audio/video timeline and the
     *                                   fragment's own times
     * @param subtitlesLanguage the language of the fragment
     */
    void onRenderSubtitles(@Nonnull ByteBuffer payload, long startTimeInMs, long endTimeInMs,
            long avSyncOffsetInMilliseconds, @Nullable String subtitlesLanguage);
}
