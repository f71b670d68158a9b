/*
 * Builds one VideoPlaybackEngine per call from two sources: collaborators fixed when the factory
 * is constructed, and per-playback inputs given to each call. The constructor null-checks its
 * arguments, takes the global PlaybackConfig instance, and derives a single
 * DrmDecryptionContextFactory from the DRM system, so every engine built here shares those
 * instances. createVideoPlaybackEngine resolves a RendererScheme from the renderer type and DRM
 * scheme. It asks that scheme for a renderer and hands the renderer, the scheme, the reporters and
 * the manifest capturer to the new engine.
 */
package com.amazon.avod.playback.smoothstream.fsm;

import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestCapturerInterface;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.drm.DrmDecryptionContextFactory;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusInteractionReporterInterface;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusPlaybackReporterInterface;
import com.amazon.avod.media.playback.support.RendererScheme;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.player.PlaybackConfig;
import com.amazon.avod.playback.player.VideoPlaybackEngine;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * The VideoPlaybackEngineFactory allows creation of the playback engine.
 */
public class VideoPlaybackEngineFactory {

    @Nonnull
    private final MediaProfiler mProfiler;
    @Nonnull
    private final BaseDrmSystem mDrmSystem;
    @Nonnull
    private final PlaybackConfig mPlaybackConfig;
    @Nonnull
    private final PlaybackEventTransport mEventTransport;
    /**
     * Created once in the constructor from mDrmSystem and given to every engine this factory
     * builds.
     */
    @Nonnull
    private final DrmDecryptionContextFactory mDecryptContextFactory;
    @Nonnull
    private final RendererSchemeController mRendererSchemeController;

    public VideoPlaybackEngineFactory(@Nonnull final MediaProfiler profiler, @Nonnull final BaseDrmSystem drmSystem,
            @Nonnull final PlaybackEventTransport eventTransport, @Nonnull final RendererSchemeController rendererSchemeController) {

        // Each checkNotNull throws NullPointerException with the argument name, so a missing
        // dependency fails when the factory is built rather than later when an engine is created.
        mProfiler = Preconditions.checkNotNull(profiler, "profiler");
        mDrmSystem = Preconditions.checkNotNull(drmSystem, "drmSystem");
        // Not a constructor argument; the config always comes from the PlaybackConfig singleton.
        mPlaybackConfig = PlaybackConfig.INSTANCE;
        mEventTransport = Preconditions.checkNotNull(eventTransport, "eventTransport");
        // Runs after mDrmSystem is assigned, so it is built from the already null-checked DRM
        // system.
        mDecryptContextFactory = new DrmDecryptionContextFactory(mDrmSystem);
        mRendererSchemeController = Preconditions.checkNotNull(rendererSchemeController, "rendererSchemeController");
    }

    public VideoPlaybackEngine createVideoPlaybackEngine(@Nonnull final RendererSchemeType rendererSchemeType,
                                                         @Nonnull final DrmScheme drmScheme,
                                                         @Nonnull final AloysiusPlaybackReporterInterface playbackReporter,
                                                         @Nonnull final AloysiusInteractionReporterInterface interactionReporter,
                                                         @Nonnull final ManifestCapturerInterface manifestCapturer)
            throws PlaybackException {

        // Only these two arguments are checked here; the reporters and the manifest capturer are
        // passed to the engine as given.
        Preconditions.checkNotNull(rendererSchemeType, "rendererSchemeType");
        Preconditions.checkNotNull(drmScheme, "drmScheme");

        final RendererScheme rendererScheme = mRendererSchemeController.getRendererScheme(rendererSchemeType, drmScheme);

        // The renderer comes from rendererScheme.createRenderer() at call time, and the same
        // scheme object is passed alongside it.
        return new VideoPlaybackEngine(mEventTransport, mDecryptContextFactory, mPlaybackConfig,
                rendererScheme.createRenderer(), mProfiler, rendererScheme, playbackReporter, interactionReporter,
                manifestCapturer);
    }
}
