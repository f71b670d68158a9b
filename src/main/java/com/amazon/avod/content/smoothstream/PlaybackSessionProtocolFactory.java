package com.amazon.avod.content.smoothstream;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.LiveStreamingPlaybackConfig;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.downloading.ContentAccessor;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.readytowatch.ReadyToWatch;
import com.amazon.avod.content.smoothstream.quality.defaults.DefaultQualityConfiguration;
import com.amazon.avod.playback.PlaybackSessionProtocol;
import com.amazon.avod.playback.drm.DrmScheme;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Constructs Adaptive Streaming sessions for given {@link ContentSessionContext}s.
 */
public class PlaybackSessionProtocolFactory {
    private final Mp4FragmentParser mMp4FragmentParser;
    private final SmoothStreamingPlaybackConfig mConfig;
    private final LiveStreamingPlaybackConfig mLiveConfig;
    private final ContentManagementEventBus mContentTransport;
    private final DefaultQualityConfiguration mQualityConfiguration;
    private final DrmScheme mDrmScheme;

    /**
     * Every session this factory creates shares these collaborators. Only the DRM scheme is
     * checked for null, so a missing scheme fails here rather than when a session is built.
     */
    public PlaybackSessionProtocolFactory(final Mp4FragmentParser mp4FragmentParser,
            final SmoothStreamingPlaybackConfig config,
            final LiveStreamingPlaybackConfig liveConfig,
            final DefaultQualityConfiguration qualityConfiguration,
            final ContentManagementEventBus contentTransport,
            @Nonnull final DrmScheme drmScheme) {
        mMp4FragmentParser = mp4FragmentParser;
        mConfig = config;
        mLiveConfig = liveConfig;
        mContentTransport = contentTransport;
        mQualityConfiguration = qualityConfiguration;
        mDrmScheme = Preconditions.checkNotNull(drmScheme, "drmScheme");
    }

    /**
     * Create a new playback session protocol for the given content session context. It will expose, among other things, the
     * audio/video sample streams that hand the media samples off to the multimedia processing pipeline.
     *
     * @param contentSessionContext information that describes the content to stream
     * @param contentAccessor facilitates downloading content from the network or local storage
     * @param readyToWatch bus that pipeline components set events on to signal they are ready to watch
     * @return A playback session.
     */
    public PlaybackSessionProtocol newPlaybackSessionProtocol(final ContentSessionContext contentSessionContext,
                                                              final ContentAccessor contentAccessor,
                                                              final ReadyToWatch readyToWatch) {
        // Each session gets a new SampleStreamFactory, so its fragment buffer pools and sample
        // stream state are its own and are not shared with other sessions.
        AdaptiveStreamingSessionProtocol streamingSession = new AdaptiveStreamingSessionProtocol(
                mMp4FragmentParser,
                new SampleStreamFactory(mMp4FragmentParser, mContentTransport, mDrmScheme),
                mConfig,
                mLiveConfig,
                mQualityConfiguration,
                mContentTransport);

        // The session is initialized before it is returned, so callers never receive one that has
        // not yet seen its context, accessor and ready-to-watch bus.
        streamingSession.initialize(contentSessionContext, contentAccessor, readyToWatch);

        return streamingSession;
    }
}
