package com.amazon.avod.sdk;

import static com.amazon.avod.sdk.internal.ArgUtils.verifyNotNull;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.amazon.avod.sdk.Constants.UrlType;
import com.amazon.avod.sdk.Constants.VideoMaterialType;
import com.amazon.avod.sdk.internal.CleanupGuard;
import com.amazon.avod.sdk.internal.playback.PlaybackConnection;
import com.amazon.avod.sdk.playback.FeatureSupportResponse;
import com.amazon.avod.sdk.playback.PlaybackStateEventListener;
import com.amazon.avod.sdk.playback.PlaybackSupportResponse;
import com.amazon.avod.sdk.playback.VideoPlaybackStarter;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;

/**
 * This is a wrapper for the Playback features
 */
public class AivPlayback {

    /**
     * Playback connection object
     */
    private final PlaybackConnection mPlaybackConnection;
    /**
     * Guard tracking whether a prepared video still needs to be torn down.
     */
    private final CleanupGuard mTeardownGuard = new CleanupGuard();
    /**
     * Context object.
     */
    private final Context mContext;
    /**
     * Playback data taken from a relaunch Intent, consumed by the next call to play().
     */
    private static final AtomicReference<Bundle> sRestoreData = new AtomicReference<Bundle>();

    /**
     * Constructor is package private; restricting construction to AmazonInstantVideo
     *
     * @param context           to use to bind to app
     * @param connectionListener Connection callbacks
     */
    @SuppressWarnings("checkstyle:HiddenField")
    AivPlayback(@Nonnull final Context context, @Nonnull final ConnectionListener connectionListener) {
        // The context is kept only so that every VideoPlaybackStarter gets this app's package
        // name. Both arguments are checked before the connection is built.
        mContext = verifyNotNull(context, "context must not be null");
        verifyNotNull(connectionListener, "connectionListener must not be null");
        mPlaybackConnection = new PlaybackConnection(context, connectionListener);
    }

    /**
     * Attempt to connect to the Amazon Instant Video app playback functions.
     * <p>
     * This method should be called by the parent application.
     *
     * @return the result of the connection attempt
     */
    public boolean connect() {
        // The result of tryConnect is returned as is. The calls below throw
        // AppNotConnectedException until isConnected() reports true. The one exception is
        // teardownPreparedVideo when nothing has been prepared.
        return mPlaybackConnection.tryConnect();
    }

    /**
     * Returns whether or not the SDK is currently connected to Amazon Instant Video
     *
     * @return true if the SDK is currently connected to Amazon Instant Video
     */
    public boolean isConnected() {
        return mPlaybackConnection.isConnected();
    }

    /**
     * Cleanup objects and unbind from service if necessary.
     * This method should be called by the parent application.
     */
    public void cleanup() {
        // Disconnecting leaves mTeardownGuard untouched. A video prepared before cleanup() still
        // counts as prepared for teardownPreparedVideo.
        mPlaybackConnection.disconnect();
    }

    /**
     * Store the playback restoration Bundle carried by the Intent that was sent to
     * this Activity.
     *
     * @param intent Intent that Aiv Activity started with
     * @return whether intent contained enough to play something by calling play().
     */
    public static boolean setRestoreData(@Nonnull final Intent intent) {
        // A null intent throws NullPointerException here. An intent without the
        // "com.amazon.avod.SDK_DATA" extra stores null, which wipes any earlier restore data.
        final Bundle restoreData = intent.getBundleExtra("com.amazon.avod.SDK_DATA");
        // sRestoreData is static, so every AivPlayback instance in the process shares this data.
        // Whichever instance calls play() first consumes it.
        sRestoreData.set(restoreData);
        return restoreData != null;
    }

    /**
     * Check whether data has been supplied for launching the video from a relaunch Intent.
     *
     * @return whether temporary data is in a cache for launching the video when asked to.
     */
    public static boolean hasRestoreData() {
        // This only reads the stored data. Only play() clears it.
        return sRestoreData.get() != null;
    }

    /**
     * Query supported streaming formats.
     *
     * @param callback Callback to handle a response
     * @throws AppNotConnectedException if your ConnectionListener did not receive notification
     *                                  it is connected.
     */
    public void queryPlaybackSupport(@Nonnull final PlaybackSupportResponse callback) throws AppNotConnectedException {
        // Arguments are checked before the connection, so a null callback is reported even while
        // disconnected.
        verifyNotNull(callback, "callback cannot be null");
        verifyIsConnected();
        mPlaybackConnection.queryPlaybackSupport(callback);
    }

    /**
     * Query supported playback features.
     *
     * @param callback Callback to handle a response
     * @throws AppNotConnectedException if your ConnectionListener did not receive notification
     *                                  it is connected.
     */
    public void queryFeatureSupport(@Nonnull final FeatureSupportResponse callback) throws AppNotConnectedException {
        verifyNotNull(callback, "callback cannot be null");
        verifyIsConnected();
        mPlaybackConnection.queryFeatureSupport(callback);
    }

    /**
     * Set an event listener to detect playback events.
     *
     * @param eventListener Event listener
     * @throws AppNotConnectedException if your ConnectionListener did not receive notification
     *                                  it is connected.
     */
    public void attachPlaybackStateEventListener(@Nonnull final PlaybackStateEventListener eventListener)
            throws AppNotConnectedException {
        // The argument check runs first, as in the query methods above.
        verifyNotNull(eventListener, "eventListener cannot be null");
        verifyIsConnected();

        mPlaybackConnection.attachPlaybackStateEventListener(eventListener);
    }


    /**
     * Start playback for a video
     *
     * @param id                of the video
     * @param videoMaterialType the video material type
     * @return the VideoPlaybackStarter that can be used to initiate playback for the requested
     * video
     * @throws AppNotConnectedException if your ConnectionListener did not receive notification
     *                                  it is connected.
     */
    public VideoPlaybackStarter play(@Nonnull final String id, @Nonnull final Constants.VideoMaterialType videoMaterialType)
            throws AppNotConnectedException {
        // Unlike play(String), this overload rejects a null material type.
        verifyNotNull(videoMaterialType, "videoMaterialType must not be null");
        verifyIsConnected();

        return new VideoPlaybackStarter(
                mPlaybackConnection, id, videoMaterialType, AmazonInstantVideo.SDK_VERSION, mContext.getPackageName());
    }

    /**
     * Start playback for a video
     *
     * @param id       of the video
     * @return the VideoPlaybackStarter that can be used to initiate playback for the requested
     * video
     * @throws AppNotConnectedException if your ConnectionListener did not receive notification
     *                                  it is connected.
     */
    public VideoPlaybackStarter play(@Nonnull final String id) throws AppNotConnectedException {
        verifyIsConnected();

        // The material type is null, so the starter receives only the id.
        return new VideoPlaybackStarter(
                mPlaybackConnection, id, null, AmazonInstantVideo.SDK_VERSION, mContext.getPackageName());
    }

    /**
     * Start playback for a video from a relaunch Intent, using the data stored by
     * setRestoreData(). The stored data is consumed.
     *
     * @return the VideoPlaybackStarter that can be used to initiate playback for the requested
     * video
     * @throws AppNotConnectedException if your ConnectionListener did not receive notification
     *                                  it is connected.
     */
    public VideoPlaybackStarter play() throws AppNotConnectedException {
        verifyIsConnected();

        // getAndSet(null) takes the stored data and clears it in one atomic step, so two
        // concurrent calls cannot both consume it. The keys below are read from the copy.
        final Bundle consumedRestoreData = new Bundle(sRestoreData.getAndSet(null));

        // If there is no "asin" key, id is null.
        final String id = consumedRestoreData.getString("asin");
        final VideoMaterialType materialType;
        if (consumedRestoreData.containsKey("videoMaterialType")) {
            // "videoMaterialType" takes priority over "urlType". valueOf matches the constant name
            // exactly, e.g. "Feature", and throws IllegalArgumentException for any other string.
            materialType = VideoMaterialType.valueOf(consumedRestoreData.getString("videoMaterialType"));
        } else if (consumedRestoreData.containsKey("urlType")) {
            // The urlType is matched case-insensitively on its wire value, e.g. "CONTENT" ->
            // CONTENT -> Feature. An unknown string gives null, and toVideoMaterialType(null) also
            // gives null.
            final UrlType urlType = Constants.UrlType.fromValue(consumedRestoreData.getString("urlType"));
            materialType = Constants.toVideoMaterialType(urlType);
        } else {
            // With neither key present, the starter gets no material type, the same as
            // play(String).
            materialType = null;
        }

        return new VideoPlaybackStarter(
                mPlaybackConnection, id, materialType, AmazonInstantVideo.SDK_VERSION, mContext.getPackageName());
    }

    /**
     * Start playback for a video
     *
     * @param id       ASIN(Amazon Standard Identification Number) for the video
     * @param videoMaterialType the video material type
     * @return the VideoPlaybackStarter that can be used to initiate playback for the requested
     * video
     * @throws AppNotConnectedException if your ConnectionListener did not receive notification
     *                                  it is connected.
     */
    public VideoPlaybackStarter playMasterAsin(
            final String id, final Constants.VideoMaterialType videoMaterialType) throws AppNotConnectedException {
        // Unlike play(String, VideoMaterialType), the material type is not null-checked, so null
        // is passed through to the starter.
        verifyIsConnected();

        return new VideoPlaybackStarter(
                mPlaybackConnection, id, videoMaterialType, AmazonInstantVideo.SDK_VERSION, mContext.getPackageName());
    }

    /**
     * Cache part of a video or episode at the given cache level.
     *
     * @param titleIds a list of titleIds for a video or episode
     * @param cacheLevel the level of caching you want to do.
     * @param urlType specifies the type of id
     * @return true once the request has been passed on
     *
     * @throws AppNotConnectedException if your ConnectionListener did not receive notification
     *                                  it is connected.
     */
    public boolean cacheContent(@Nonnull final List<String> titleIds, @Nonnull final CacheLevel cacheLevel,
                                @Nonnull final UrlType urlType) throws AppNotConnectedException {
        // All three arguments are checked before the connection state.
        verifyNotNull(titleIds, "titleIds cannot be null");
        verifyNotNull(cacheLevel, "cacheLevel cannot be null");
        verifyNotNull(urlType, "urlType cannot be null");
        verifyIsConnected();

        // The request is handed over without waiting for a result. true only means it was passed
        // on; earlier failures throw instead of returning false.
        mPlaybackConnection.cacheContent(titleIds, cacheLevel, urlType);
        return true;
    }

    /**
     * Cache part of a video or episode at the given cache level.
     *
     * @param titleIds a list of titleIds for a video or episode
     * @param cacheLevel the level of caching you want to do.
     * @param urlType specifies the type of id
     * @param profileId of the profile on which the video needs to be cached
     * @return true once the request has been passed on
     *
     * @throws AppNotConnectedException if your ConnectionListener did not receive notification
     *                                  it is connected.
     */
    public boolean cacheContent(@Nonnull final List<String> titleIds, @Nonnull final CacheLevel cacheLevel,
                                @Nonnull final UrlType urlType, @Nonnull final String profileId)
                                throws AppNotConnectedException {
        verifyNotNull(titleIds, "titleIds cannot be null");
        verifyNotNull(cacheLevel, "cacheLevel cannot be null");
        verifyNotNull(urlType, "urlType cannot be null");
        verifyNotNull(profileId, "profileId cannot be null");
        verifyIsConnected();

        // As in the overload above, true only means the request was passed on.
        mPlaybackConnection.cacheContent(titleIds, cacheLevel, urlType, profileId);
        return true;
    }

    /**
     * Prepare a video for playback.
     *
     * @param id       of the video
     * @param handler  the callback to invoke once readiness is determined
     * @param urlType  specifies the type of id
     * @return true once the request has been passed on
     * @throws AppNotConnectedException if your ConnectionListener did not receive notification
     *                                  it is connected.
     */
    public boolean prepareVideo(@Nonnull final String id, @Nonnull final ResponseHandler handler, @Nonnull final UrlType urlType)
            throws AppNotConnectedException {
        verifyNotNull(id, "titleId cannot be null");
        verifyNotNull(urlType, "urlType cannot be null");
        verifyIsConnected();

        // The guard is opened only after the request is handed over. A failed argument or
        // connection check leaves it as it was.
        mPlaybackConnection.prepareVideo(id, handler, urlType);
        mTeardownGuard.open("teardownPreparedVideo");
        return true;
    }

    /**
     * Prepare a video for playback.
     *
     * @param id        of the video
     * @param handler   the callback to invoke once readiness is determined
     * @param urlType   specifies the type of id
     * @param profileId of the profile on which the video needs to be prepared
     * @return true once the request has been passed on
     * @throws AppNotConnectedException if your ConnectionListener did not receive notification
     *                                  it is connected.
     */
    public boolean prepareVideo(@Nonnull final String id, @Nonnull final ResponseHandler handler,
                                @Nonnull final UrlType urlType, @Nonnull final String profileId)
                                throws AppNotConnectedException {
        verifyNotNull(id, "titleId cannot be null");
        verifyNotNull(urlType, "urlType cannot be null");
        verifyNotNull(profileId, "profileId cannot be null");
        verifyIsConnected();

        mPlaybackConnection.prepareVideo(id, handler, urlType, profileId);
        // The guard is opened after hand-over, as in the overload above.
        mTeardownGuard.open("teardownPreparedVideo");
        return true;
    }

    /**
     * Tear down any temporary VOD files that were being used for preparation.
     *
     * @param handler the callback to invoke once the teardown is done
     * @return false if no video has been prepared, otherwise true once the request has been
     * passed on
     * @throws AppNotConnectedException if your ConnectionListener did not receive notification
     *                                  it is connected.
     */
    public boolean teardownPreparedVideo(
            @Nonnull final ResponseHandler handler) throws AppNotConnectedException {
        // The guard is checked before the connection. With nothing prepared, this returns false
        // even when disconnected, instead of throwing.
        if (!mTeardownGuard.isOpen()) {
            return false;
        }
        verifyIsConnected();

        mPlaybackConnection.teardownPreparedVideo(handler);
        // The guard is closed only after hand-over. If the connection check throws, it stays open
        // so teardown can be retried.
        mTeardownGuard.close();
        return true;
    }

    /**
     * Force app restart to switch profiles if needed.
     *
     * @throws AppNotConnectedException if your ConnectionListener did not receive notification it is connected.
     */
    public void forceRestartForProfilesIfNeeded() throws AppNotConnectedException {
        verifyIsConnected();
        mPlaybackConnection.forceRestartForProfilesIfNeeded();
    }

    /**
     * Verify that we're currently connected to AIV.
     *
     * @throws AppNotConnectedException if not yet connected.
     */
    private void verifyIsConnected() throws AppNotConnectedException {
        // Shared precondition for every connected call in this class.
        if (!isConnected()) {
            throw new AppNotConnectedException();
        }
    }
}
