package com.amazon.avod.playback.rights;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.renderer.RendererSchemeType;

/**
 * A functional interface for validating the rights to playback the content
 */

public interface PlaybackRightsValidator {
    /**
     * Validates the rights to playback the content
     *
     * @param contentSession The current content session
     * @param asin The id of the playing content
     * @param playbackEventReporter A playback event reporter
     * @param schemeType The renderer scheme type
     *
     * @throws MediaException if the playback rights are not valid
     */
    void validate(
            final ContentSession contentSession,
            final String      asin,
            final PlaybackEventReporter        playbackEventReporter,
            final RendererSchemeType schemeType)
            throws MediaException;
}
