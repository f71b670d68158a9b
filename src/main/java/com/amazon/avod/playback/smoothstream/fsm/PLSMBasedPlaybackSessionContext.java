/*
 * Holds the mutable per-playback state that the lifecycle states share: video spec, content
 * session, engine, output settings, download and pause token, DRM and renderer scheme, URLs,
 * account and progress flags. Most setters reject null through checkNotNull. The download, offline
 * key id, storage path and audio/video URL setters store null as given. The renderer scheme type
 * and DRM scheme are seeded in the constructor from the controller's renderer scheme, so their
 * getters never return null. Every ad-related method throws UnsupportedOperationException, so
 * callers of this context must not rely on ad playback.
 */
package com.amazon.avod.playback.smoothstream.fsm;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.media.ads.AdPlan;
import com.amazon.avod.media.ads.internal.AdEnabledPlaybackManager;
import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.media.playback.VideoOptions;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.support.RendererScheme;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.player.VideoPlaybackEngine;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.qos.metadata.DeliveryType;
import com.amazon.avod.userdownload.PauseToken;
import com.amazon.avod.userdownload.UserDownload;

import java.io.File;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Encapsulates PlaybackSessionContext around PLSM. Supports PLSM functionality
 * @deprecated Remove this with PLSM.
 */
@Deprecated
public class PLSMBasedPlaybackSessionContext implements PlaybackSessionContext {

    private VideoSpecification mVideoSpec;
    private VideoPlaybackEngine mPlaybackEngine;
    private VideoRenderingSettings mOutputSettings;
    private PlaybackDataSource mDataSource;
    private UserDownload mUserDownload;
    private PauseToken mDownloadsPausedToken;
    private ContentSession mSession;
    private DrmScheme mDrmScheme;
    private RendererSchemeType mRendererSchemeType;
    private File mStoragePath;
    private ContentSessionType mContentSessionType;
    private DeliveryType mDeliveryType;
    private AudioVideoUrls mAudioVideoUrls;
    private String mAccountId;
    /**
     * Set only by notifyPlaybackStarted and never reset to false.
     */
    private boolean mPlaybackStarted;
    /**
     * One-way flag set only by notifyPrimaryPlayerPrepared.
     */
    private boolean mIsPrimaryPlayerPrepared;
    private final VideoOptions mVideoOptions;
    private String mOfflineKeyId;

    public PLSMBasedPlaybackSessionContext(@Nonnull final VideoOptions videoOptions, @Nonnull final RendererSchemeController rendererSchemeController) {
        // These assignments repeat the Java field defaults. Every other non-final field stays null
        // until its setter runs.
        this.mPlaybackStarted = false;
        this.mDownloadsPausedToken = null;
        this.mStoragePath = null;
        this.mIsPrimaryPlayerPrepared = false;
        this.mOfflineKeyId = null;
        this.mVideoOptions = checkNotNull(videoOptions, "videoOptions");

        checkNotNull(rendererSchemeController, "rendererSchemeController");
        // The controller is queried once with two null arguments. The scheme type and DRM scheme
        // it yields become initial values that the setters may later replace.
        final RendererScheme rendererScheme = rendererSchemeController.getRendererScheme(null, null);
        this.mRendererSchemeType = checkNotNull(rendererScheme.getSchemeType(), "rendererSchemeType");
        // A renderer scheme whose DRM framework reports no current scheme fails construction with
        // NullPointerException.
        this.mDrmScheme = checkNotNull(rendererScheme.getDrmFramework().getCurrentDrmScheme(), "drmScheme");
    }

    @Override
    @Nullable
    public VideoSpecification getVideoSpec() {
        return mVideoSpec;
    }

    @Override
    public void setVideoSpec(@Nonnull final VideoSpecification specification) {
        this.mVideoSpec = checkNotNull(specification, "videoSpec");
    }

    @Override
    @Nullable
    public ContentSession getContentSession() {
        return mSession;
    }

    @Override
    public void setContentSession(@Nonnull final ContentSession session) {
        this.mSession = checkNotNull(session, "session");
    }

    @Override
    @Nullable
    public VideoPlaybackEngine getPlaybackEngine() {
        return mPlaybackEngine;
    }

    @Override
    public void setPlaybackEngine(@Nonnull final VideoPlaybackEngine playbackEngine) {
        this.mPlaybackEngine = checkNotNull(playbackEngine, "engine");
    }

    @Override
    @Nullable
    public VideoRenderingSettings getOutputSettings() {
        return mOutputSettings;
    }

    @Override
    public void setOutputSettings(@Nonnull final VideoRenderingSettings outputSettings) {
        this.mOutputSettings = checkNotNull(outputSettings, "settings");
    }

    @Override
    @Nullable
    public PlaybackDataSource getDataSource() {
        return mDataSource;
    }

    @Override
    public void setDataSource(@Nonnull final PlaybackDataSource dataSource) {
        this.mDataSource = checkNotNull(dataSource, "dataSource");
    }

    @Override
    @Nullable
    public UserDownload getDownload() {
        return mUserDownload;
    }

    @Override
    public void setDownload(@Nullable final UserDownload userDownload) {
        // Null is stored as given, so the download can be cleared. ActiveState still needs a
        // non-null download for progressive sessions.
        this.mUserDownload = userDownload;
    }

    @Override
    @Nullable
    public PauseToken getDownloadsPausedToken() {
        return mDownloadsPausedToken;
    }

    @Override
    public void setDownloadsPausedToken(@Nonnull final PauseToken downloadsPausedToken) {
        // Unlike the download, the pause token cannot be cleared back to null through this setter.
        this.mDownloadsPausedToken = checkNotNull(downloadsPausedToken, "pauseToken");
    }

    @Override
    public void setOfflineKeyId(@Nullable String offlineKeyId) {
        // Null is allowed. ActiveState passes this value straight to launchPlayback.
        this.mOfflineKeyId = offlineKeyId;
    }

    @Override
    @Nullable
    public String getOfflineKeyId() {
        return mOfflineKeyId;
    }

    @Override
    public void setDrmScheme(@Nonnull final DrmScheme drmScheme) {
        this.mDrmScheme = checkNotNull(drmScheme, "drmScheme");
    }

    @Override
    @Nonnull
    public DrmScheme getDrmScheme() {
        // Never null, because the constructor and the setter both reject null.
        return mDrmScheme;
    }

    @Override
    public void setRendererSchemeType(@Nonnull final RendererSchemeType rendererSchemeType) {
        this.mRendererSchemeType = checkNotNull(rendererSchemeType, "rendererSchemeType");
    }

    @Override
    @Nonnull
    public RendererSchemeType getRendererSchemeType() {
        // Never null for the same reason as the DRM scheme.
        return mRendererSchemeType;
    }

    @Override
    @Nullable
    public File getStoragePath() {
        return mStoragePath;
    }

    @Override
    public void setStoragePath(@Nullable final File storagePath) {
        // Null is accepted and stored as given.
        this.mStoragePath = storagePath;
    }

    @Override
    @Nullable
    public ContentSessionType getContentSessionType() {
        return mContentSessionType;
    }

    @Override
    public void setContentSessionType(@Nonnull final ContentSessionType contentSessionType) {
        this.mContentSessionType = checkNotNull(contentSessionType, "contentSessionType");
    }

    @Override
    @Nullable
    public DeliveryType getDeliveryType() {
        return mDeliveryType;
    }

    @Override
    public void setDeliveryType(@Nonnull final DeliveryType deliveryType) {
        this.mDeliveryType = checkNotNull(deliveryType, "deliveryType");
    }

    @Override
    @Nullable
    public AudioVideoUrls getAudioVideoUrls() {
        return mAudioVideoUrls;
    }

    @Override
    public void setAudioVideoUrls(@Nullable final AudioVideoUrls audioVideoUrls) {
        // Null is accepted. isDashSession then reports false.
        this.mAudioVideoUrls = audioVideoUrls;
    }

    @Override
    @Nullable
    public String getAccountId() {
        return mAccountId;
    }

    @Override
    public void setAccountId(@Nonnull final String accountId) {
        this.mAccountId = checkNotNull(accountId, "accountId");
    }

    @Override
    public boolean isPlaybackStarted() {
        return mPlaybackStarted;
    }

    @Override
    public void notifyPlaybackStarted() {
        // Calling this more than once has no further effect.
        this.mPlaybackStarted = true;
    }

    @Override
    public boolean isDashSession() {
        // Only the first content URL decides the result. For example, a list whose first entry is
        // a DASH URL yields true regardless of later entries, while a null or empty list yields
        // false.
        if (mAudioVideoUrls != null && !mAudioVideoUrls.getContentUrls().isEmpty()) {
            return ContentUrl.isDashUrl(mAudioVideoUrls.getContentUrls().get(0));
        }
        return false;
    }

    @Override
    public void notifyPrimaryPlayerPrepared() {
        mIsPrimaryPlayerPrepared = true;
    }

    @Override
    public boolean isPrimaryPlayerPrepared() {
        return mIsPrimaryPlayerPrepared;
    }

    @Override
    public void setAdPlan(@Nonnull final AdPlan adPlan) {
        // Ad plans are not supported by this context, and any call throws.
        throw new UnsupportedOperationException();
    }

    @Override
    @Nonnull
    public AdPlan getAdPlan() {
        // Throws unconditionally despite the Nonnull return annotation.
        throw new UnsupportedOperationException();
    }

    @Override
    @Nonnull
    public VideoOptions getVideoOptions() {
        // Fixed at construction, and never null because of the constructor check.
        return mVideoOptions;
    }

    @Override
    public void setAdEnabledPlaybackManager(@Nonnull AdEnabledPlaybackManager adEnabledPlaybackManager) {
        // Always throws, so no ad manager can be attached.
        throw new UnsupportedOperationException();

    }

    @Override
    @Nullable
    public AdEnabledPlaybackManager getAdEnabledPlaybackManager() {
        // Always throws rather than returning null.
        throw new UnsupportedOperationException();
    }


}
