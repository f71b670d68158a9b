/*
 * Builds the tasks a download queue runs for one item: either a download task, or a deletion task
 * that needs only the content store. The constructor rejects null for every dependency and keeps
 * them for the factory's lifetime. The same instances are handed to each task it creates. Download
 * tasks are made only while a data connection exists; otherwise the caller gets an absent Optional
 * and nothing is built.
 */
package com.amazon.avod.download;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.content.ContentSessionFactory;
import com.amazon.avod.content.ContentStore;
import com.amazon.avod.content.urlvending.ContentUrlFetcher;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.media.download.plugin.ContentFetcherPlugin;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.qos.listeners.QoSEventManagerFactory;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;
import javax.inject.Provider;

/**
 * Creates the download and deletion tasks for queued items.
 */
public class DownloadExecutorTaskFactory<E extends Downloadable> {
    private final NetworkConnectionManager mNetworkConnectionManager;
    private final BaseDrmSystem mDrmSystem;
    private final ContentSessionFactory mContentSessionFactory;
    private final ContentStore mContentStore;
    private final QoSEventManagerFactory mQoSEventManagerFactory;
    private final ContentUrlFetcher mUrlFetcher;
    private final RendererSchemeController mRendererSchemeController;
    /**
     * Held as providers rather than instances, so each download task calls get() on them and
     * builds its own plugins when its run starts.
     */
    private final ImmutableList<Provider<? extends ContentFetcherPlugin>> mPluginProviders;

    /**
     * Each argument goes through checkNotNull, which throws NullPointerException carrying the
     * argument's name, so a factory never holds a null dependency.
     */
    protected DownloadExecutorTaskFactory(
            final @Nonnull NetworkConnectionManager networkConnectionManager,
            final @Nonnull BaseDrmSystem drmSystem,
            final @Nonnull ContentSessionFactory sessionFactory,
            final @Nonnull ContentStore contentStore,
            final @Nonnull QoSEventManagerFactory qosEventManagerFactory,
            final @Nonnull ContentUrlFetcher urlFetcher,
            final @Nonnull RendererSchemeController rendererSchemeController,
            final @Nonnull ImmutableList<Provider<? extends ContentFetcherPlugin>> pluginProviders) {
        mNetworkConnectionManager = Preconditions.checkNotNull(networkConnectionManager, "networkConnectionManager");
        mDrmSystem = Preconditions.checkNotNull(drmSystem, "drmSystem");
        mContentSessionFactory = Preconditions.checkNotNull(sessionFactory, "sessionFactory");
        mContentStore = Preconditions.checkNotNull(contentStore, "contentStore");
        mQoSEventManagerFactory = Preconditions.checkNotNull(qosEventManagerFactory, "qosEventManagerFactory");
        mUrlFetcher = Preconditions.checkNotNull(urlFetcher, "urlFetcher");
        mRendererSchemeController = Preconditions.checkNotNull(rendererSchemeController, "rendererSchemeController");
        mPluginProviders = Preconditions.checkNotNull(pluginProviders, "pluginProviders");
    }

    @Nonnull
    public Optional<DownloadExecutorTask<E>> newDownloadTaskForItem(
            final @Nonnull E item,
            final @Nonnull DownloadListenerInternal<E> downloadProgressListener) {
        // Connectivity is checked once, when the task is requested. Absent means no task was built
        // and nothing about the item was touched here.
        if (!mNetworkConnectionManager.hasDataConnection()) {
            return Optional.absent();
        }
        return newDownloadTaskForItemInner(item, downloadProgressListener);
    }

    /**
     * Split from the public method so the connection check always runs first. It never returns
     * absent itself, so an overriding subclass is the one that could decline.
     */
    @Nonnull
    protected Optional<DownloadExecutorTask<E>> newDownloadTaskForItemInner(
        final @Nonnull E item,
        final @Nonnull DownloadListenerInternal<E> downloadProgressListener) {

        return Optional.<DownloadExecutorTask<E>>of(
                new DownloadTask<>(
                    mDrmSystem,
                    mContentSessionFactory,
                    item,
                    mQoSEventManagerFactory,
                    mUrlFetcher,
                    mRendererSchemeController,
                    mPluginProviders,
                    downloadProgressListener));
    }

    @Nonnull
    public Optional<DownloadExecutorTask<E>> newDeleteTaskForItem(
            final @Nonnull E item,
            final @Nonnull DownloadListenerInternal<E> downloadProgressListener) {

        // Deletion skips the connection check and uses only the content store, so this Optional is
        // always present.
        return Optional.<DownloadExecutorTask<E>>of(new DeletionTask<>(mContentStore, item, downloadProgressListener));
    }
}
