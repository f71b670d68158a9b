package com.amazon.avod.media.download.plugin;

import com.amazon.atvplaybackdevice.types.ConsumptionType;
import com.amazon.avod.identity.User;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playbackclient.utils.VideoMaterialTypeUtils;
import com.amazon.avod.playbackresource.PlaybackCacheRequest;
import com.amazon.avod.util.Preconditions2;
import com.amazon.avod.xray.XRayPlaybackMode;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.File;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An immutable context for a ContentFetcherPlugin to obtain information about its usage context.
 */
public class ContentFetcherPluginContext {
    // For mapping PluginSessionType to ConsumptionType.
    private static final ImmutableMap<PluginSessionType, ConsumptionType> SESSION_TO_CONSUMTION_TYPE =
            Preconditions2.checkFullKeyMapping(
                    PluginSessionType.class,
                    ImmutableMap.<PluginSessionType, ConsumptionType>builder()
                            .put(PluginSessionType.PLAYBACK, ConsumptionType.Streaming)
                            .put(PluginSessionType.DOWNLOAD, ConsumptionType.Download)
                            .build());

    private final VideoSpecification mVideoSpec;
    private final File mStoragePath;
    private final Optional<User> mUser;
    private final PlaybackEventReporter mEventReporter;
    private final PluginSessionType mSessionType;
    private final boolean mIsLocalPlayback;

    /**
     * The purposes of plugin execution in playback vs. download sessions.
     */
    public enum PluginSessionType {
        /**
         * Any new value needs a matching entry in SESSION_TO_CONSUMTION_TYPE, or
         * getPlaybackCacheRequest gets no consumption type for it.
         */
        PLAYBACK,
        DOWNLOAD
    }

    /**
     * Constructs a new context.
     *
     * @param videoSpec       The video specification for the video that the plugin should operate on.
     * @param storagePath     The file path which the plugin should store its state in.
     * @param user            The currently logged in user, if any.
     * @param eventReporter   An event reporter which plugin can post events to.
     * @param sessionType     The purpose for which this context is being created.
     * @param isLocalPlayback true if playing back local plugins.
     */
    public ContentFetcherPluginContext(@Nonnull final VideoSpecification videoSpec,
                                       @Nonnull final File storagePath,
                                       @Nonnull final Optional<User> user,
                                       @Nonnull final PlaybackEventReporter eventReporter,
                                       @Nonnull final PluginSessionType sessionType,
                                       final boolean isLocalPlayback) {
        // Every reference argument is required and a null one fails here with
        // NullPointerException. A missing user must be passed as Optional.absent(), never as null.
        // Only the boolean goes unchecked.
        this.mVideoSpec = Preconditions.checkNotNull(videoSpec, "videoSpec");
        this.mStoragePath = Preconditions.checkNotNull(storagePath, "storagePath");
        this.mUser = Preconditions.checkNotNull(user, "user");
        this.mEventReporter = Preconditions.checkNotNull(eventReporter, "eventReporter");
        this.mSessionType = Preconditions.checkNotNull(sessionType, "sessionType");
        this.mIsLocalPlayback = isLocalPlayback;
    }

    /**
     * @return The title ID of the video content that the plugin should operate on.
     * @deprecated Use {@link #getVideoSpecification()} instead.
     */
    @Deprecated
    @Nonnull
    public String getTitleId() {
        return mVideoSpec.getTitleId();
    }

    /**
     * @return Whether the operation requested is for a trailer (true) or theatrical content (false).
     * @deprecated Use {@link #getVideoSpecification()} instead.
     */
    @Deprecated
    public boolean isTrailer() {
        return mVideoSpec.isTrailer();
    }

    /**
     * @return Information about the title to download.
     */
    @Nonnull
    public VideoSpecification getVideoSpecification() {
        return mVideoSpec;
    }

    /**
     * @return The file path which the plugin can use to store its state.
     * Plugin should not store any information outside of this folder.
     */
    @Nonnull
    public File getStoragePath() {
        return mStoragePath;
    }

    /**
     * @return The user on behalf of whom the plugin is running (if any).
     */
    public Optional<User> getUser() {
        return mUser;
    }

    /**
     * @return The event reporter which a plugin can use to send events in relation to plugin operation.
     */
    @Nonnull
    public PlaybackEventReporter getEventReporter() {
        return mEventReporter;
    }

    /**
     * @return The purpose of the plugin operating within the context.
     */
    @Nonnull
    public PluginSessionType getSessionType() {
        return mSessionType;
    }

    /**
     * @return true if playing back local plugins.
     */
    public boolean isLocalPlayback() {
        return mIsLocalPlayback;
    }

    /**
     * @return a PlaybackCacheRequest if a user is present
     */
    @Nullable
    public PlaybackCacheRequest getPlaybackCacheRequest() {
        // Without a user no cache request can be built, so callers must handle a null result.
        final User user = mUser.orNull();
        if (user == null) {
            return null;
        }

        // mSessionType is never null, so this lookup depends only on the map holding an entry for
        // each PluginSessionType. A missing entry would give null here.
        final ConsumptionType consumptionType = SESSION_TO_CONSUMTION_TYPE.get(mSessionType);

        // Local playback maps to XRayPlaybackMode.PLAYBACK. Every other case maps to COMPANION.
        return new PlaybackCacheRequest(
                mVideoSpec.getTitleId(),
                VideoMaterialTypeUtils.fromPlayersContentType(mVideoSpec.getContentType()),
                user,
                consumptionType,
                mIsLocalPlayback ? XRayPlaybackMode.PLAYBACK : XRayPlaybackMode.COMPANION);
    }
}
