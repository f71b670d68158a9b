package com.amazon.avod.content.urlvending;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Factory class for the {@link ContentUrlSelector}.
 */
public class ContentUrlSelectorFactory {

    private static final String HTTP_PREFIX = "http";
    private static final String HTTPS_PREFIX = "https";

    /**
     * Converts the provided URL into its equivalent HTTPS version.
     */
    @Nonnull
    public static ContentUrl convertToHttpsContentUrl(@Nonnull final ContentUrl contentUrl) {
        Preconditions.checkNotNull(contentUrl, "contentUrl");
        // Only url, session id, CDN name and origin are copied. drm, streaming technology, ads
        // tracking endpoint and the rest fall back to the four-argument constructor's defaults,
        // including durationMillis 0 and startUtcMillis -1.
        return new ContentUrl(convertToHttpsUrl(contentUrl.getUrl()),
                contentUrl.getSessionId(),
                contentUrl.getCdnName(),
                contentUrl.getOrigin()
                );
    }

    /**
     * Simple util to convert HTTP Url String to a HTTPS Url String
     */
    /*package*/ static String convertToHttpsUrl(@Nonnull final String url) {
        Preconditions.checkNotNull(url, "url");
        Preconditions.checkArgument(url.length() > 7,
                "Url length should be at leasth 7 characters long -> http://[something]");
        Preconditions.checkArgument(url.substring(0, "http".length()).equalsIgnoreCase("http"),
                "url should start with http");

        // Any URL whose fifth character is 's' or 'S' is returned unchanged, with its original
        // case.
        if (url.charAt(4) == 's' || url.charAt(4) == 'S') {
            return url; // Already https
        }

        String urlMinusProtocol = url.substring("http".length());

        StringBuilder builder = new StringBuilder(urlMinusProtocol.length() + "https".length());
        builder.append("https").append(urlMinusProtocol);
        return builder.toString();
    }

    /**
     * Both config singletons are captured when the factory is created, not per call.
     */
    private final SmoothStreamingPlaybackConfig mSmoothStreamingPlaybackConfig = SmoothStreamingPlaybackConfig.INSTANCE;

    private final CdnSwitchConfig mCdnSwitchConfig = CdnSwitchConfig.INSTANCE;

    /**
     * Builds a default implementation for {@link ContentUrlSelector}.
     * @param audioVideoUrls The urls that's received from the server
     * @param contentEventDispatcher The event dispatcher
     * @param isLiveStream Flag indicating if the content is a live stream or not
     * @param currentSessionId The session identifier received from the server
     */
    public ContentUrlSelector newContentUrlSelector(@Nonnull final AudioVideoUrls audioVideoUrls,
            @Nonnull final ContentManagementEventBus contentEventDispatcher,
            final boolean isLiveStream,
            @Nullable final String currentSessionId) {

        Preconditions.checkNotNull(audioVideoUrls, "audioVideoUrls");
        Preconditions.checkNotNull(contentEventDispatcher, "contentEventDispatcher");

        // Only CDN and network errors get their own retry allowance in the switching policy.
        final ImmutableMap<ContentException.ContentError, Integer> failuresAllowedPerType =
                new ImmutableMap.Builder<ContentException.ContentError, Integer>()
                .put(ContentException.ContentError.CDN_ERROR, mCdnSwitchConfig.getMaxNumberTriesForCdnError())
                .put(ContentException.ContentError.NETWORK_ERROR, mCdnSwitchConfig.getMaxNumberTriesForNetworkError())
                .build();

        // Every selector gets its own policy instance, so failure and switch history is never
        // shared between selectors.
        final ContentUrlSwitchingPolicy failureMonitor = new SmoothStreamingContentUrlSwitchingPolicy(
                mCdnSwitchConfig.getMaxNumberTriesPerFragment(),
                failuresAllowedPerType,
                mCdnSwitchConfig.getWindowToRememberErrors(),
                mCdnSwitchConfig.getMaxNumberOfCDNSwitchesPerWindow(),
                mCdnSwitchConfig.getWindowToRememberCDNSwitches());

            // get(0) below cannot fail because AudioVideoUrls rejects an empty list. isLiveStream
            // is tested first, so the config is not queried for VOD.
            final ImmutableList<ContentUrl> contentUrls = audioVideoUrls.getContentUrls();
            /*
             * The FailoverManager based CDN switching is used for live streams when it is enabled in the
             * config for the first URL's ads tracking endpoint and a FailoverManager is available.
             */
            if (isLiveStream &&
                    mSmoothStreamingPlaybackConfig.isFailoverManagerBasedCDNSwitchingEnabled(contentUrls.get(0).getAdsTrackingEndpoint()) &&
                    audioVideoUrls.getFailoverManager() != null) {
                return new PlaybackUrlsBasedContentUrlSelector(failureMonitor,
                        contentEventDispatcher,
                        mSmoothStreamingPlaybackConfig,
                        currentSessionId,
                        audioVideoUrls,
                        new LiveOriginStatusManager(),
                        new FailoverRuleStatusManager(
                                mSmoothStreamingPlaybackConfig.getFailoverMap()));
            }

            return new AudioVideoUrlsBasedContentUrlSelector(contentUrls,
                    failureMonitor,
                    contentEventDispatcher,
                    mSmoothStreamingPlaybackConfig,
                    isLiveStream,
                    currentSessionId);
    }
}
