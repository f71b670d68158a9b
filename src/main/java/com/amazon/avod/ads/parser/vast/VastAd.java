package com.amazon.avod.ads.parser.vast;

import java.net.URI;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An Ad element, holding either an InLine or a Wrapper. A wrapper names the URI of the VAST document
 * it wraps; an inline ad has none.
 */
public class VastAd {
    private final String mId;
    private final Integer mSequence;
    private final String mAdSystem;
    private final URI mVastAdTagUri;
    private final List<URI> mImpressions;
    private final List<URI> mErrors;
    private final List<VastInlineCreative> mCreatives;
    private final List<VastExtension> mExtensions;

    public VastAd(@Nullable final String id, @Nullable final Integer sequence, @Nullable final String adSystem,
            @Nullable final URI vastAdTagUri, @Nonnull final List<URI> impressions, @Nonnull final List<URI> errors,
            @Nonnull final List<VastInlineCreative> creatives, @Nonnull final List<VastExtension> extensions) {
        mId = id;
        mSequence = sequence;
        mAdSystem = adSystem;
        mVastAdTagUri = vastAdTagUri;
        mImpressions = impressions;
        mErrors = errors;
        mCreatives = creatives;
        mExtensions = extensions;
    }

    @Nullable
    public String getId() {
        return mId;
    }

    /**
     * @return the position of the ad in its pod, or null for a stand-alone (buffet) ad.
     */
    @Nullable
    public Integer getSequence() {
        return mSequence;
    }

    @Nullable
    public String getAdSystem() {
        return mAdSystem;
    }

    public boolean isWrapper() {
        return mVastAdTagUri != null;
    }

    @Nullable
    public URI getVastAdTagUri() {
        return mVastAdTagUri;
    }

    @Nonnull
    public List<URI> getImpressions() {
        return mImpressions;
    }

    @Nonnull
    public List<URI> getErrors() {
        return mErrors;
    }

    @Nonnull
    public List<VastInlineCreative> getCreatives() {
        return mCreatives;
    }

    @Nonnull
    public List<VastExtension> getExtensions() {
        return mExtensions;
    }
}
