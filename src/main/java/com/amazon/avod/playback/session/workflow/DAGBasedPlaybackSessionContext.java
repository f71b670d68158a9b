package com.amazon.avod.playback.session.workflow;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.media.ads.AdPlan;
import com.amazon.avod.media.ads.internal.AdEnabledPlaybackManager;
import com.amazon.avod.media.ads.internal.EmptyAdPlan;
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
import com.google.common.base.Preconditions;

import java.io.File;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Used for storing session context information for containment within and between tasks in a
 * {@link PlaybackSessionWorkflow}/{@link PlaybackSessionDAG}. This is a serving as a centralized location for any
 * cross-task context information required during session preparation and playback stages.
 */
public class DAGBasedPlaybackSessionContext implements PlaybackSessionContext  {
    private ContentSession mSession; /** provides AVOD DRM and IVA metadata */
    private VideoPlaybackEngine mPlaybackEngine; /** performs the actual A/V playback */
    private VideoSpecification mVideoSpec; /** specification of play request */
    private VideoRenderingSettings mOutputSettings; /** settings for audio/video playback */
    private PlaybackDataSource mDataSource; /** data source of the Audio/Video to playback */
    private UserDownload mUserDownload; /** the UserDownload to play back, if any */
    private PauseToken mDownloadsPausedToken; /** the token to resume downloads after playback */
    private File mStoragePath; /** locally stored download video/audio */
    private ContentSessionType mContentSessionType; /** type of ContentSession on {@link #mSession} */
    private DeliveryType mDeliveryType; /** type of ContentDistributor, urls */
    private AudioVideoUrls mAudioVideoUrls; /** underlying audio video urls */
    private String mAccountId; /** to track the account id for a session */
    private String mOfflineKeyId; /** key set id that can be stored for offline playback */
    private DrmScheme mDrmScheme; /** the DRM scheme in use */
    private RendererSchemeType mRendererSchemeType; /** the type of renderer scheme in use */
    /**
     * These two flags are one-way latches: the notify methods set them true and nothing in this
     * class sets them back to false.
     */
    private boolean mPlaybackStarted = false; /** did playback start? */
    private boolean mIsPrimaryPlayerPrepared = false; /** is the primary player prepared */
    /**
     * Starts as the empty plan rather than null, so getAdPlan can promise a non-null result before
     * any task supplies a real plan.
     */
    private AdPlan mAdPlan = EmptyAdPlan.INSTANCE;
    private AdEnabledPlaybackManager mAdEnabledPlaybackManager; /** for ads play back */
    private final VideoOptions mVideoOptions;

    /**
     * Creates a new instance of {@link DAGBasedPlaybackSessionContext}
     *
     * @param videoOptions A {@link VideoOptions} object that stores playback config parameters.
     * @param rendererSchemeController Supplies the initial renderer scheme type and DRM scheme.
     */
    public DAGBasedPlaybackSessionContext(@Nonnull final VideoOptions videoOptions,
            @Nonnull final RendererSchemeController rendererSchemeController) {

        mVideoOptions = Preconditions.checkNotNull(videoOptions, "videoOptions");

        Preconditions.checkNotNull(rendererSchemeController, "rendererSchemeController");
        // Queried with both arguments null; the result only seeds the renderer type and DRM
        // scheme, which the setters may replace later.
        final RendererScheme initialRendererScheme =
                rendererSchemeController.getRendererScheme(null, null);
        // Checked here so construction fails with a NullPointerException instead of leaving null
        // behind the @Nonnull getters; the renderer type is checked before the DRM scheme.
        mRendererSchemeType =
                Preconditions.checkNotNull(
                        initialRendererScheme.getSchemeType(),
                        "rendererSchemeType");
        mDrmScheme =
                Preconditions.checkNotNull(
                        initialRendererScheme.getDrmFramework().getCurrentDrmScheme(),
                        "drmScheme");
    }

    /** {@inheritDoc} */
    @Override
    @Nullable
    public VideoSpecification getVideoSpec() {
        return mVideoSpec;
    }

    /** {@inheritDoc} */
    @Override
    public void setVideoSpec(@Nonnull final VideoSpecification videoSpec) {
        // Like most setters here, this rejects null with a NullPointerException carrying the
        // parameter name, so once set the field cannot go back to null.
        mVideoSpec = Preconditions.checkNotNull(videoSpec, "videoSpec");
    }

    /** {@inheritDoc} */
    @Override
    @Nullable
    public ContentSession getContentSession() {
        return mSession;
    }

    /** {@inheritDoc} */
    @Override
    public void setContentSession(@Nonnull final ContentSession session) {
        mSession = Preconditions.checkNotNull(session, "session");
    }

    /** {@inheritDoc} */
    @Override
    @Nullable
    public VideoPlaybackEngine getPlaybackEngine() {
        return mPlaybackEngine;
    }

    /** {@inheritDoc} */
    @Override
    public void setPlaybackEngine(@Nonnull final VideoPlaybackEngine engine) {
        mPlaybackEngine = Preconditions.checkNotNull(engine, "engine");
    }

    /** {@inheritDoc} */
    @Override
    @Nullable
    public VideoRenderingSettings getOutputSettings() {
        return mOutputSettings;
    }

    /** {@inheritDoc} */
    @Override
    public void setOutputSettings(@Nonnull final VideoRenderingSettings outputSettings) {
        mOutputSettings = Preconditions.checkNotNull(outputSettings, "settings");
    }

    /** {@inheritDoc} */
    @Override
    @Nullable
    public PlaybackDataSource getDataSource() {
        return mDataSource;
    }

    /** {@inheritDoc} */
    @Override
    public void setDataSource(@Nonnull final PlaybackDataSource dataSource) {
        mDataSource = Preconditions.checkNotNull(dataSource, "dataSource");
    }

    /** {@inheritDoc} */
    @Override
    @Nullable
    public UserDownload getDownload() {
        return mUserDownload;
    }

    /** {@inheritDoc} */
    @Override
    public void setDownload(@Nullable final UserDownload download) {
        // Accepts null, unlike most setters, so passing null clears a stored download; the offline
        // key id, storage path and audio/video URL setters behave the same way.
        mUserDownload = download;
    }

    /** {@inheritDoc} */
    @Override
    @Nullable
    public PauseToken getDownloadsPausedToken() {
        return mDownloadsPausedToken;
    }

    /** {@inheritDoc} */
    @Override
    public void setDownloadsPausedToken(@Nonnull final PauseToken pauseToken) {
        mDownloadsPausedToken = Preconditions.checkNotNull(pauseToken, "pauseToken");
    }

    /** {@inheritDoc} */
    @Override
    public void setOfflineKeyId(@Nullable final String offlineKeyId) {
        mOfflineKeyId = offlineKeyId;
    }

    /** {@inheritDoc} */
    @Override
    @Nullable
    public String getOfflineKeyId() {
        return mOfflineKeyId;
    }

    @Override
    public void setDrmScheme(@Nonnull final DrmScheme drmScheme) {
        mDrmScheme = Preconditions.checkNotNull(drmScheme, "drmScheme");
    }

    @Override
    @Nonnull
    public DrmScheme getDrmScheme() {
        // Never null: both the constructor and setDrmScheme check the value before storing it.
        return mDrmScheme;
    }

    @Override
    public void setRendererSchemeType(@Nonnull final RendererSchemeType rendererSchemeType) {
        mRendererSchemeType = Preconditions.checkNotNull(rendererSchemeType, "rendererSchemeType");
    }

    @Override
    @Nonnull
    public RendererSchemeType getRendererSchemeType() {
        // Never null, for the same reason as getDrmScheme.
        return mRendererSchemeType;
    }

    /** {@inheritDoc} */
    @Override
    @Nullable
    public File getStoragePath() {
        return mStoragePath;
    }

    /** {@inheritDoc} */
    @Override
    public void setStoragePath(@Nullable final File storagePath) {
        mStoragePath = storagePath;
    }

    /** {@inheritDoc} */
    @Override
    @Nullable
    public ContentSessionType getContentSessionType() {
        return mContentSessionType;
    }

    /** {@inheritDoc} */
    @Override
    public void setContentSessionType(@Nonnull final ContentSessionType contentSessionType) {
        mContentSessionType = Preconditions.checkNotNull(contentSessionType, "contentSessionType");
    }

    /** {@inheritDoc} */
    @Override
    @Nullable
    public DeliveryType getDeliveryType() {
        return mDeliveryType;
    }

    /** {@inheritDoc} */
    @Override
    public void setDeliveryType(@Nonnull final DeliveryType deliveryType) {
        mDeliveryType = Preconditions.checkNotNull(deliveryType, "deliveryType");
    }

    /** {@inheritDoc} */
    @Override
    @Nullable
    public AudioVideoUrls getAudioVideoUrls() {
        return mAudioVideoUrls;
    }

    /** {@inheritDoc} */
    @Override
    public void setAudioVideoUrls(@Nullable final AudioVideoUrls audioVideoUrls) {
        mAudioVideoUrls = audioVideoUrls;
    }

    /** {@inheritDoc} */
    @Override
    @Nullable
    public String getAccountId() {
        return mAccountId;
    }

    /** {@inheritDoc} */
    @Override
    public void setAccountId(@Nonnull final String accountId) {
        // The setter requires a non-null id, but getAccountId still returns null until this is
        // first called.
        mAccountId = Preconditions.checkNotNull(accountId, "accountId");
    }

    /** {@inheritDoc} */
    @Override
    public boolean isPlaybackStarted() {
        return mPlaybackStarted;
    }

    /** {@inheritDoc} */
    @Override
    public void notifyPlaybackStarted() {
        mPlaybackStarted = true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isDashSession() {
        // False when no URLs are set or the URL list is empty. Only the first content URL decides:
        // with a DASH URL first and a non-DASH one second the result is true, and in the reverse
        // order it is false.
        return (mAudioVideoUrls != null
                && !mAudioVideoUrls.getContentUrls().isEmpty()
                && ContentUrl.isDashUrl(mAudioVideoUrls.getContentUrls().get(0)));
    }

    /** {@inheritDoc} */
    @Override
    public void notifyPrimaryPlayerPrepared() {
        mIsPrimaryPlayerPrepared = true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isPrimaryPlayerPrepared() {
        return mIsPrimaryPlayerPrepared;
    }

    /** {@inheritDoc} */
    @Override
    public void setAdPlan(@Nonnull final AdPlan adPlan) {
        mAdPlan = Preconditions.checkNotNull(adPlan, "adPlan");
    }

    /** {@inheritDoc} */
    @Override
    @SuppressWarnings("ConstantConditions")
    @Nonnull
    public AdPlan getAdPlan() {
        // The warning is suppressed because mAdPlan is only ever assigned EmptyAdPlan.INSTANCE or
        // a null-checked value.
        return mAdPlan;
    }

    /** {@inheritDoc} */
    @Override
    @Nonnull
    public VideoOptions getVideoOptions() {
        return mVideoOptions;
    }

    /** {@inheritDoc} */
    @Override
    public void setAdEnabledPlaybackManager(@Nonnull final AdEnabledPlaybackManager adEnabledPlaybackManager) {
        // Once set it stays non-null, but getAdEnabledPlaybackManager returns null for any session
        // where no task has called this.
        mAdEnabledPlaybackManager = Preconditions.checkNotNull(adEnabledPlaybackManager, "adEnabledPlaybackManager");
    }

    /** {@inheritDoc} */
    @Override
    @Nullable
    public AdEnabledPlaybackManager getAdEnabledPlaybackManager() {
        return mAdEnabledPlaybackManager;
    }
}
