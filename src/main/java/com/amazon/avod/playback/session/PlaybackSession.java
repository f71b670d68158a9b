package com.amazon.avod.playback.session;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.media.contentcache.VideoCacheManager;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.PlaybackRestartEvent;
import com.amazon.avod.playback.player.VideoPlaybackEngine;
import com.amazon.avod.userdownload.UserDownload;

import java.io.File;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This is the interface which will be used to perform general playback operations independent
 * of the implementation.
 */
public interface PlaybackSession {
    /**
     * @return PlaybackSessionContext.
     */
    @Nonnull
    PlaybackSessionContext getContext();

    /**
     * @return VideoPlaybackEngine.
     */
    @Nullable
    VideoPlaybackEngine getPlaybackEngine();

    /**
     * @return PlaybackDataSource.
     */
    @Nullable
    PlaybackDataSource getDataSource();

    /**
     * @return ContentSession.
     */
    @Nullable
    ContentSession getContentSession();

    /**
     * @return UserDownload.
     */
    @Nullable
    UserDownload getDownload();

    /**
     * @return VideoCacheManager.
     */
    @Nullable
    VideoCacheManager getCacheManager();

    /**
     * @return PlaybackSessionResources.
     */
    @Nonnull
    PlaybackSessionResources getResources();

    /**
     * Prepares the PlaybackSession for playback.
     *
     * @param videoSpecification : represents the VideoSpecification for the title.
     * @param storagePath : represents the storage path where downloaded content is stored if available.
     * @param offlineKeyId : represents the offlineKeyId for the downloaded content.
     * @param audioVideoUrls : represents the AudioVideoUrls.
     */
    void prepare(@Nonnull VideoSpecification videoSpecification,
                 @Nullable File storagePath, @Nullable String offlineKeyId, @Nullable AudioVideoUrls audioVideoUrls);

    /**
     * Starts playback session.
     *
     * @param videoRenderingSettings : represents the VideoRenderingSettings for the session.
     */
    void start(@Nonnull VideoRenderingSettings videoRenderingSettings);

    /**
     * @return boolean value indicating whether the session is rendering.
     */
    boolean isRendering();

    /**
     * Terminates playback session.
     */
    void terminate(final boolean force, @Nullable MediaException terminationCause);

    /**
     * Restarts the session.
     */
    void restart(@Nonnull VideoSpecification videoSpecification, @Nonnull PlaybackRestartEvent restartEvent);
}
