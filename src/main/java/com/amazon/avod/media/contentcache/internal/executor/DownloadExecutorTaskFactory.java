/*
 * Holds every dependency a download needs and picks the task type from the item's state when
 * asked. Deletion needs only the content store. Downloads get the DRM system, session factory, QoS
 * manager factory, URL fetcher, renderer scheme controller and live cache, plus the item. Each
 * request builds a new task, so tasks share these dependencies but no per-task state.
 */
package com.amazon.avod.media.contentcache.internal.executor;

import com.amazon.avod.content.ContentSessionFactory;
import com.amazon.avod.content.ContentStore;
import com.amazon.avod.content.urlvending.ContentUrlFetcher;
import com.amazon.avod.download.Downloadable;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.media.contentcache.internal.LiveCache;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.qos.listeners.QoSEventManagerFactory;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Creates the task the {@link DownloadExecutor} runs for a queued item: items marked for
 * deletion (tombstoned or to delete immediately) get a {@link DeletionTask}, all others a
 * {@link DownloadTask}.
 */
class DownloadExecutorTaskFactory {
    /**
     * Shared by every task this factory creates; the factory itself never changes them.
     */
    private final BaseDrmSystem mDrmSystem;
    private final ContentSessionFactory mContentSessionFactory;
    private final ContentStore mContentStore;
    private final QoSEventManagerFactory mQoSEventManagerFactory;
    private final ContentUrlFetcher mUrlFetcher;
    private final RendererSchemeController mRendererSchemeController;
    private final LiveCache mLiveCache;

    /**
     * Nulls are rejected here so that a missing dependency fails at construction rather than
     * inside a running task.
     */
    DownloadExecutorTaskFactory(@Nonnull final BaseDrmSystem drmSystem,
                                @Nonnull final ContentSessionFactory contentSessionFactory,
                                @Nonnull final ContentStore contentStore,
                                @Nonnull final QoSEventManagerFactory qosEventManagerFactory,
                                @Nonnull final ContentUrlFetcher urlFetcher,
                                @Nonnull final RendererSchemeController rendererSchemeController,
                                @Nonnull final LiveCache liveCache) {
        mDrmSystem = Preconditions.checkNotNull(drmSystem, "drmSystem");
        mContentSessionFactory = Preconditions.checkNotNull(contentSessionFactory, "contentSessionFactory");
        mContentStore = Preconditions.checkNotNull(contentStore, "contentStore");
        mQoSEventManagerFactory = Preconditions.checkNotNull(qosEventManagerFactory, "qosEventManagerFactory");
        mUrlFetcher = Preconditions.checkNotNull(urlFetcher, "urlFetcher");
        mRendererSchemeController = Preconditions.checkNotNull(rendererSchemeController, "rendererSchemeController");
        mLiveCache = Preconditions.checkNotNull(liveCache, "liveCache");
    }

    /**
     * The state is read once, when the task is made; a state change after this call does not
     * change the task already chosen.
     */
    @Nonnull
    DownloadExecutorTask newTaskForItem(@Nonnull final Downloadable item) {
        Preconditions.checkNotNull(item, "item");
        // Switching on a null state throws a NullPointerException, so items must always carry a
        // state.
        switch (item.getDownloadableState()) {
            case TOMBSTONED:
            case DELETE_IMMEDIATELY:
                return new DeletionTask(mContentStore, item);
            // Every other state, including any state later added to the enum, gets a download
            // task; a new deletion-like state must be listed above to be deleted.
            default:
                return new DownloadTask(mDrmSystem, mContentSessionFactory, item, mQoSEventManagerFactory,
                        mUrlFetcher, mRendererSchemeController, mLiveCache);
        }
    }
}
