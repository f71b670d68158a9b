package com.amazon.avod.media.contentcache;

import com.amazon.avod.media.contentcache.internal.PrioritizingVideoCacheManager;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

/**
 * Dagger module binding the video cache manager: titles are cached by the prioritising manager.
 */
@Module
public class ContentCachingModule_Dagger {
    @Provides
    @Singleton
    VideoCacheManager provideCacheManager(final PrioritizingVideoCacheManager cacheManager) {
        return cacheManager;
    }
}
