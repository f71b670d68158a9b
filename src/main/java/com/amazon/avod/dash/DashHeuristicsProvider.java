/*
 * Builds the heuristics for DASH playback. Each get call waits for ExperimentManager, assembles a
 * HeuristicsConfig from config singletons, and returns a new DashHeuristicsJni. That object stays
 * uninitialized until its own initialize is called.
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
 * Provides the native heuristics for DASH playback.
 */
public class DashHeuristicsProvider implements HeuristicsProvider {

    private final PlaybackNativeLibrariesLoader mPlaybackNativeLibrariesLoader;


    public DashHeuristicsProvider(@Nonnull final PlaybackNativeLibrariesLoader playbackNativeLibrariesLoader) {
        mPlaybackNativeLibrariesLoader =
                Preconditions.checkNotNull(playbackNativeLibrariesLoader, "playbackNativeLibrariesLoader");
    }


    /**
     * contentType and streamingAttributes do not affect the result. Every call returns a separate
     * engine object.
     */
    @Override
    public Heuristics get(final ContentType contentType, final Map<String, String> streamingAttributes) {
        // Blocks, ignoring interrupts, until ExperimentManager finishes initializing, so the
        // config instances read next are created only after that.
        ExperimentManager.getInstance().waitOnInitializationUninterruptibly();
        // The settings id given here is what getSettingsId on the returned engine reports. The
        // open-connection config is passed as null.
        final HeuristicsConfig heuristicsConfig =
                new HeuristicsConfig(
                        WebLabGraphConfigLive.getInstance(),
                        BackgroundDownloadConfig.getInstanceForBackgroundDownload(),
                        WebLabCVBRSupportConfig.getInstance(),
                        WebLabThroughputBitrateSelectorConfig.getInstance(),
                        /* openConnectionConfig */ null,
                        G2S2NativeShortBufferHeuristicsConfig.getInstance(),
                        QoeConfig.INSTANCE,
                        BolaConfig.INSTANCE,
                        /* heuristicsSettingsId */ "HeuristicsSettingsIdG2S2");

        return new DashHeuristicsJni(mPlaybackNativeLibrariesLoader, heuristicsConfig);
    }
}
