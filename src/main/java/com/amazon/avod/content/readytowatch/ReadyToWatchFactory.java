/*
 * Builds the ReadyToWatch object for a content session, filling it with the cache durations needed
 * to resume and to start, plus initial bandwidth and video bitrate estimates from configuration.
 * The start duration depends on the session type: download and progressive sessions use the
 * progressive requirement, streaming and live-cache sessions refine the heuristic value with the
 * ad and live flags, and content-cache sessions keep the heuristic value.
 */
package com.amazon.avod.content.readytowatch;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.content.downloading.ContentAccessor;
import com.amazon.avod.content.smoothstream.quality.defaults.DefaultQualityConfiguration;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.media.TimeSpan;

/**
 * A factory for specific ReadyToWatch objects.
 */
public class ReadyToWatchFactory {
    private final DefaultQualityConfiguration mQualityDefaults;
    private final SmoothStreamingPlaybackConfig mPlaybackConfig;

    public ReadyToWatchFactory(DefaultQualityConfiguration qualityDefaults, SmoothStreamingPlaybackConfig playbackConfig) {
        mQualityDefaults = qualityDefaults;
        mPlaybackConfig = playbackConfig;
    }

    /**
     * Return the correct ReadyToWatch implementation based upon the current content session.
     */
    public ReadyToWatch newReadyToWatch(final ContentSessionContext context, final ContentAccessor accessor) {
        Heuristics heuristics = context.getHeuristics();
        TimeSpan neededForResume = mPlaybackConfig.getRequiredCacheSizeForResume(heuristics);
        // This heuristic value is the default, and only content-cache sessions keep it after the
        // switch.
        TimeSpan neededForStart = mPlaybackConfig.getRequiredCacheSizeForStreamingPlayback(heuristics);
        int initalBandwidthEstimateKbps = mPlaybackConfig.getInitalBandwidthEstimateKbps();
        int initialVideoQuality = mQualityDefaults.getVideoQuality(context).getBitrate();

        // This is computed for every session type, so the session must have at least one content
        // URL even when the flag goes unused.
        final boolean isAdInserted = isAdInserted(context);
        final boolean isLiveContent = context.getSpecification().isLiveStream();
        
        switch (context.getSessionType()) {
            case DOWNLOAD:
            case PROGRESSIVE_PLAYBACK:
                neededForStart = mPlaybackConfig.getRequiredCacheSizeForProgressivePlayback();
                break;
            case LIVE_CACHE:
            case STREAMING:
                neededForStart = mPlaybackConfig.getRequiredCacheSizeForStreamingPlayback(heuristics, isAdInserted, isLiveContent);
                break;
            case CONTENT_CACHE:
                break;
            // Any session type without a case here fails fast instead of getting an unchecked
            // start duration.
            default:
                throw new IllegalArgumentException("Unrecognized sessionType!");
        }

        SmoothStreamingReadyToWatch smoothStreamingReadyToWatch = new SmoothStreamingReadyToWatch(accessor);
        // The resume duration comes first, matching the parameter order of setDurations.
        smoothStreamingReadyToWatch.setDurations(neededForResume, neededForStart);
        smoothStreamingReadyToWatch.setInitialEstimates(initalBandwidthEstimateKbps, initialVideoQuality);
        return smoothStreamingReadyToWatch;
    }

    /**
     * Return whether this content session contains ads.
     */
    private boolean isAdInserted(final ContentSessionContext context) {
        // Only the first content URL is checked: a non-null ads tracking endpoint counts as ads
        // being inserted.
        ContentUrl contentUrl = context.getAudioVideoUrls().getContentUrls().get(0);
        final String adsEndpoint = contentUrl.getAdsTrackingEndpoint();
        return adsEndpoint != null;
    }
}
