package com.amazon.avod.content;

import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestCapturerInterface;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.LifecycleProfiler;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;

import java.io.File;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Builds ContentSession instances in three forms. The first overload takes an explicit
 * ContentSessionConfiguration. The second takes a nullable UI session id in its place.
 * newSingleFileContentSession takes neither a live window duration nor an event bus. In the first
 * two, bufferAheadDuration is the live window duration and may be null. Every variant requires a
 * non-null DRM handoff scheme, target renderer type, playback event reporter and manifest
 * capturer. The spec, cache folder, session type and CDN URLs carry no nullness annotation in any
 * variant, so their null handling is left to each implementation. The profiler is likewise
 * unannotated in the single-file variant, although the other two mark it non-null.
 */
public interface ContentSessionFactory {
    
    /**
     * Creates a new playback session.
     *
     * @param videoSpecification  is the spec of what needs to be downloaded and/or streamed
     * @param cacheFolderPath     is the cache folder.
     * @param sessionType         is the type of the session
     * @param cdnUrls             is the content url to play from
     * @param config              is the configuration
     * @param drmHandoffScheme    the scheme of the drm handoff
     * @param targetRendererType  the type of renderer to target
     * @param profiler            A lifecycle profiler for performance measurement.
     * @param bufferAheadDuration is the live window duration.
     * @param contentManagementEventBus is the event bus to post events through.
     * @param playbackEventReporter is the instance to report events.
     *
     * @return ContentSession instance
     */
    ContentSession newContentSession(
            VideoSpecification videoSpecification,
            File cacheFolderPath,
            ContentSessionType sessionType,
            AudioVideoUrls cdnUrls,
            ContentSessionConfiguration config,
            @Nonnull DrmScheme drmHandoffScheme,
            @Nonnull RendererSchemeType targetRendererType,
            @Nonnull LifecycleProfiler profiler,
            @Nullable LiveWindowDuration bufferAheadDuration,
            @Nonnull ContentManagementEventBus contentManagementEventBus,
            @Nonnull PlaybackEventReporter playbackEventReporter,
            @Nonnull ManifestCapturerInterface manifestCapturer);

    /**
     * Creates a new playback session.
     *
     * @param videoSpecification  is the spec of what needs to be downloaded and/or streamed
     * @param cacheFolderPath     is the cache folder.
     * @param sessionType         is the type of the session
     * @param cdnUrls             is the content url to play from
     * @param drmHandoffScheme    the scheme of the drm handoff
     * @param targetRendererType  the type of renderer to target
     * @param profiler            A lifecycle profiler for performance measurement.
     * @param bufferAheadDuration is the live window duration.
     * @param contentManagementEventBus is the event bus to post events through.
     * @param playbackEventReporter is the instance to report events.
     *
     * @return ContentSession instance
     */
    ContentSession newContentSession(
            VideoSpecification videoSpecification,
            File cacheFolderPath,
            ContentSessionType sessionType,
            AudioVideoUrls cdnUrls,
            @Nonnull DrmScheme drmHandoffScheme,
            @Nonnull RendererSchemeType targetRendererType,
            @Nonnull LifecycleProfiler profiler,
            @Nullable LiveWindowDuration bufferAheadDuration,
            @Nullable String uiSessionId,
            @Nonnull ContentManagementEventBus contentManagementEventBus,
            @Nonnull PlaybackEventReporter playbackEventReporter,
            @Nonnull ManifestCapturerInterface manifestCapturer);

    /**
     * Creates a new playback session as single file.
     *
     * @param videoSpecification  is the spec of what needs to be downloaded and/or streamed
     * @param cacheFolderPath     is the cache folder.
     * @param sessionType         is the type of the session
     * @param cdnUrls             is the content url to play from
     * @param drmHandoffScheme    the scheme of the drm handoff
     * @param targetRendererType  the type of renderer to target
     * @param profiler            A lifecycle profiler for performance measurement.
     * @param playbackEventReporter is the instance to report events.
     *
     * @return ContentSession instance
     */
    ContentSession newSingleFileContentSession(
            VideoSpecification videoSpecification,
            File cacheFolderPath,
            ContentSessionType sessionType,
            AudioVideoUrls cdnUrls,
            @Nonnull DrmScheme drmHandoffScheme,
            @Nonnull RendererSchemeType targetRendererType,
            LifecycleProfiler profiler,
            @Nonnull PlaybackEventReporter playbackEventReporter,
            @Nonnull ManifestCapturerInterface manifestCapturer);
}
