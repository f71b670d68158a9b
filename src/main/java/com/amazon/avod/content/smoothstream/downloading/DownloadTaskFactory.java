/*
 * Builds the per-session download pipeline and picks one of two shapes by whether the session
 * context supplies a Heuristics algorithm. With an algorithm, it makes one DASH downloader and
 * adapter each for the video stream, every selected audio stream and an optional subtitle stream.
 * All of them share one audio/video download synchronizer and are handed to a
 * CompositeHeuristicsCallbacks, which is the task returned. Without one, it builds one audio and
 * one video adapter over smooth-streaming downloaders inside a plain CompositeDownloadTask. For
 * every adapter, a fresh stream state and size estimator are made and the downloader is
 * initialized with them before the adapter is built. The stream-state and tracker factories are
 * created once in the constructor and reused by every call.
 */
package com.amazon.avod.content.smoothstream.downloading;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionConfiguration;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.LiveStreamingPlaybackConfig;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.dash.quality.audioselection.AudioStreamAndQualityPair;
import com.amazon.avod.content.dash.quality.downloading.ConcurrentFragmentDownloaderDash;
import com.amazon.avod.content.dash.quality.downloading.downloadsynchronizer.DashAudioVideoDownloadSynchronizer;
import com.amazon.avod.content.dash.quality.heuristic.CompositeHeuristicsCallbacks;
import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsCallbacks;
import com.amazon.avod.content.dash.quality.heuristic.StreamBehavior;
import com.amazon.avod.content.downloading.ContentViewPersistence;
import com.amazon.avod.content.downloading.DownloadEventsListener;
import com.amazon.avod.content.downloading.DownloadTask;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.smoothstream.Mp4FragmentParser;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.quality.BitrateSelectorFactory;
import com.amazon.avod.content.smoothstream.quality.defaults.DefaultQualityConfiguration;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.amazon.avod.content.smoothstream.streamstate.ContentSizeEstimator;
import com.amazon.avod.content.smoothstream.streamstate.StreamStateFactory;
import com.amazon.avod.content.smoothstream.streamstate.StreamStateImpl;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.content.urlvending.ContentUrlSelector;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.framework.memory.GrowableBuffer;
import com.amazon.avod.media.framework.resources.SurgingResourcePool;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;

/**
 * A builder class to abstract away the complicated object graph required to construct the download pipeline.
 *
 */
public class DownloadTaskFactory {

    /**
     * Built in the constructor from the quality configuration, executor, content store and session
     * configuration.
     */
    private final StreamStateFactory mStreamStateFactory;
    /**
     * Built in the constructor from the download service, fragment parser, content store and image
     * buffer pool. Every downloader built here shares this instance.
     */
    private final DownloadTrackerFactory mDownloadTrackerFactory;
    private final BitrateSelectorFactory mBitrateSelectorFactory;

    private final SmoothStreamingPlaybackConfig mConfig;
    private final LiveStreamingPlaybackConfig mLiveConfig;
    private final ContentManagementEventBus mEventBus;

    public DownloadTaskFactory(final BitrateSelectorFactory bitrateSelectorFactory,
                               final DefaultQualityConfiguration qualityConfiguration,
                               final DownloadService downloadService,
                               final ExecutorService executorService,
                               final Mp4FragmentParser fragmentParser,
                               final SmoothStreamingContentStore contentStore,
                               final SmoothStreamingPlaybackConfig config,
                               final LiveStreamingPlaybackConfig liveConfig,
                               final SurgingResourcePool<GrowableBuffer> imageBufferPool,
                               final ContentSessionConfiguration contentSessionConfiguration,
                               final ContentManagementEventBus eventBus) {
        // Most constructor arguments are kept only inside these two factories. Only the bitrate
        // selector factory, the configs and the event bus are stored directly.
        this.mStreamStateFactory = new StreamStateFactory(qualityConfiguration, executorService, contentStore, config, contentSessionConfiguration);
        this.mDownloadTrackerFactory = new DownloadTrackerFactory(downloadService, fragmentParser, config, contentStore, imageBufferPool);
        this.mBitrateSelectorFactory = bitrateSelectorFactory;
        this.mConfig = config;
        this.mLiveConfig = liveConfig;
        this.mEventBus = eventBus;
    }

    public CompositeDownloadTask newDownloadTask(@Nonnull final ContentSessionContext context,
                                                 @Nonnull final ContentUrlSelector contentUrlSelector,
                                                 @Nonnull final DownloadEventsListener listener,
                                                 @Nonnull final ContentViewPersistence contentViewPersistence) throws ContentException {
        // Fails fast with a NullPointerException that names the missing argument.
        Preconditions.checkNotNull(context, "context");
        Preconditions.checkNotNull(contentUrlSelector, "contentUrlSelector");
        Preconditions.checkNotNull(listener, "listener");
        Preconditions.checkNotNull(contentViewPersistence, "contentViewPersistence");

        // Looked up once and used by both branches below.
        StreamIndex videoStreamIndex = context.getStreamSelections().getVideoStream(); 
        // The DASH path is chosen only when the context carries a Heuristics instance.
        if (context.getHeuristics() != null) {
            Heuristics heuristicsAlgo = context.getHeuristics();
            // The algorithm is initialized with the composite before any downloader exists. The
            // composite receives the adapters at the end of this branch and is itself the task
            // returned.
            CompositeHeuristicsCallbacks compositeCallbacks = new CompositeHeuristicsCallbacks(heuristicsAlgo);
            heuristicsAlgo.initialize(compositeCallbacks, context);
            DLog.logf("HeuristicAlgorithm %s Version %f", heuristicsAlgo.getAlgorithm(), heuristicsAlgo.getVersionInfo());
            ConcurrentFragmentDownloaderDash concurrentFragmentDownloaderDash;
            // The algorithm's own playback config takes priority for the threshold. Otherwise the
            // session config's threshold is used, and the cast to long drops any fractional
            // seconds. This single synchronizer is shared by every downloader built in this
            // branch.
            DashAudioVideoDownloadSynchronizer dashAudioVideoDownloadSynchronizer = new DashAudioVideoDownloadSynchronizer(
                    heuristicsAlgo.getHeuristicsPlaybackConfig() != null
                            ? heuristicsAlgo.getHeuristicsPlaybackConfig().getAudioVideoDownloadSynchronizationThresholdSeconds()
                            : (long) mConfig.getDashAudioVideoDownloadSynchronizationThreshold().getTotalSeconds());

            // Only the video downloader gets the algorithm's stream behavior. The audio and
            // subtitle downloaders below use StreamBehavior.DEFAULT.
            concurrentFragmentDownloaderDash = new ConcurrentFragmentDownloaderDash(mDownloadTrackerFactory, contentUrlSelector, mConfig, 
                    mBitrateSelectorFactory.newBitrateSelectionComponentSet(context, videoStreamIndex, true), 
                    mEventBus,
                    heuristicsAlgo.getStreamBehavior(),
                    dashAudioVideoDownloadSynchronizer);

            DownloadTaskAdapter videoDownloadTaskAdapter = newDashStreamSpecificDownloadTask(context,
                    videoStreamIndex,
                    listener,
                    concurrentFragmentDownloaderDash,
                    heuristicsAlgo,
                    contentViewPersistence);

            // Adapter order is video first, then each audio stream in selection order, then the
            // subtitle stream if present.
            ImmutableList.Builder<DownloadTaskAdapter> downloadTaskAdaptersBuilder = new ImmutableList.Builder<>();

            downloadTaskAdaptersBuilder.add(videoDownloadTaskAdapter);
            // Keyed by the manifest index of each stream. Guava's build() throws
            // IllegalArgumentException if two streams share an index.
            ImmutableMap.Builder<Integer, HeuristicsCallbacks> streamIndexToDownloaderMapBuilder = ImmutableMap.builder();
            streamIndexToDownloaderMapBuilder.put(videoStreamIndex.getIndex(), concurrentFragmentDownloaderDash);

            // Each selected audio stream gets its own downloader and adapter. With no audio pairs,
            // only video and any subtitle are built.
            for (AudioStreamAndQualityPair audioStreamAndQualityPair : context.getStreamSelections().getAudioStreamAndQualityPairs()) {
                StreamIndex audioStreamIndex = audioStreamAndQualityPair.getAudioStream(); 
                ConcurrentFragmentDownloaderDash audioFragDownloader = new ConcurrentFragmentDownloaderDash(mDownloadTrackerFactory, contentUrlSelector, mConfig, 
                        mBitrateSelectorFactory.newBitrateSelectionComponentSet(context, audioStreamIndex, true), 
                        mEventBus, 
                        StreamBehavior.DEFAULT, 
                        dashAudioVideoDownloadSynchronizer);
                DownloadTaskAdapter audioDownloadTaskAdapter = newDashStreamSpecificDownloadTask(context,
                        audioStreamIndex,
                        listener,
                        audioFragDownloader, 
                        heuristicsAlgo,
                        contentViewPersistence);
                downloadTaskAdaptersBuilder.add(audioDownloadTaskAdapter);
                streamIndexToDownloaderMapBuilder.put(audioStreamIndex.getIndex(), audioFragDownloader);
            }
            StreamIndex subtitleStreamIndex = context.getStreamSelections().getSubtitleStream();
            // A subtitle stream is optional and adds a third kind of adapter only when selected.
            if (subtitleStreamIndex != null) {
                ConcurrentFragmentDownloaderDash subtitleFragDownloader = new ConcurrentFragmentDownloaderDash(mDownloadTrackerFactory, contentUrlSelector, mConfig, 
                        mBitrateSelectorFactory.newBitrateSelectionComponentSet(context, subtitleStreamIndex, true), 
                        mEventBus, 
                        StreamBehavior.DEFAULT, 
                        dashAudioVideoDownloadSynchronizer);
                DownloadTaskAdapter subtitleDownloadTaskAdapter = newDashStreamSpecificDownloadTask(context,
                        subtitleStreamIndex,
                        listener,
                        subtitleFragDownloader,
                        heuristicsAlgo,
                        contentViewPersistence);
                downloadTaskAdaptersBuilder.add(subtitleDownloadTaskAdapter);
                streamIndexToDownloaderMapBuilder.put(subtitleStreamIndex.getIndex(), subtitleFragDownloader);
            }
            // Hands over the finished adapter list and the index-to-downloader map in one call
            // after every stream has been built.
            compositeCallbacks.setDownloadTaskAdapters(downloadTaskAdaptersBuilder.build(), streamIndexToDownloaderMapBuilder.build());
            return compositeCallbacks;
        } else {
            // Only a single audio stream is used on this path, unlike the per-pair loop of the
            // DASH path.
            StreamIndex audioStreamIndex = context.getStreamSelections().getAudioStream();
            

            // Audio and video each get their own downloader, built from the same tracker factory,
            // URL selector and config.
            SmoothStreamingConcurrentFragmentDownloader audioConcurrentFragmentDownloader = new SmoothStreamingConcurrentFragmentDownloader(mDownloadTrackerFactory, contentUrlSelector, mConfig);
            SmoothStreamingConcurrentFragmentDownloader videoConcurrentFragmentDownloader = new SmoothStreamingConcurrentFragmentDownloader(mDownloadTrackerFactory, contentUrlSelector, mConfig);
            // The composite's task order here is audio first, then video.
            ImmutableList<DownloadTask> downloadTasks = ImmutableList.of(
                    newStreamSpecificDownloadTask(context,
                            audioStreamIndex,
                            listener,
                            audioConcurrentFragmentDownloader,
                            contentViewPersistence),
                    newStreamSpecificDownloadTask(
                            context,
                            videoStreamIndex,
                            listener,
                            videoConcurrentFragmentDownloader,
                            contentViewPersistence));
            

            CompositeDownloadTask downloadTask = new CompositeDownloadTask();
            downloadTask.setDownloadTasks(downloadTasks);
            return downloadTask;
        }
    }

    /**
     * Smooth-streaming wiring. The size estimator is built over the stream state, and the
     * downloader is initialized with a per-stream bitrate selector and no heuristics. The adapter
     * then registers itself as an observer of that same stream state.
     */
    private DownloadTask newStreamSpecificDownloadTask(final ContentSessionContext context,
                                                       final StreamIndex index,
                                                       final DownloadEventsListener listener,
                                                       final ConcurrentFragmentDownloader concurrentFragmentDownloader,
                                                       final ContentViewPersistence contentViewPersistence) {
        StreamStateImpl streamState = mStreamStateFactory.newStreamState(context, index, contentViewPersistence);
        ContentSizeEstimator sizeEstimator = mStreamStateFactory.newSizeEstimator(context, index, streamState);
        // The trailing null is the heuristics argument, which this path does not use.
        concurrentFragmentDownloader.initialize(context, index, streamState, mBitrateSelectorFactory.newBitrateSelector(context, index), listener, null);
        return new DownloadTaskAdapter(context, index, sizeEstimator, streamState, concurrentFragmentDownloader);
    }

    private DownloadTaskAdapter newDashStreamSpecificDownloadTask(final ContentSessionContext context,
                                                          final StreamIndex streamIndex,
                                                          final DownloadEventsListener listener,
                                                          final ConcurrentFragmentDownloader concurrentFragmentDownloader,
                                                          final Heuristics heuristics,
                                                          final ContentViewPersistence contentViewPersistence) throws ContentException {
        // Registers the stream's handle with the algorithm under the stream's index before the
        // downloader is initialized with that algorithm.
        heuristics.setStreamHandle(streamIndex.getIndex(), streamIndex.getStreamHandle());
        StreamStateImpl streamState = mStreamStateFactory.newStreamState(context, streamIndex, contentViewPersistence);
        ContentSizeEstimator sizeEstimator = mStreamStateFactory.newSizeEstimator(context, streamIndex, streamState);
        // The bitrate selector is null here. This path's bitrate selection component set was given
        // to the downloader's constructor, and the heuristics are passed in its place.
        concurrentFragmentDownloader.initialize(context, streamIndex, streamState, null, listener, heuristics);
        return new DownloadTaskAdapter(context, streamIndex, sizeEstimator, streamState, concurrentFragmentDownloader);
    }

    private static boolean isDashContent(ContentSessionContext context) {
        return ContentUrl.isDashUrl(context.getContentUrl());
    }
}
