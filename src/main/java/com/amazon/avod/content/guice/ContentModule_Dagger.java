/*
 * Builds the content layer's object graph for Dagger. The singleton file backed store is the
 * shared base: the single file store and the memory backed store both wrap that one instance, and
 * the same instance joins the set of media components. The allocator is built from the native
 * libraries loader, and its library joins the set of loadable native libraries. The general store
 * types hand out the composite store this module receives.
 */
package com.amazon.avod.content.guice;

import android.content.Context;

import com.amazon.avod.content.ContentStore;
import com.amazon.avod.content.smoothstream.storage.CompositeSmoothStreamingContentStore;
import com.amazon.avod.content.smoothstream.storage.DynamicManifestContentStore;
import com.amazon.avod.content.smoothstream.storage.FileBackedContentStore;
import com.amazon.avod.content.smoothstream.storage.MemoryAllocator;
import com.amazon.avod.content.smoothstream.storage.MemoryBackedContentStore;
import com.amazon.avod.content.smoothstream.storage.NativeMemoryAllocatorJni;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.amazon.avod.content.smoothstream.storage.singlefile.SingleFileContentStore;
import com.amazon.avod.media.framework.MediaComponent;
import com.amazon.avod.media.framework.libraries.LoadableNativeLibrary;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.framework.network.MultiNetworkHistoryManager;
import com.amazon.avod.media.framework.network.NetworkHistoryManager;
import com.amazon.avod.media.framework.platform.FileSystem;

import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoSet;

import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;
import javax.inject.Singleton;

/**
 * Dagger module of the content layer: the network history, the native memory allocator and its
 * library, and the content stores (file backed, memory backed, manifest and the composite store
 * that fronts them). The file backed store is also a media component of the media system.
 * The single file store (provideSingleFileComponentContentStore) fronts the file backed store.
 */
@Module
public class ContentModule_Dagger {
    /** The native memory allocator library (libAIVMemoryAllocator.so). */
    private static final LoadableNativeLibrary MEMORY_ALLOCATOR_NATIVE_LIBRARY = new LoadableNativeLibrary() {
        @Nonnull
        @Override
        public String getLibraryName() {
            return "AIVMemoryAllocator";
        }
    };

    /**
     * Binds the interface to the multi-network implementation, so every NetworkHistoryManager
     * injection gets that one singleton.
     */
    @Provides
    @Singleton
    NetworkHistoryManager provideNetworkHistoryManager(final MultiNetworkHistoryManager networkHistoryManager) {
        return networkHistoryManager;
    }

    /**
     * Singleton, so every injection of MemoryAllocator, including the memory backed store's, gets
     * the same native allocator.
     */
    @Provides
    @Singleton
    MemoryAllocator provideMemoryAllocator(final PlaybackNativeLibrariesLoader nativeLibrariesLoader) {
        return new NativeMemoryAllocatorJni(nativeLibrariesLoader);
    }

    @Provides
    @Singleton
    FileBackedContentStore provideFileBackedComponentContentStore(final Context context,
            final FileSystem fileSystem, final ExecutorService executor) {
        return new FileBackedContentStore(context, fileSystem, executor);
    }

    @Provides
    @Singleton
    SingleFileContentStore provideSingleFileComponentContentStore(final FileBackedContentStore fileBackedStore) {
        return new SingleFileContentStore(fileBackedStore);
    }

    /**
     * Both dependencies are singletons, so this store always sees the one allocator and the one
     * file backed store.
     */
    @Provides
    @Singleton
    MemoryBackedContentStore provideMemoryBackedComponentContentStore(final MemoryAllocator memoryAllocator,
            final FileBackedContentStore fileBackedStore) {
        return new MemoryBackedContentStore(memoryAllocator, fileBackedStore);
    }

    @Provides
    @Singleton
    DynamicManifestContentStore provideManifestComponentContentStore() {
        return new DynamicManifestContentStore();
    }

    /**
     * Not scoped: each injection asks Dagger for the composite store again, so whether it is
     * shared depends on how the composite store itself is scoped.
     */
    @Provides
    SmoothStreamingContentStore provideSmoothStreamingContentStore(final CompositeSmoothStreamingContentStore contentStore) {
        return contentStore;
    }

    /**
     * Exposes the same composite store under the more general ContentStore type.
     */
    @Provides
    ContentStore provideContentStore(final CompositeSmoothStreamingContentStore contentStore) {
        return contentStore;
    }

    @Provides
    @IntoSet
    MediaComponent providesMediaComponent(final FileBackedContentStore fileBackedStore) {
        return fileBackedStore;
    }

    /**
     * Contributes the allocator library to the Set<LoadableNativeLibrary> multibinding; returning
     * the constant gives every call the same instance.
     */
    @Provides
    @IntoSet
    LoadableNativeLibrary providesMemoryAllocatorNativeLibrary() {
        return MEMORY_ALLOCATOR_NATIVE_LIBRARY;
    }
}
