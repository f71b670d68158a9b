/*
 * Builds a SinglePlayerVideoPresentation for a video specification, but only for MIME types the
 * base class accepts, and this class registers only video/mp4. For each presentation it takes a
 * player, an event reporter and a diagnostics controller from its providers. It gives the
 * controller the specification and wraps the player in a ViewFillingVideoPlayer tied to the stored
 * context. An unsupported MIME type yields null instead of a presentation, so callers must check
 * the result.
 */
package com.amazon.avod.media.playback.android;

import android.content.Context;

import com.amazon.avod.media.playback.SinglePlayerVideoPresentation;
import com.amazon.avod.media.playback.VideoOptions;
import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.media.playback.VideoPresentationFactoryBase;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.ViewFillingVideoPlayer;
import com.amazon.avod.media.playback.reporting.VideoPresentationEventReporter;
import com.amazon.avod.qahooks.VerificationLogger;
import com.google.common.collect.Lists;

import java.io.File;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Implementation of VideoPresentationFactoryBase for the Android platform.
 */
public class AndroidVideoPresentationFactory extends VideoPresentationFactoryBase {

    /**
     * Providers are stored and queried once per presentation, not resolved at construction.
     */
    private final Provider<AndroidVideoPlayer> mPlayerProvider;
    private final Provider<VideoPresentationEventReporter> mPresentationReporterProvider;
    private final Provider<AndroidVideoPlayerDiagnosticsController> mDiagControllerProvider;
    private final Context mContext;

    /**
     * Injectable constructor.
     */
    @Inject
    public AndroidVideoPresentationFactory(@Nonnull final Provider<AndroidVideoPlayer> playerProvider,
            @Nonnull final Provider<VideoPresentationEventReporter> presentationReporterProvider,
            @Nonnull final Provider<AndroidVideoPlayerDiagnosticsController> diagControllerProvider,
            @Nonnull final Context context) {
        // This list is what supportsMimeType checks in newPlayer, so any other MIME type is
        // rejected.
        super(Lists.newArrayList("video/mp4"));
        mPlayerProvider = playerProvider;
        mPresentationReporterProvider = presentationReporterProvider;
        mDiagControllerProvider = diagControllerProvider;
        mContext = context;
    }

    @Override
    public VideoPresentation newVideoPresentation(@Nonnull final VideoSpecification spec,
                                                  @Nullable final File file,
                                                  @Nonnull final VideoOptions options) {
        final AndroidVideoPlayer player = newPlayer(spec);
        // Returning here, before the other providers are touched, means no controller or reporter
        // is obtained for an unsupported MIME type.
        if (player == null) {
            return null;
        }

        AndroidVideoPlayerDiagnosticsController androidVideoPlayerDiagsController = mDiagControllerProvider.get();
        // Required before use, because showDiagnosticInfoString does nothing while the
        // controller's specification is null.
        androidVideoPlayerDiagsController.setVideoSpecification(spec);

        // The lifecycle handler comes from the base class, the session id comes from the options,
        // and file may be null.
        return new SinglePlayerVideoPresentation(spec, new ViewFillingVideoPlayer(player, mContext), mPresentationReporterProvider.get(),
                androidVideoPlayerDiagsController, newLifecycleEventHandler(), options.getUserWatchSessionId(), file, new VerificationLogger());
    }

    @SuppressWarnings("PMD.AccessorClassGeneration")
    private AndroidVideoPlayer newPlayer(@Nonnull final VideoSpecification spec) {
        // For example, a spec whose MIME type is not video/mp4 stops here, and the player provider
        // is never called.
        if (!supportsMimeType(spec.getMimeType())) {
            return null;
        }
        return mPlayerProvider.get();
    }
}
