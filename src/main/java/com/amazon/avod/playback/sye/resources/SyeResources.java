/*
 * Gathers the channel id, consumption id, CDN name and frontend URL/credential pairs for a SYE
 * session from a video specification. fromSpecs checks that CDNs and a channel id exist and takes
 * both ids from the first CDN. It collects pairs only from CDNs that have both a URL and a token.
 */
package com.amazon.avod.playback.sye.resources;

import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.syeurlvendingservice.type.Cdn;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * A data class for the resources pertaining specifically to a SYE backed session.
 */
public class SyeResources {
    private static final String DEFAULT_CDN_NAME = "NoCdnProvided";
    private static final String DEFAULT_URL_SET_ID = "NoUrlSetIdProvided";

    private final String mChannelId;
    /**
     * Holds the list passed in. getUrlCredentialPairs returns this same reference.
     */
    private final List<FrontendResource> mFrontendResrources;
    private final String mConsumptionId;
    private final String mCdn;

    public SyeResources(@Nonnull final String channelId,
                        @Nonnull final List<FrontendResource> frontendResources,
                        @Nonnull final String consumptionId,
                        @Nonnull final String cdn) {
        mChannelId = Preconditions.checkNotNull(channelId, "channelId");
        mFrontendResrources = Preconditions.checkNotNull(frontendResources, "frontendResources");
        mConsumptionId = Preconditions.checkNotNull(consumptionId, "consumptionId");
        mCdn = Preconditions.checkNotNull(cdn, "cdn");
    }

    public @Nonnull String getChannelId() {
        return mChannelId;
    }

    public @Nonnull List<FrontendResource> getUrlCredentialPairs() {
        return mFrontendResrources;
    }

    public @Nonnull String getConsumptionId() {
        return mConsumptionId;
    }

    public @Nonnull String getCdn() {
        return mCdn;
    }

    public static SyeResources fromSpecs(final @Nonnull VideoSpecification spec) {
        Preconditions.checkNotNull(spec, "spec cannot be null");

        final List<Cdn> cdnUrls = spec.getSyeUrls();
        Preconditions.checkArgument(cdnUrls != null && !cdnUrls.isEmpty(), "sye url must exist");

        final String channelId = spec.getVCID();
        // A null channel id throws IllegalArgumentException rather than NullPointerException.
        Preconditions.checkArgument(channelId != null, "vcid must exist");

        // The url set id and cdn name are taken from the first cdn.
        final Cdn firstCdn = cdnUrls.get(0);
        // The first CDN's urlSetId becomes the consumption id. A missing value, like a missing
        // cdnName below, falls back to a placeholder constant instead of failing.
        final String consumptionId = firstCdn.urlSetId.or(DEFAULT_URL_SET_ID);
        final String cdn = firstCdn.cdnName.or(DEFAULT_CDN_NAME);

        final ImmutableList.Builder<FrontendResource> pairBuilder = ImmutableList.builder();
        // A CDN that lacks either a URL or a token is skipped silently. The list can therefore be
        // empty even though at least one CDN exists, e.g. two CDNs where only one has a token
        // yield one pair.
        for (final Cdn url : cdnUrls) {
            final String frontendUrl = url.frontendUrl.orNull();
            final String credential  = url.token.orNull();
            if (frontendUrl != null && credential != null) {
                pairBuilder.add(new FrontendResource(frontendUrl, credential));
            }
        }
        return new SyeResources(channelId, pairBuilder.build(), consumptionId, cdn);
    }
}
