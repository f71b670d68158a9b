/*
 * Builds native-backed download heuristics configured for background downloads. Each call to get
 * first waits for experiment setup to finish. It then assembles a fresh HeuristicsConfig from
 * shared configuration singletons, using the background-download variant of the download config,
 * and wraps that config in a new DashHeuristicsJni together with the native library loader passed
 * to the constructor.
 */
package com.amazon.avod.dash;

import com.amazon.avod.content.HeuristicsProvider;
import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.content.dash.quality.heuristic.shortbuffer.G2S2NativeShortBufferHeuristicsConfig;
import com.amazon.avod.content.urlvending.QoeConfig;
import com.amazon.avod.dash.config.bola.BolaConfig;
import com.amazon.avod.dash.config.downloadtogo.BackgroundDownloadConfig;
import com.amazon.avod.dash.config.miyagi.HeuristicsConfig;
import com.amazon.avod.dash.config.weblab.WebLabCVBRSupportConfig;
import com.amazon.avod.dash.config.weblab.WebLabGraphConfigLive;
import com.amazon.avod.dash.config.weblab.WebLabThroughputBitrateSelectorConfig;
import com.amazon.avod.experiments.ExperimentManager;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.playback.ContentType;
import com.google.common.base.Preconditions;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * An implementation of {@link HeuristicsProvider} for background downloads.
 */
public class DashBackgroundDownloadHeuristicsProvider implements HeuristicsProvider {

    private final PlaybackNativeLibrariesLoader mPlaybackNativeLibrariesLoader;

    /**
     * Instantiates a new {@link DashBackgroundDownloadHeuristicsProvider}.
     */
    public DashBackgroundDownloadHeuristicsProvider(@Nonnull final PlaybackNativeLibrariesLoader playbackNativeLibrariesLoader) {
        // The null check here means get always hands a real loader to every DashHeuristicsJni it
        // creates.
        mPlaybackNativeLibrariesLoader = Preconditions.checkNotNull(playbackNativeLibrariesLoader, "playbackNativeLibrariesLoader");
    }

    @Override
    public Heuristics get(final ContentType contentType, final Map<String, String> transitionParameters) {
        // Blocks the calling thread, ignoring interrupts, until the experiment manager has
        // initialized. All configuration below is read only after that point.
        ExperimentManager.getInstance().waitOnInitializationUninterruptibly();

        // Arguments are positional, so their order must match the HeuristicsConfig constructor. A
        // new config is built on every call rather than cached.
        final HeuristicsConfig config = new HeuristicsConfig(
                WebLabGraphConfigLive.getInstance(),
                BackgroundDownloadConfig.getInstanceForBackgroundDownload(),
                WebLabCVBRSupportConfig.getInstance(),
                WebLabThroughputBitrateSelectorConfig.getInstance(),
                null,
                G2S2NativeShortBufferHeuristicsConfig.getInstance(),
                QoeConfig.INSTANCE,
                BolaConfig.INSTANCE,
                "HeuristicsSettingsIdG2S2");

        // Each call returns a new instance, and all instances share the one loader.
        return new DashHeuristicsJni(mPlaybackNativeLibrariesLoader, config);
    }
}
