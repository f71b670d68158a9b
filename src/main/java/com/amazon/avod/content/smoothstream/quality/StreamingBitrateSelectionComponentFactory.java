package com.amazon.avod.content.smoothstream.quality;

/**
 * Builds the component sets for the streams of a session.
 */
public interface StreamingBitrateSelectionComponentFactory {
    StreamingBitrateSelectionComponentSet newVideoComponentSet(boolean isDash);

    StreamingBitrateSelectionComponentSet newAudioComponentSet(boolean isDash);

    StreamingBitrateSelectionComponentSet newDownloadVideoComponentSet(boolean isDash);

    StreamingBitrateSelectionComponentSet newDownloadAudioComponentSet(boolean isDash);
}
