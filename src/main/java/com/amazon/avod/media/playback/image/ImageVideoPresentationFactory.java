/*
 * Builds a playback presentation for still-image content. newVideoPresentation first asks
 * newPlayer for an ImageVideoPlayer, which is only obtained when the base class accepts the
 * specification's MIME type. It then takes a fresh diagnostics controller and reporter from their
 * providers and wraps everything in a SinglePlayerVideoPresentation. A rejected type makes the
 * whole call return null.
 */
package com.amazon.avod.media.playback.image;

import android.content.Context;

import com.amazon.avod.media.playback.SinglePlayerVideoPresentation;
import com.amazon.avod.media.playback.VideoOptions;
import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.media.playback.VideoPresentationFactoryBase;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.ViewFillingVideoPlayer;
import com.amazon.avod.media.playback.reporting.VideoPresentationEventReporter;
import com.amazon.avod.qahooks.VerificationLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * VideoPresentationFactory that collaborates with ImageVideoPlayer.
 */
public class ImageVideoPresentationFactory extends VideoPresentationFactoryBase {

    private final Provider<ImageVideoPlayer> mPlayerProvider;
    private final Provider<ImageVideoPlayerDiagnosticsController> mDiagControllerProvider;
    private final Provider<VideoPresentationEventReporter> mPresentationReporterProvider;
    private final Context mContext;




    @Inject
    public ImageVideoPresentationFactory(
            final Provider<ImageVideoPlayer> imageVideoPlayerProvider,
            final Provider<VideoPresentationEventReporter> videoPresentationReporterProvider,
            final Provider<ImageVideoPlayerDiagnosticsController> diagnosticsController,
            final Context context) {
        // Hands JPEG and PNG to the base class; newPlayer consults supportsMimeType before
        // obtaining a player.
        super(Lists.newArrayList("image/jpeg", "image/png"));
        mPlayerProvider = imageVideoPlayerProvider;
        mDiagControllerProvider = diagnosticsController;
        mPresentationReporterProvider = videoPresentationReporterProvider;
        mContext = context;
    }

    @Override
    public VideoPresentation newVideoPresentation(
            final VideoSpecification videoSpecification,
            final File storagePath,
            final VideoOptions videoOptions) {
        ImageVideoPlayer player = newPlayer(videoSpecification);
        // Returning before the other providers are touched means no diagnostics controller or
        // reporter is fetched for unsupported content.
        if (player == null) {
            return null;
        }

        // The controller is given the specification before it is passed into the presentation.
        ImageVideoPlayerDiagnosticsController diagController = mDiagControllerProvider.get();
        diagController.setVideoSpecification(videoSpecification);

        // The player is wrapped with the context to fill its view; videoOptions is dereferenced
        // for the watch session ID, so a null videoOptions throws NullPointerException here.
        return new SinglePlayerVideoPresentation(
                videoSpecification,
                new ViewFillingVideoPlayer(player, mContext),
                mPresentationReporterProvider.get(),
                diagController,
                newLifecycleEventHandler(),
                videoOptions.getUserWatchSessionId(),
                storagePath,
                new VerificationLogger());
    }

    @VisibleForTesting
    ImageVideoPlayer newPlayer(final VideoSpecification videoSpecification) {
        // The check runs before mPlayerProvider.get(), so an unsupported specification never
        // causes a player to be obtained.
        if (!supportsMimeType(videoSpecification.getMimeType())) {
            return null;
        }

        return mPlayerProvider.get();
    }
}
