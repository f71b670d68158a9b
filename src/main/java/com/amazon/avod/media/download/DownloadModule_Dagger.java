/*
 * Dagger module that supplies the two singletons of the download pipeline from objects already in
 * the graph. The DownloadExecutorFactory is built from the DRM system, content store, session
 * factory, QoS event manager factory, URL fetcher and renderer scheme controller. The
 * DownloadLicenseManager interface is bound to UserDownloadPlayreadyManager. Both providers take
 * the same BaseDrmSystem, so executors and licences use one DRM system.
 */
package com.amazon.avod.media.download;

import com.amazon.avod.content.ContentSessionFactory;
import com.amazon.avod.content.ContentStore;
import com.amazon.avod.content.urlvending.ContentUrlFetcher;
import com.amazon.avod.download.DownloadExecutorFactory;
import com.amazon.avod.download.DownloadLicenseManager;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.qos.listeners.QoSEventManagerFactory;
import com.amazon.avod.qos.reporter.QosEventReporterFactory;
import com.amazon.avod.userdownload.UserDownloadPlayreadyManager;

import dagger.Provides;

import javax.annotation.Nonnull;
import javax.inject.Singleton;

/**
 * Binds the download pieces of the media system: the executor factory that runs downloads and the
 * licence manager of downloaded titles.
 */
@dagger.Module
public class DownloadModule_Dagger {

    @Provides
    @Singleton
    @Nonnull
    public DownloadExecutorFactory provideDownloadExecutorFactory(@Nonnull final BaseDrmSystem drmSystem,
            @Nonnull final ContentStore contentStore,
            @Nonnull final ContentSessionFactory sessionFactory,
            @Nonnull final QoSEventManagerFactory qosEventManagerFactory,
            @Nonnull final ContentUrlFetcher urlFetcher,
            @Nonnull final RendererSchemeController rendererSchemeController) {
        return new DownloadExecutorFactory(drmSystem, contentStore, sessionFactory, qosEventManagerFactory,
                urlFetcher, rendererSchemeController);
    }

    @Provides
    @Singleton
    @Nonnull
    public DownloadLicenseManager provideDownloadLicenseManager(@Nonnull final BaseDrmSystem drmSystem,
            @Nonnull final QosEventReporterFactory eventReporterFactory) {
        // Every request for the DownloadLicenseManager interface receives this PlayReady-backed
        // user-download implementation, so changing the class here changes it everywhere.
        return new UserDownloadPlayreadyManager(drmSystem, eventReporterFactory);
    }
}
