/*
 * Adapts the shared native renderer base to the OMX IL JNI layer. initialize builds a set of
 * behavior bits and passes it to both the JNI object and the base. configureCodecs sets up stream
 * handlers, records encryption and aspect ratio, may add a bit, and then configures the native
 * codecs. submitSample attaches clear-text encryption info to clear samples bound for the secure
 * path, and checkRendererError turns a non-OK native status into an OMXILPlaybackException. A
 * static flag, set through invalidateOMXILState, is consumed by the next initialize, and a
 * parent-view layout listener resizes the video region when dynamic resize is enabled.
 */
package com.amazon.avod.playback.renderer.tate;

import android.view.View;
import android.widget.RelativeLayout;

import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.playback.util.ZoomCalculator;
import com.amazon.avod.media.playback.MediaDefaultConfiguration;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.util.AudioConfig;
import com.amazon.avod.media.playback.util.AudioTrackAdapter;
import com.amazon.avod.media.playback.util.VideoConfig;
import com.amazon.avod.media.playback.util.VideoRegion;
import com.amazon.avod.media.playback.util.VideoRegionBuilder;
import com.amazon.avod.media.playback.util.VideoRegionRules;
import com.amazon.avod.media.playback.util.VideoTrackAdapter;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.player.PlaybackConfig;
import com.amazon.avod.playback.renderer.VideoRegionInterpolator;
import com.amazon.avod.playback.renderer.shared.NativeCodecTypes;
import com.amazon.avod.playback.renderer.shared.NativePlaybackStatus;
import com.amazon.avod.playback.renderer.shared.NativeRendererBase;
import com.amazon.avod.playback.sampling.SampleEncryptionInfo;
import com.amazon.avod.playback.sampling.SampleHolder;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.inject.Inject;

/**
 * Native renderer backed by the OMX IL / AIV.play platform.
 */
public final class OMXILRenderer extends NativeRendererBase {

    /**
     * Shared by every renderer instance; being atomic lets a request set from another thread be
     * read and cleared in one step by initialize without being lost.
     */
    private static final AtomicBoolean INVALIDATE_OMXIL_STATE = new AtomicBoolean(false);

    /**
     * Both secure-path settings are read once from the renderer config at construction, so later
     * config changes do not reach an existing renderer.
     */
    private final boolean mSendClearContentToSecurePath;
    private final boolean mSendClearIntersititalsToSecurePath;

    private final OMXILRendererJni mOMXILRendererJni;
    private final OMXILRendererConfig mRendererConfig;

    /**
     * Bits are only ever ORed in, by initialize and configureCodecs, and never cleared, so a bit
     * set once stays set for the life of this instance.
     */
    private int mBehaviorFlags = 0;
    /**
     * Set by configureCodecs and read by submitSample to decide whether clear interstitial samples
     * need generated encryption info.
     */
    private boolean mIsConfiguredForEncryptedContent = false;
    /**
     * -1.0 means no aspect ratio yet; the layout listener skips resizing until configureCodecs
     * stores the display aspect ratio.
     */
    private double mVideoAspectRatio = -1.0;
    private final MediaDefaultConfiguration mMediaDefaultConfiguration;
    /**
     * Remembers which view the current listener was added to so it can be detached later; both
     * fields are null when nothing is registered.
     */
    private RelativeLayout mListenedParentView;
    private View.OnLayoutChangeListener mParentLayoutListener;

    /**
     * Detaches the listener and clears both fields, so calling it again, or with nothing
     * registered, does nothing.
     */
    private void removeParentLayoutListener() {
        if (mListenedParentView != null) {
            mListenedParentView.removeOnLayoutChangeListener(mParentLayoutListener);
            mListenedParentView = null;
            mParentLayoutListener = null;
        }
    }

    /**
     * Requests that the native OMX IL state be invalidated when the next renderer is initialized.
     */
    public static void invalidateOMXILState() {
        // Only sets the flag; the next initialize on any renderer turns it into behavior bit 2 and
        // clears it.
        INVALIDATE_OMXIL_STATE.set(true);
    }

    /**
     * Default constructor.
     */
    @Inject
    public OMXILRenderer(final MediaSystemSharedContext sharedContext) {
        // Wires the default collaborators: the shared executor, config singletons, a fresh JNI
        // object and a zoom calculator built from the device configuration.
        this(sharedContext.getExecutorService(),
                PlaybackConfig.INSTANCE,
                OMXILRendererConfig.INSTANCE,
                new VideoRegionInterpolator(),
                new ZoomCalculator(sharedContext.getDeviceConfiguration()),
                new OMXILRendererJni(),
                MediaDefaultConfiguration.getInstance());
    }

    /**
     * @param executorService
     *            service executor to be used to run threads
     * @param playerSettings
     *            settings for configuring the video renderer
     * @param rendererConfig
     *            settings for configuring the video renderer
     * @param videoRegionInterpolator
     *            helper for video transition animations.
     * @param mediaDefaultConfiguration
     *            media default configurations
     */
    private OMXILRenderer(
            final ExecutorService executorService,
            final PlaybackConfig playerSettings,
            final OMXILRendererConfig rendererConfig,
            final VideoRegionInterpolator videoRegionInterpolator,
            final ZoomCalculator zoomCalculator,
            final OMXILRendererJni omxilRendererJni,
            @Nonnull final MediaDefaultConfiguration mediaDefaultConfiguration) {
        // The same JNI object goes to the base and is also kept here, so calls made in this class
        // and in the base reach one native renderer.
        super(executorService,
                playerSettings,
                videoRegionInterpolator,
                zoomCalculator,
                omxilRendererJni,
                mediaDefaultConfiguration);

        mOMXILRendererJni = omxilRendererJni;
        mRendererConfig = rendererConfig;

        mSendClearContentToSecurePath = mRendererConfig.getSendClearContentToSecurePath();
        mSendClearIntersititalsToSecurePath = mRendererConfig.shouldSendClearIntersititalsToSecurePath();
        mMediaDefaultConfiguration = Preconditions.checkNotNull(mediaDefaultConfiguration, "mediaDefaultConfiguration");
    }

    /**
     * Example: with long-lived AIV.play enabled and an invalidation pending, the bits become 1 | 2
     * = 3 and the pending request is cleared; bits already set by an earlier call stay set.
     */
    @Override
    public int initialize(final String uid, final String securityLevel, final boolean unused) throws PlaybackException {
        // Behavior flag 1: long-lived platform; flag 2: invalidate platform state
        if (mRendererConfig.isLongLivedAIVPlayEnabled() ) {
            mBehaviorFlags |= 1;
        }

        // Reading and clearing in one step means each pending request is picked up by a single
        // initialize, even if several renderers initialize at once.
        if (INVALIDATE_OMXIL_STATE.getAndSet(false)) {
            mBehaviorFlags |= 2;
        }

        // The JNI object is initialized first with fresh track adapters; the same bits then go to
        // the base, whose result is returned.
        mOMXILRendererJni.initialize(mBehaviorFlags, new VideoTrackAdapter(), new AudioTrackAdapter());
        return super.initialize(mBehaviorFlags, 0, uid, securityLevel, unused);
    }

    /**
     * Both setHdrStatus and setPlaybackSpeed have empty bodies, so HDR and speed requests have no
     * effect on this renderer.
     */
    @Override
    public void setHdrStatus(final boolean shouldSetHdr) {
    }

    @Override
    public void setPlaybackSpeed(final float playbackSpeed) {
    }

    /**
     * The base configures the display first; the old listener is then dropped before a new one may
     * be added, so a previous parent view stops calling back.
     */
    @Override
    public void configureOutputDisplay(final VideoRenderingSettings videoRenderingSettings) throws PlaybackException {
        super.configureOutputDisplay(videoRenderingSettings);
        RelativeLayout parentView = videoRenderingSettings.getParentView();
        removeParentLayoutListener();

        // Without a parent view, or with dynamic resize off, the listener removed above is not
        // replaced.
        if (parentView != null && mMediaDefaultConfiguration.isDynamicVideoSurfaceResizeEnabled()) {
            // Override the Parent layout as we need to correctly calculate the VideoRegion of video surface when it is resized.
            mZoomCalculator.setParentLayoutOverride(parentView);
            // Any listener from an earlier call was removed above, so the view holds one listener.
            mParentLayoutListener = new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(final View view, final int left, final int top,
                        final int right, final int bottom, final int oldLeft, final int oldTop,
                        final int oldRight, final int oldBottom) {

                    // Until configureCodecs stores an aspect ratio the region cannot be built, so
                    // layout changes are ignored.
                    if (mVideoAspectRatio == -1) {
                        DLog.logf("skip changing video size as aspect ratio is not available");
                        return;
                    }

                    final int width = view.getWidth();
                    final int height = view.getHeight();

                    // Only a change in width or height triggers a resize; a view that moves but
                    // keeps its size is ignored.
                    if (width != oldRight - oldLeft || height != oldBottom - oldTop) {

                        final int[] location = new int[2];
                        view.getLocationOnScreen(location);

                        // Screen-space right and bottom edges: a view at (100, 50) measured
                        // 800x450 gives parentRight 900 and parentBottom 500.
                        final int parentRight = view.getMeasuredWidth() + location[0];
                        final int parentBottom = view.getMeasuredHeight() + location[1];

                        // The region is anchored at the view's on-screen top-left and built from
                        // the stored aspect ratio within those right and bottom bounds.
                        final VideoRegion region = VideoRegionBuilder.fromVideoRegionRules(new VideoRegionRules().left(location[0]).top(location[1]))
                                .build((float) mVideoAspectRatio, parentRight, parentBottom);

                        DLog.logf("Video surface parent layout size changed to (w=%s h=%s), Resizing video surface to (w=%s h=%s).",
                                width, height, region.getWidth(), region.getHeight());
                        setVideoRegion(region);

                    }
                }
            };
            // Recorded so removeParentLayoutListener can later detach this exact listener from
            // this view.
            mListenedParentView = parentView;
            parentView.addOnLayoutChangeListener(mParentLayoutListener);
        }
    }

    /**
     * Stream handlers are configured first, so a failure throws before the aspect ratio or bits
     * change; the native renderer is configured last with the final bits, and its result is
     * returned.
     */
    @Override
    public int configureCodecs(final VideoConfig videoConfig, final AudioConfig audioConfig, final boolean isConfiguredForEncryptedContent)
            throws PlaybackException {

        mIsConfiguredForEncryptedContent = isConfiguredForEncryptedContent;
        // Encrypted content always takes the secure path; clear content takes it too when the
        // config asks for that.
        final boolean sendToSecurePath = mSendClearContentToSecurePath || isConfiguredForEncryptedContent;

        DLog.logf("Configuring renderer with VideoConfig=%s, AudioConfig=%s, isEncrypted=%s, sendToSecurePath=%s", videoConfig, audioConfig,
                isConfiguredForEncryptedContent, sendToSecurePath);

        try {
            super.configureStreamHandlers(videoConfig, audioConfig);
        } catch (OMXILPlaybackException ex) {
            // Only the log line differs for OMX_COMPONENT_NOT_FOUND; every caught
            // OMXILPlaybackException is rethrown unchanged.
            if (ex.getNativeErrorCode() == OMXILPlaybackError.OMX_COMPONENT_NOT_FOUND.getID()){
                DLog.errorf("OMX_COMPONENT_NOT_FOUND error, probably caused by an attempt to play Dolby 5.1 audio "
                        + "on a platform that does not support it");
            }
            throw ex;
        }

        // Once stored, the layout listener in configureOutputDisplay starts resizing the video
        // region.
        mVideoAspectRatio = videoConfig.getDisplayAspectRatio();

        // Both settings must be on; the JNI object gets bit 4 right away, and the same bits are
        // passed to configureRenderer below.
        if (mMediaDefaultConfiguration.isMemStoreBasedRendererZeroMemCopyAllowed() &&
                mMediaDefaultConfiguration.isOmxIlZeroMemCopyEnabled()){
            DLog.logf("OMX IL renderer is using zero memcopy media source path");
            // Behavior flag 4: zero memory copy media source
            mBehaviorFlags |= 4;
            mOMXILRendererJni.setBehaviorFlags(mBehaviorFlags);
        }

        // FourCC strings from the track configs are turned into the native codec identifiers the
        // JNI call expects.
        int videoCodec = NativeCodecTypes.valueOf(videoConfig.getFourCC());
        int audioCodec = NativeCodecTypes.valueOf(audioConfig.getFourCC());

        return mOMXILRendererJni.configureRenderer(videoCodec, audioCodec, audioConfig.getSampleRate(),
                audioConfig.getChannels(), audioConfig.getBitRate(), sendToSecurePath, mBehaviorFlags);
    }

    @Override
    public void submitSample(final SampleHolder sample) throws PlaybackException {
        // Clear-text info, sized from the sample, is generated only for samples without encryption
        // info, when all clear content goes to the secure path or the stream is encrypted and
        // clear interstitials are set to use it; samples with info pass through unchanged.
        if ((sample.getEncryptionInfo() == null)
                && (mSendClearContentToSecurePath
                        || (mIsConfiguredForEncryptedContent && mSendClearIntersititalsToSecurePath))) {
            // If we're sending clear samples to the secure path and they are missing encryption
            // info, then generate them.
            sample.setEncryptionInfo(SampleEncryptionInfo.generateClearTextEncryptionInfo(sample.getSize()));
        }

        super.submitSample(sample);
    }

    @Override
    public void checkRendererError(final boolean outputFrames) throws MediaException {
        // With outputFrames false, no native status is read and nothing is thrown.
        if (!outputFrames) {
            return;
        }

        // Propagate any error reported by the native renderer.
        final int renderHresult = mPlaybackStatus.checkRendererError();
        if (renderHresult != NativePlaybackStatus.NATIVE_STATUS_OK) {
            // The native status becomes the exception's native error code, which is described
            // through OMXILPlaybackError or LicenseError when it matches one.
            throw new OMXILPlaybackException("Error returned on NativePlaybackStatus", renderHresult);
        }
    }

    @Override
    public void dispose(final boolean allowReuse) {
        // Removed before the base disposes, so the parent view stops calling back into this
        // renderer once it is disposed.
        removeParentLayoutListener();
        super.dispose(allowReuse);
    }
}
