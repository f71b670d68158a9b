/*
 * An AdditionalParams value that adds nothing. Every has method returns false, the maps are empty
 * and the token and terminator id are null. With it, buildRequest sends a GET with only the
 * required fields and no terminator id.
 */
package com.amazon.avod.prs;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class NoAdditionalParams implements AdditionalParams {

    /**
     * One shared instance serves every caller; it holds no fields, so sharing cannot leak state
     * between requests.
     */
    private static final NoAdditionalParams INSTANCE = new NoAdditionalParams();

    public static NoAdditionalParams instance() {
        return INSTANCE;
    }

    private NoAdditionalParams() {
        // to prevent outside construction.
    }

    @Nonnull
    @Override
    public Map<String, String> getPostBodyParams() {
        // Collections.emptyMap is immutable, so any attempt to put into the returned map throws
        // UnsupportedOperationException.
        return Collections.emptyMap();
    }

    @Nonnull
    @Override
    public Map<String, String> getQueryStringParams() {
        return Collections.emptyMap();
    }

    @Nullable
    @Override
    public String getPlaybackToken() {
        return null;
    }

    @Override
    public String getTerminatorId() {
        // Returns null, in step with hasTerminatorId returning false.
        return null;
    }

    @Override
    public boolean hasPlaybackToken() {
        return false;
    }

    @Override
    public boolean hasPostBodyParams() {
        return false;
    }

    @Override
    public boolean hasQueryStringParams() {
        return false;
    }

    @Override
    public boolean hasTerminatorId() {
        return false;
    }
}
