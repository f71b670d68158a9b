/*
 * Fills the injectable fields of an existing MediaSystem by implementing Dagger's MembersInjector.
 * It holds one Provider per field, and injectMembers writes each field through a static setter
 * that assigns it directly, so those fields must be reachable from this package. Two fields
 * receive the Provider itself, so MediaSystem resolves them whenever it calls get(). The other
 * eight receive a value fetched once per injectMembers call.
 */
package com.amazon.avod.media;

import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.media.aloysius.AloysiusInitializer;
import com.amazon.avod.media.framework.MediaComponent;
import com.amazon.avod.media.framework.libraries.LoadableNativeLibrary;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.reporting.EventReporterFactory;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import dagger.MembersInjector;
import java.util.Set;
import javax.inject.Provider;

public final class MediaSystem_MembersInjector implements MembersInjector<MediaSystem> {
  /**
   * Handed to MediaSystem unresolved; the component set is produced only when MediaSystem calls
   * get() on it.
   */
  private final Provider<Set<MediaComponent>> mComponentProvider;

  /**
   * Also handed over unresolved. MediaSystem's field of the matching name therefore holds a
   * Provider, not a BaseDrmSystem.
   */
  private final Provider<BaseDrmSystem> mBaseDrmSystemProvider;

  private final Provider<AloysiusInitializer> mAloysiusInitializerProvider;

  /**
   * This provider and the ones below are resolved during injectMembers, with one get() each.
   */
  private final Provider<PlaybackMediaEventReporters.Factory>
      mPlaybackMediaEventReportersFactoryProvider;

  private final Provider<MediaProfiler> mProfilerProvider;

  private final Provider<FileSystem> mFileSystemProvider;

  private final Provider<PlaybackNativeLibrariesLoader> mLibrariesLoaderProvider;

  private final Provider<Set<LoadableNativeLibrary>> mLibrariesProvider;

  private final Provider<RendererSchemeController> mRendererSchemeControllerProvider;

  private final Provider<EventReporterFactory> mEventReporterFactoryProvider;

  /**
   * Stores the providers without calling them or checking for null. A null provider among the
   * eight resolved ones fails with a NullPointerException when injectMembers reaches it; a null
   * one for the two passed-through fields is simply stored.
   */
  public MediaSystem_MembersInjector(
      Provider<Set<MediaComponent>> mComponentProvider,
      Provider<BaseDrmSystem> mBaseDrmSystemProvider,
      Provider<AloysiusInitializer> mAloysiusInitializerProvider,
      Provider<PlaybackMediaEventReporters.Factory> mPlaybackMediaEventReportersFactoryProvider,
      Provider<MediaProfiler> mProfilerProvider,
      Provider<FileSystem> mFileSystemProvider,
      Provider<PlaybackNativeLibrariesLoader> mLibrariesLoaderProvider,
      Provider<Set<LoadableNativeLibrary>> mLibrariesProvider,
      Provider<RendererSchemeController> mRendererSchemeControllerProvider,
      Provider<EventReporterFactory> mEventReporterFactoryProvider) {
    this.mComponentProvider = mComponentProvider;
    this.mBaseDrmSystemProvider = mBaseDrmSystemProvider;
    this.mAloysiusInitializerProvider = mAloysiusInitializerProvider;
    this.mPlaybackMediaEventReportersFactoryProvider = mPlaybackMediaEventReportersFactoryProvider;
    this.mProfilerProvider = mProfilerProvider;
    this.mFileSystemProvider = mFileSystemProvider;
    this.mLibrariesLoaderProvider = mLibrariesLoaderProvider;
    this.mLibrariesProvider = mLibrariesProvider;
    this.mRendererSchemeControllerProvider = mRendererSchemeControllerProvider;
    this.mEventReporterFactoryProvider = mEventReporterFactoryProvider;
  }

  /**
   * Static factory that takes the same arguments in the same order and returns a new injector on
   * each call.
   */
  public static MembersInjector<MediaSystem> create(
      Provider<Set<MediaComponent>> mComponentProvider,
      Provider<BaseDrmSystem> mBaseDrmSystemProvider,
      Provider<AloysiusInitializer> mAloysiusInitializerProvider,
      Provider<PlaybackMediaEventReporters.Factory> mPlaybackMediaEventReportersFactoryProvider,
      Provider<MediaProfiler> mProfilerProvider,
      Provider<FileSystem> mFileSystemProvider,
      Provider<PlaybackNativeLibrariesLoader> mLibrariesLoaderProvider,
      Provider<Set<LoadableNativeLibrary>> mLibrariesProvider,
      Provider<RendererSchemeController> mRendererSchemeControllerProvider,
      Provider<EventReporterFactory> mEventReporterFactoryProvider) {
    return new MediaSystem_MembersInjector(
        mComponentProvider,
        mBaseDrmSystemProvider,
        mAloysiusInitializerProvider,
        mPlaybackMediaEventReportersFactoryProvider,
        mProfilerProvider,
        mFileSystemProvider,
        mLibrariesLoaderProvider,
        mLibrariesProvider,
        mRendererSchemeControllerProvider,
        mEventReporterFactoryProvider);
  }

  /**
   * Fields are set in the order listed. If a provider's get() throws, the fields after it keep
   * their earlier values and the exception reaches the caller.
   */
  @Override
  public void injectMembers(MediaSystem instance) {
    // Passes the Provider, not its value, both for this field and for the next one.
    injectMComponentProvider(instance, mComponentProvider);
    injectMBaseDrmSystem(instance, mBaseDrmSystemProvider);
    // From here on, each provider is asked once per call, so an unscoped provider may give every
    // injected MediaSystem its own instance.
    injectMAloysiusInitializer(instance, mAloysiusInitializerProvider.get());
    injectMPlaybackMediaEventReportersFactory(
        instance, mPlaybackMediaEventReportersFactoryProvider.get());
    injectMProfiler(instance, mProfilerProvider.get());
    injectMFileSystem(instance, mFileSystemProvider.get());
    injectMLibrariesLoader(instance, mLibrariesLoaderProvider.get());
    // The whole set of native libraries arrives as one value and is stored without being copied
    // here.
    injectMLibraries(instance, mLibrariesProvider.get());
    injectMRendererSchemeController(instance, mRendererSchemeControllerProvider.get());
    injectMEventReporterFactory(instance, mEventReporterFactoryProvider.get());
  }

  /**
   * Each static setter assigns one field and does nothing else: no null check and no provider
   * call.
   */
  public static void injectMComponentProvider(
      MediaSystem instance, Provider<Set<MediaComponent>> mComponentProvider) {
    instance.mComponentProvider = mComponentProvider;
  }

  public static void injectMBaseDrmSystem(
      MediaSystem instance, Provider<BaseDrmSystem> mBaseDrmSystem) {
    instance.mBaseDrmSystem = mBaseDrmSystem;
  }

  public static void injectMAloysiusInitializer(
      MediaSystem instance, AloysiusInitializer mAloysiusInitializer) {
    instance.mAloysiusInitializer = mAloysiusInitializer;
  }

  public static void injectMPlaybackMediaEventReportersFactory(
      MediaSystem instance,
      PlaybackMediaEventReporters.Factory mPlaybackMediaEventReportersFactory) {
    instance.mPlaybackMediaEventReportersFactory = mPlaybackMediaEventReportersFactory;
  }

  public static void injectMProfiler(MediaSystem instance, MediaProfiler mProfiler) {
    instance.mProfiler = mProfiler;
  }

  public static void injectMFileSystem(MediaSystem instance, FileSystem mFileSystem) {
    instance.mFileSystem = mFileSystem;
  }

  public static void injectMLibrariesLoader(
      MediaSystem instance, PlaybackNativeLibrariesLoader mLibrariesLoader) {
    instance.mLibrariesLoader = mLibrariesLoader;
  }

  public static void injectMLibraries(MediaSystem instance, Set<LoadableNativeLibrary> mLibraries) {
    instance.mLibraries = mLibraries;
  }

  public static void injectMRendererSchemeController(
      MediaSystem instance, RendererSchemeController mRendererSchemeController) {
    instance.mRendererSchemeController = mRendererSchemeController;
  }

  public static void injectMEventReporterFactory(
      MediaSystem instance, EventReporterFactory mEventReporterFactory) {
    // Last field set; by this point every injectable field of the instance has been written once.
    instance.mEventReporterFactory = mEventReporterFactory;
  }
}
