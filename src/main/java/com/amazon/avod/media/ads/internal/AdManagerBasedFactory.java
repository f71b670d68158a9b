package com.amazon.avod.media.ads.internal;

import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.playback.QOSCommunicationService;
import com.amazon.avod.media.playback.VideoPresentationFactory;
import com.google.common.base.Preconditions;

import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A factory that creates instances of the ad manager-based variant of ads functionality.
 * 
 */
class AdManagerBasedFactory {

    private final ExecutorService mExecutor;
    private final AdUriProxy mUriProxy;
    private final VideoPresentationFactory mVideoPresentationFactory;
    private final AdsConfig mAdsConfig;
    private final AdClipMediaFileChooser mMediaFileChooser;
    @Nonnull private final QOSCommunicationService mQOSCommunicationService;

    /**
     * Creates an instance of this factory.
     * 
     * @param videoPresentationFactory
     *            A video presentation factory for creating primary and auxiliary instances of
     *            {@link VideoPresentation}.
     * @param executor
     *            An executor service.
     * @param uriProxy
     *            The ad URI proxy.
     * @param adsConfig
     *            An ads configuration object.
     * @param mediaFileChooser
     *            A helper class to choose media files from a clip
     * @param qosCommunicationService
     *            Singleton instance of ATV QOS Communication service.
     */
    AdManagerBasedFactory(@Nonnull final VideoPresentationFactory videoPresentationFactory,
                          final ExecutorService executor,
                          final AdUriProxy uriProxy,
                          final AdsConfig adsConfig,
                          final AdClipMediaFileChooser mediaFileChooser,
                          @Nonnull final QOSCommunicationService qosCommunicationService) {
        // Only the presentation factory and the QOS service are null-checked. The executor, URI
        // proxy, config and media file chooser are stored and passed on as given.
        mVideoPresentationFactory = Preconditions.checkNotNull(videoPresentationFactory);
        mExecutor = executor;
        mUriProxy = uriProxy;
        mAdsConfig = adsConfig;
        mMediaFileChooser = mediaFileChooser;
        mQOSCommunicationService = Preconditions.checkNotNull(qosCommunicationService, "QOSCommunicationService");
    }

    /**
     * Plans and breaks receive this factory as well as the shared executor and QOS service. Every
     * plan, break and clip made here shares one executor.
     */
    AdManagerBasedAdPlan newAdPlan(@Nullable final String localEntitlementType, boolean shouldShowCountdownTimer) {
        return new AdManagerBasedAdPlan(this, mExecutor, localEntitlementType, shouldShowCountdownTimer, mQOSCommunicationService);
    }

    AdManagerBasedAdBreak newAdBreak() {
        return new AdManagerBasedAdBreak(this, mExecutor, mMediaFileChooser, mQOSCommunicationService);
    }

    /**
     * Clips do not receive this factory; they get the presentation factory, URI proxy and config
     * directly.
     */
    AdManagerBasedAdClip newAdClip() {
        return new AdManagerBasedAdClip(mVideoPresentationFactory, mExecutor, mUriProxy, mAdsConfig, mMediaFileChooser, mQOSCommunicationService);
    }
}
