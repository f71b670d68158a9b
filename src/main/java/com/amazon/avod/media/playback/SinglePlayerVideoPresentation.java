/*
 * Binds one VideoPlayer to one VideoSpecification together with its event reporter, diagnostics
 * controller, verification logger and event proxy. The constructor links the proxy back to this
 * presentation. prepareAsync then initializes the reporter and logger and attaches the proxy to
 * the player before asking the player to prepare. Outside listeners are registered on the proxy
 * rather than on the player. Termination and rendering settings are forwarded to the player, and
 * rendering settings also go to the diagnostics controller.
 */
package com.amazon.avod.media.playback;

import com.amazon.avod.media.diagnostics.DiagnosticsController;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.reporting.VideoPresentationEventReporter;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.qahooks.VerificationLogger;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.io.File;

import javax.annotation.Nonnull;

/**
 * Concrete implementation of the {@link VideoPresentation} interface
 */
public class SinglePlayerVideoPresentation implements VideoPresentation {

    /**
     * Protected rather than private, so subclasses can reach the proxy directly.
     */
    protected final VideoPlayerLifecyleEventHandler mEventProxy;
    private final VideoSpecification mSpec;
    private final VideoPlayer mPlayer;
    private final VideoPresentationEventReporter mReporter;
    private final DiagnosticsController mDiagController;
    private final String mUserWatchSessionId;
    private final VerificationLogger mVerificationLogger;
    /**
     * This is the only constructor argument that is not null-checked; it may be null and is passed
     * unchanged to the player's prepareAsync.
     */
    private final File mStoragePath;

    public SinglePlayerVideoPresentation(VideoSpecification spec, VideoPlayer player,
                                         VideoPresentationEventReporter reporter,
                                         DiagnosticsController diagController,
                                         VideoPlayerLifecyleEventHandler eventProxy,
                                         String userWatchSessionId,
                                         File storagePath,
                                         VerificationLogger verificationLogger) {
        mSpec = Preconditions.checkNotNull(spec, "mSpec parameter cannot be null.");
        mPlayer = Preconditions.checkNotNull(player, "mPlayer parameter cannot be null.");
        mReporter = Preconditions.checkNotNull(reporter, "mReporter parameter cannot be null.");
        mDiagController = Preconditions.checkNotNull(diagController, "mDiagController parameter cannot be null.");
        mUserWatchSessionId = Preconditions.checkNotNull(userWatchSessionId, "mUsersWatchSessionId parameter cannot be null.");
        mVerificationLogger = Preconditions.checkNotNull(verificationLogger, "verificationLogger parameter cannot be null.");

        mEventProxy = Preconditions.checkNotNull(eventProxy, "mEventProxy parameter cannot be null.");
        // The proxy gets a reference to this presentation while construction is still running,
        // before mStoragePath is assigned.
        mEventProxy.setPresentation(this);
        mStoragePath = storagePath;
    }

    @Nonnull
    @Override
    public VideoPlayer getPlayer() {
        return mPlayer;
    }

    /**
     * Returns the playback reporter held inside the event reporter, not the
     * VideoPresentationEventReporter itself.
     */
    @Override
    public PlaybackEventReporter getReporter() {
        return mReporter.getPlaybackReporter();
    }

    @Nonnull
    @Override
    public VideoSpecification getSpecification() {
        return mSpec;
    }

    @Nonnull
    @Override
    public DiagnosticsController getDiagnosticsController() {
        return mDiagController;
    }

    @Override
    public void prepareAsync() throws MediaException {
        final VideoSpecification spec = this.getSpecification();

        // The ordering of initialization here does matter. Add listeners first, then start playing

        mReporter.initialize(this, mUserWatchSessionId);

        // The reporter and verification logger are initialized and the proxy is attached before
        // the player's prepareAsync, so events raised during preparation already have receivers.
        mVerificationLogger.initialize(this);
        mPlayer.addListener(mEventProxy);

        DLog.logf("Preparing presentation for: %s", spec);
        mPlayer.prepareAsync(spec, mStoragePath);
    }

    @Override
    public void terminate(final boolean isCancelledByUser) {
        DLog.logf("Terminating presentation for: %s", this.getSpecification());
        // Passing null as the shielded exception means no exception is excluded when the player
        // reports its media error.
        mPlayer.terminate(isCancelledByUser, null);
    }

    @Override
    public void setListener(@Nonnull final VideoPresentationEventListener listener) {
        Preconditions.checkNotNull(listener, "listener");
        // The listener goes to the proxy, because the player only knows the proxy, which
        // prepareAsync attaches.
        mEventProxy.addConcreteListener(listener);
    }

    @Override
    public void setRenderingSettings(@Nonnull final VideoRenderingSettings settings) {
        Preconditions.checkNotNull(settings, "settings");
        // The diagnostics controller receives the settings before the player applies them.
        mDiagController.setRenderingSettings(settings);
        mPlayer.setRenderingSettings(settings);
    }
}
