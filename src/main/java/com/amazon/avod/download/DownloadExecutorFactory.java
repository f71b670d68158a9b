/*
 * Holds the DRM system, content store, session factory, QoS event factory, URL fetcher and
 * renderer scheme controller given at construction, and uses them each time a download executor is
 * asked for. Each call builds a fresh DownloadExecutorTaskFactory from those shared collaborators,
 * the network connection singleton and the caller's plugin providers. It then hands that task
 * factory, the queue and the listener to a new DownloadExecutor backed by a one-thread pool named
 * after the service id. Every executor made here shares the collaborators, while the queue,
 * listener and plugins belong to one executor.
 */
package com.amazon.avod.download;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.content.ContentSessionFactory;
import com.amazon.avod.content.ContentStore;
import com.amazon.avod.content.urlvending.ContentUrlFetcher;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.media.download.plugin.ContentFetcherPlugin;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.qos.listeners.QoSEventManagerFactory;
import com.amazon.avod.threading.ExecutorBuilder;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;
import javax.inject.Provider;

/**
 * Made by the media system with its download collaborators; makes a {@link DownloadExecutor} for a
 * queue and its listener.
 */
public class DownloadExecutorFactory {
    private final BaseDrmSystem mDrmSystem;
    private final ContentStore mContentStore;
    private final ContentSessionFactory mContentSessionFactory;
    private final QoSEventManagerFactory mQoSEventManagerFactory;
    private final ContentUrlFetcher mContentUrlFetcher;
    private final RendererSchemeController mRendererSchemeController;

    public DownloadExecutorFactory(@Nonnull final BaseDrmSystem drmSystem,
                                   @Nonnull final ContentStore contentStore,
                                   @Nonnull final ContentSessionFactory contentSessionFactory,
                                   @Nonnull final QoSEventManagerFactory qosEventManagerFactory,
                                   @Nonnull final ContentUrlFetcher contentUrlFetcher,
                                   @Nonnull final RendererSchemeController rendererSchemeController) {
        // Each collaborator is checked at construction, so a null fails here rather than inside a
        // later download task.
        mDrmSystem = Preconditions.checkNotNull(drmSystem, "drmSystem");
        mContentStore = Preconditions.checkNotNull(contentStore, "contentStore");
        mContentSessionFactory = Preconditions.checkNotNull(contentSessionFactory, "contentSessionFactory");
        mQoSEventManagerFactory = Preconditions.checkNotNull(qosEventManagerFactory, "qosEventManagerFactory");
        mContentUrlFetcher = Preconditions.checkNotNull(contentUrlFetcher, "contentUrlFetcher");
        mRendererSchemeController = Preconditions.checkNotNull(rendererSchemeController, "rendererSchemeController");
    }

    /**
     * @param serviceId names the executor's single thread.
     */
    @Nonnull
    public <E extends Downloadable> DownloadExecutor<E> newDownloadExecutor(
            @Nonnull final String serviceId,
            @Nonnull final DownloadQueue<E> downloadQueue,
            @Nonnull final DownloadListenerInternal<E> listener,
            @Nonnull final ImmutableList<Provider<? extends ContentFetcherPlugin>> pluginProviders) {
        // serviceId is checked before anything is built because it names the thread pool; the
        // queue, listener and plugin list are passed on without a check here.
        Preconditions.checkNotNull(serviceId, "serviceId");
        // The network connection manager is read from its singleton on every call rather than kept
        // as a field of this factory.
        final DownloadExecutorTaskFactory<E> taskFactory = new DownloadExecutorTaskFactory<>(
                NetworkConnectionManager.getInstance(),
                mDrmSystem,
                mContentSessionFactory,
                mContentStore,
                mQoSEventManagerFactory,
                mContentUrlFetcher,
                mRendererSchemeController,
                pluginProviders);
        // A fixed pool of size 1 gives the executor a single thread, so this pool runs one task at
        // a time and two items are never worked on at once by it; DEBUG sets the profiler trace
        // level of that pool.
        return new DownloadExecutor<>(downloadQueue, listener, taskFactory,
                ExecutorBuilder.newBuilder(serviceId).withFixedThreadPoolSize(1).withProfilerTraceLevel(Profiler.TraceLevel.DEBUG).build());
    }
}
