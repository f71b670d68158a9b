package com.amazon.avod.playback.player.states;

import com.amazon.avod.drm.DecryptionContext;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.support.VideoRenderer;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.PlaybackSessionProtocol;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.event.playback.RetriablePlaybackErrorEvent;
import com.amazon.avod.playback.player.actions.Action;
import com.amazon.avod.playback.player.actions.LaunchAction;
import com.amazon.avod.playback.player.actions.PlayAction;
import com.amazon.avod.threading.Tickers;
import com.google.common.base.Preconditions;

/**
 * This state prepares the required frameworks for playback and then tells the PE to leave this
 * state immediately. In this state the following will occur:
 * 1. The video renderer is given information about where to display content
 * 2. In cases where DRM is utilized, this state will set the renderer up to decrypt content
 */
public class LaunchingState extends PlaybackEngineState {

    /**
     * Only constructor, use during construction of PEI from outside the framework
     */
    public LaunchingState(final PlaybackStateDependencies playbackStateDependencies,
            final PlaybackStateContext playbackStateContext) {
        super(playbackStateDependencies, playbackStateContext, Tickers.androidTicker());
    }

    @Override
    public PlaybackState getState() {
        return PlaybackState.Launching;
    }

    @Override
    public void onEnter(final Action incomingAction) throws MediaException {
        // Any action other than LaunchAction fails with IllegalArgumentException before display or
        // decryption setup.
        Preconditions.checkArgument(incomingAction instanceof LaunchAction,
                "Can only accept LaunchAction in LaunchingState!");
        final LaunchAction launchAction = (LaunchAction) incomingAction;

        final MediaProfiler mediaProfiler = getProfiler();
        final VideoRenderer videoRenderer = getRenderer();

        mediaProfiler.start(ProfilerTags.CONFIGURE_DISPLAY);
        videoRenderer.configureOutputDisplay(launchAction.getDisplaySettings());
        // The video region is optional and is applied only when both the specification and its
        // region are present.
        if ((mPlaybackStateContext.getSpecification() != null) &&
                mPlaybackStateContext.getSpecification().getVideoRegion() != null) {
            videoRenderer.setVideoRegion(mPlaybackStateContext.getSpecification().getVideoRegion());
        }
        mediaProfiler.stop(ProfilerTags.CONFIGURE_DISPLAY);

        // Create and initialize the decryption context before configuring decryption on the renderer
        final PlaybackSessionProtocol playbackSessionProtocol = getPlaybackSessionProtocol();
        // Unencrypted content passes a null header to the decryption context factory.
        final String encryptionHeader =
            playbackSessionProtocol.isEncryptedContent()
                ? playbackSessionProtocol.getEncodedEncryptionHeader()
                : null;
        final String offlineKeyId = launchAction.getOfflineKeyId();
        final DrmScheme drmScheme = launchAction.getDrmScheme();

        final DecryptionContext decryptionContext =
                mPlaybackStateDependencies.getDecryptionContextFactory().newDecryptionContext(
                        mPlaybackStateContext.getSpecification(),
                        playbackSessionProtocol.isDownload(),
                        encryptionHeader,
                        offlineKeyId,
                        launchAction.isDash(),
                        drmScheme,
                        launchAction.getRendererSchemeType(),
                        mPlaybackStateContext.getContentSession());

        // Stored on the context before initialize(), so it is set even if initialization throws.
        mPlaybackStateContext.setDecryptionContext(decryptionContext);

        mediaProfiler.start(ProfilerTags.INITIALIZE_CONTEXT);
        decryptionContext.initialize();
        mediaProfiler.stop(ProfilerTags.INITIALIZE_CONTEXT);

        // The decryption context is created and initialized for all content, but the renderer is
        // configured for decryption only when the content is encrypted.
        if (playbackSessionProtocol.isEncryptedContent()) {
            final byte[] encryptionInitializationData =
                    playbackSessionProtocol.getEncryptionInitializationData();
            // Propagate the track Ids
            mPlaybackStateContext.getLifecycleProfiler().start(ProfilerTags.CONFIGURE_DECRYPTION);
            mediaProfiler.start(ProfilerTags.CONFIGURE_DECRYPTION);
            try {
                videoRenderer.configureDecryption(encryptionInitializationData,
                        mPlaybackStateContext.getContentSession().getVideoDefaultKeyId(),
                        mPlaybackStateContext.getContentSession().getAudioDefaultKeyId(),
                        offlineKeyId,
                        drmScheme);
            } catch (final PlaybackException e) {
                // Retries once. Post a retriable error, let the decryption context repair the
                // failure, then configure again with the same arguments. A second
                // PlaybackException propagates out of onEnter.
                postEvent(new RetriablePlaybackErrorEvent(TimeSpan.now(), e));
                decryptionContext.repairDecryptionInitializationFailure(e);
                videoRenderer.configureDecryption(encryptionInitializationData,
                        mPlaybackStateContext.getContentSession().getVideoDefaultKeyId(),
                        mPlaybackStateContext.getContentSession().getAudioDefaultKeyId(),
                        offlineKeyId,
                        drmScheme);
            } finally {
                // Runs on success and on failure, so both profiler spans are always closed.
                mPlaybackStateContext.getLifecycleProfiler().end(ProfilerTags.CONFIGURE_DECRYPTION);
                mediaProfiler.stop(ProfilerTags.CONFIGURE_DECRYPTION);
            }
        }
    }

    /**
     * As this state is short lived and does not currently need to wait for anything to occur to start
     * there is nothing to do but enqueue a PlayAction.
     */
    @Override
    public void onExecute() throws MediaException {
        // Launching is a single use state and will transition directly to Playing
        enqueueAction(new PlayAction(this.getState()));
    }

    @Override
    public void onExit() throws MediaException {

    }

    /**
     * Each tag names the call it profiles.
     */
    private static class ProfilerTags {
        public static final String CONFIGURE_DISPLAY = "VideoRenderer.configureOutputDisplay";
        public static final String INITIALIZE_CONTEXT = "DecryptionContext.initialize";
        public static final String CONFIGURE_DECRYPTION = "VideoRenderer.configureDecryption";
    }
}
