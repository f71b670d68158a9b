/*
 * Declares the shared, mutable state of one playback session as paired getters and setters, so the
 * steps that prepare, start and restart a session can read what earlier steps stored. Many getters
 * are @Nullable while their setters take @Nonnull values. A value may therefore be absent until
 * some step sets it, but these methods cannot clear it back to null. Callers must null-check those
 * getters when the step that sets them may not have run yet.
 */
package com.amazon.avod.playback.session;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.media.ads.AdPlan;
import com.amazon.avod.media.ads.internal.AdEnabledPlaybackManager;
import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.media.playback.VideoOptions;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.player.VideoPlaybackEngine;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.qos.metadata.DeliveryType;
import com.amazon.avod.userdownload.PauseToken;
import com.amazon.avod.userdownload.UserDownload;

import java.io.File;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds the various components of a current Playback Session.
 */
public interface PlaybackSessionContext {

    @Nullable
    VideoPlaybackEngine getPlaybackEngine();

    void setPlaybackEngine(@Nonnull final VideoPlaybackEngine playbackEngine);

    @Nullable
    PlaybackDataSource getDataSource();

    void setDataSource(@Nonnull final PlaybackDataSource dataSource);

    @Nullable
    ContentSession getContentSession();

    void setContentSession(@Nonnull final ContentSession contentSession);

    @Nullable
    ContentSessionType getContentSessionType();

    void setContentSessionType(@Nonnull final ContentSessionType contentSessionType);

    @Nonnull
    RendererSchemeType getRendererSchemeType();

    void setRendererSchemeType(@Nonnull RendererSchemeType rendererSchemeType);

    @Nonnull
    VideoOptions getVideoOptions();

    /**
     * Record the PlaybackStart event
     */
    void notifyPlaybackStarted();

    /**
     * Returns true if the playback start event has been recorded
     */
    boolean isPlaybackStarted();

    /**
     * mark the playback engine prepared to initiate the playback prefetch process
     */
    void notifyPrimaryPlayerPrepared();

    /**
     * @return true if the playback engine is prepared to load the first content sample
     */
    boolean isPrimaryPlayerPrepared();

    @Nullable
    File getStoragePath();

    void setStoragePath(@Nullable final File storagePath);

    @Nonnull
    AdPlan getAdPlan();

    void setAdPlan(@Nonnull AdPlan adPlan);

    @Nullable
    AdEnabledPlaybackManager getAdEnabledPlaybackManager();

    void setAdEnabledPlaybackManager(@Nonnull final AdEnabledPlaybackManager adEnabledPlaybackManager);

    @Nullable
    UserDownload getDownload();

    void setDownload(@Nullable final UserDownload userDownload);

    @Nullable
    VideoSpecification getVideoSpec();

    void setVideoSpec(@Nonnull VideoSpecification videoSpec);

    @Nonnull
    DrmScheme getDrmScheme();

    void setDrmScheme(@Nonnull DrmScheme drmScheme);

    @Nullable
    AudioVideoUrls getAudioVideoUrls();

    void setAudioVideoUrls(@Nullable AudioVideoUrls value);

    @Nullable
    PauseToken getDownloadsPausedToken();

    void setDownloadsPausedToken(@Nonnull PauseToken timeToken);

    @Nullable
    DeliveryType getDeliveryType();

    void setDeliveryType(@Nonnull DeliveryType deliveryType);

    /**
     * No matching setter exists here, so this flag's value comes from the implementation rather
     * than from a set call on this interface.
     */
    boolean isDashSession();

    @Nullable
    String getOfflineKeyId();

    void setOfflineKeyId(@Nullable final String offlineKeyId);

    @Nullable
    String getAccountId();

    void setAccountId(@Nonnull final String accountId);

    @Nullable
    VideoRenderingSettings getOutputSettings();

    void setOutputSettings(@Nonnull VideoRenderingSettings outputSettings);
}
