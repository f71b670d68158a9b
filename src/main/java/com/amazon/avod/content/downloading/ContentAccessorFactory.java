/*
 * Turns a content session into the accessor that fetches its data, picking the accessor class from
 * the session type. The constructor builds one DownloadTaskFactory from the injected dependencies,
 * and every accessor this factory creates shares it, along with the event bus and download
 * service. newContentAccessor can be called any number of times and returns a new accessor each
 * time. Streaming and live-cache accessors also get their own DownloadAvailabilityController.
 * Which controller they get depends on a session-configuration flag and on whether the session
 * carries heuristics with a playback config.
 */
package com.amazon.avod.content.downloading;

import com.amazon.avod.content.ContentSessionConfiguration;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.LiveStreamingPlaybackConfig;
import com.amazon.avod.content.config.SmoothStreamingHeuristicConfig;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.downloading.caching.CacheContentAccessor;
import com.amazon.avod.content.downloading.progressive.DownloadContentAccessor;
import com.amazon.avod.content.downloading.streaming.StreamingContentAccessor;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.smoothstream.Mp4FragmentParser;
import com.amazon.avod.content.smoothstream.downloading.DownloadTaskFactory;
import com.amazon.avod.content.smoothstream.quality.BitrateSelectorFactory;
import com.amazon.avod.content.smoothstream.quality.defaults.DefaultQualityConfiguration;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.amazon.avod.content.urlvending.ContentUrlSelector;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.framework.memory.GrowableBuffer;
import com.amazon.avod.media.framework.network.NetworkHistoryManager;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.media.framework.resources.SurgingResourcePool;
import com.amazon.avod.media.playback.internal.config.MediaQualityConfig;
import com.amazon.avod.playback.capability.DeviceCapability;
import com.google.common.base.Preconditions;

import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;
import javax.inject.Inject;

/**
 * Creates a {@link ContentAccessor}
 */
public class ContentAccessorFactory {
    /**
     * Event bus handed to every accessor and to each heuristic availability controller created
     * here.
     */
    private final ContentManagementEventBus mEventDispatcher;
    /**
     * Kept for the cache and download accessors; the streaming accessor does not receive it.
     */
    private final FileSystem mFileSystem;
    private final DownloadService mDownloadService;
    /**
     * Read only in getDownloadAvailabilityController, for the heuristics download-controls flag.
     */
    private final ContentSessionConfiguration mSessionConfiguration;
    /**
     * Built once in the constructor and shared by all accessors, so their download tasks come from
     * one factory instance.
     */
    private final DownloadTaskFactory mDownloadTaskFactory;

    /**
     * Injection entry point that fills in the singleton playback, quality and live configs. It
     * also builds a BitrateSelectorFactory from those same singletons and the injected
     * dependencies, then delegates to the package-private constructor.
     */
    @Inject
    public ContentAccessorFactory(@Nonnull final ContentManagementEventBus eventDispatcher,
        @Nonnull final DefaultQualityConfiguration defaultQualityConfiguration,
        @Nonnull final DownloadService downloadService,
        @Nonnull final ExecutorService executor,
        @Nonnull final FileSystem fileSystem,
        @Nonnull final Mp4FragmentParser parser,
        @Nonnull final SmoothStreamingContentStore contentStore,
        @Nonnull final NetworkHistoryManager networkHistoryManager,
        @Nonnull final DeviceCapability deviceCapability,
        @Nonnull final ContentSessionConfiguration sessionConfiguration,
        @Nonnull final SmoothStreamingHeuristicConfig heuristicConfig,
        @Nonnull final SurgingResourcePool<GrowableBuffer> growableBufferPool) {
        this(eventDispatcher,
             defaultQualityConfiguration,
             downloadService,
             executor,
             fileSystem,
             parser,
             contentStore,
             networkHistoryManager,
             deviceCapability,
             sessionConfiguration,
             heuristicConfig,
             growableBufferPool,
             SmoothStreamingPlaybackConfig.INSTANCE,
             MediaQualityConfig.INSTANCE,
             LiveStreamingPlaybackConfig.getInstance(),
             new BitrateSelectorFactory(defaultQualityConfiguration,
                                        sessionConfiguration,
                                        heuristicConfig,
                                        SmoothStreamingPlaybackConfig.INSTANCE,
                                        networkHistoryManager,
                                        MediaQualityConfig.INSTANCE,
                                        contentStore,
                                        deviceCapability));
    }

    /**
     * Package-private constructor that takes the configs and bitrate selector factory as
     * parameters. Every argument is null-checked here, but only four are kept as fields. The rest
     * are passed into DownloadTaskFactory, or, for networkHistoryManager, deviceCapability,
     * heuristicConfig and mediaQualityConfig, only checked.
     */
    ContentAccessorFactory(@Nonnull final ContentManagementEventBus eventDispatcher,
                           @Nonnull final DefaultQualityConfiguration defaultQualityConfiguration,
                           @Nonnull final DownloadService downloadService,
                           @Nonnull final ExecutorService executor,
                           @Nonnull final FileSystem fileSystem,
                           @Nonnull final Mp4FragmentParser parser,
                           @Nonnull final SmoothStreamingContentStore contentStore,
                           @Nonnull final NetworkHistoryManager networkHistoryManager,
                           @Nonnull final DeviceCapability deviceCapability,
                           @Nonnull final ContentSessionConfiguration sessionConfiguration,
                           @Nonnull final SmoothStreamingHeuristicConfig heuristicConfig,
                           @Nonnull final SurgingResourcePool<GrowableBuffer> growableBufferPool,
                           @Nonnull final SmoothStreamingPlaybackConfig smoothStreamingPlaybackConfig,
                           @Nonnull final MediaQualityConfig mediaQualityConfig,
                           @Nonnull final LiveStreamingPlaybackConfig liveStreamingPlaybackConfig,
                           @Nonnull final BitrateSelectorFactory bitrateSelectorFactory) {
        mEventDispatcher = Preconditions.checkNotNull(eventDispatcher, "eventBus");
        mFileSystem = Preconditions.checkNotNull(fileSystem, "fileSystem");
        mDownloadService = Preconditions.checkNotNull(downloadService, "downloadService");
        mSessionConfiguration = Preconditions.checkNotNull(sessionConfiguration, "sessionConfiguration");
        // Arguments that are not stored are still checked, so a missing dependency fails with
        // NullPointerException at construction rather than later inside a download task.
        Preconditions.checkNotNull(defaultQualityConfiguration, "defaultConfiguration");
        Preconditions.checkNotNull(executor, "executor");
        Preconditions.checkNotNull(parser, "parser");

        Preconditions.checkNotNull(contentStore, "contentStore");
        Preconditions.checkNotNull(networkHistoryManager, "networkHistoryManager");

        Preconditions.checkNotNull(deviceCapability, "deviceCapability");
        Preconditions.checkNotNull(heuristicConfig, "heuristicConfig");
        Preconditions.checkNotNull(growableBufferPool, "bufferPool");
        Preconditions.checkNotNull(smoothStreamingPlaybackConfig, "smoothStreamingPlaybackConfig");
        Preconditions.checkNotNull(mediaQualityConfig, "mediaQualityConfig");
        Preconditions.checkNotNull(liveStreamingPlaybackConfig, "liveStreamingPlaybackConfig");
        Preconditions.checkNotNull(bitrateSelectorFactory, "bitrateSelectorFactory");

        // The smoothStreamingPlaybackConfig and liveStreamingPlaybackConfig given to this
        // constructor reach accessors only through this task factory.
        mDownloadTaskFactory = new DownloadTaskFactory(bitrateSelectorFactory,
                                                       defaultQualityConfiguration,
                                                       downloadService,
                                                       executor,
                                                       parser,
                                                       contentStore,
                                                       smoothStreamingPlaybackConfig,
                                                       liveStreamingPlaybackConfig,
                                                       growableBufferPool,
                                                       sessionConfiguration,
                                                       mEventDispatcher);
    }

    /**
     * Builds a fresh accessor per call; contentUrlSelector is passed straight through to whichever
     * accessor is chosen.
     */
    public ContentAccessor newContentAccessor(@Nonnull final ContentSessionContext context,
                                              @Nonnull final ContentUrlSelector contentUrlSelector) {

        switch (context.getSessionType()) {
        case CONTENT_CACHE:
            // The cache and download accessors read SmoothStreamingPlaybackConfig.INSTANCE
            // directly, not the config passed to the package-private constructor.
            return new CacheContentAccessor(mEventDispatcher,
                                            mDownloadTaskFactory,
                                            SmoothStreamingPlaybackConfig.INSTANCE,
                                            mFileSystem,
                                            mDownloadService,
                                            contentUrlSelector);
        // LIVE_CACHE shares the streaming path, so both get a new availability controller built
        // from the session context.
        case LIVE_CACHE:
        case STREAMING:
            return new StreamingContentAccessor(getDownloadAvailabilityController(context),
                                                mEventDispatcher,
                                                mDownloadTaskFactory,
                                                mDownloadService,
                                                contentUrlSelector);
        // Progressive playback and downloads share one accessor type, which uses the file system
        // like the cache accessor.
        case PROGRESSIVE_PLAYBACK:
        case DOWNLOAD:
            return new DownloadContentAccessor(mEventDispatcher,
                                               mDownloadTaskFactory,
                                               mFileSystem,
                                               SmoothStreamingPlaybackConfig.INSTANCE,
                                               mDownloadService,
                                               contentUrlSelector);
        // Any session type without a case above lands here, so a new session type needs its own
        // case or newContentAccessor throws.
        default:
            throw new IllegalArgumentException("Unrecognized sessionType");
        }
    }

    /**
     * Chooses the heuristic controller only when the flag is on and both the heuristics and their
     * playback config are non-null. The config check matters because that controller's constructor
     * rejects a null config.
     */
    private DownloadAvailabilityController getDownloadAvailabilityController(final ContentSessionContext context) {
        if (mSessionConfiguration.isHeuristicsDownloadControlsEnabled()
                && context.getHeuristics() != null
                && context.getHeuristics().getHeuristicsPlaybackConfig() != null) {
            return new StreamingContentSessionDownloadAvailabilityController(context.getHeuristics(),
                                                                             context,
                                                                             mEventDispatcher);
        }

        // Fallback used when any of the three conditions fails; this controller always allows
        // secondary downloads.
        return new DefaultDownloadAvailabilityController();
    }
}
