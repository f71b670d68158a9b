package com.amazon.avod.ads.parser.vast;

import java.net.URI;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A VAST document: its ads, and the error URIs given when it has none.
 */
public class VastDocument {
    private final String mVersion;
    private final List<VastAd> mAds;
    private final List<URI> mErrors;

    public VastDocument(final String version, @Nonnull final List<VastAd> ads, @Nonnull final List<URI> errors) {
        mVersion = version;
        mAds = ads;
        mErrors = errors;
    }

    public String getVersion() {
        return mVersion;
    }

    @Nonnull
    public List<VastAd> getAds() {
        return mAds;
    }

    @Nonnull
    public List<URI> getErrors() {
        return mErrors;
    }
}
