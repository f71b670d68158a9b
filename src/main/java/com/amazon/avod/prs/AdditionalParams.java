package com.amazon.avod.prs;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * An interface that is implemented if any PRS calls need additional key values set.
 */
public interface AdditionalParams {

    /**
     * Keys for entries in getPostBodyParams maps.
     */
    class PostBodyParams {
        public static final String PLAYBACK_TOKEN = "playbackToken";
    }

    boolean hasPostBodyParams();
    boolean hasQueryStringParams();
    boolean hasPlaybackToken();
    boolean hasTerminatorId();

    @Nonnull
    Map<String, String> getPostBodyParams();

    @Nonnull
    Map<String, String> getQueryStringParams();

    /**
     * May be null when hasPlaybackToken() returns false, so check that first.
     */
    String getPlaybackToken();
    
    String getTerminatorId();
}
