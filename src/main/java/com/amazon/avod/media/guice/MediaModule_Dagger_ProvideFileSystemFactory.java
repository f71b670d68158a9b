/*
 * Provides the FileSystem that the module's provideFileSystem derives from an AndroidPlatform.
 * get() delegates to provideInstance, which takes the platform from its provider, and then to the
 * proxy method, which calls the module and checks the result for null.
 */
package com.amazon.avod.media.guice;

import com.amazon.avod.media.framework.platform.AndroidPlatform;
import com.amazon.avod.media.framework.platform.FileSystem;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class MediaModule_Dagger_ProvideFileSystemFactory implements Factory<FileSystem> {
  private final MediaModule_Dagger module;

  private final Provider<AndroidPlatform> androidPlatformProvider;

  public MediaModule_Dagger_ProvideFileSystemFactory(MediaModule_Dagger module, Provider<AndroidPlatform> androidPlatformProvider) {
    this.module = module;
    this.androidPlatformProvider = androidPlatformProvider;
  }

  @Override
  public FileSystem get() {
    return provideInstance(module, androidPlatformProvider);
  }

  /**
   * Asks androidPlatformProvider on every call; this class itself holds no FileSystem.
   */
  public static FileSystem provideInstance(MediaModule_Dagger module, Provider<AndroidPlatform> androidPlatformProvider) {
    return proxyProvideFileSystem(module, androidPlatformProvider.get());
  }

  public static MediaModule_Dagger_ProvideFileSystemFactory create(MediaModule_Dagger module, Provider<AndroidPlatform> androidPlatformProvider) {
    return new MediaModule_Dagger_ProvideFileSystemFactory(module, androidPlatformProvider);
  }

  /**
   * Throws NullPointerException with the message below when provideFileSystem returns null.
   */
  public static FileSystem proxyProvideFileSystem(MediaModule_Dagger instance, AndroidPlatform androidPlatform) {
    return Preconditions.checkNotNull(
        instance.provideFileSystem(androidPlatform), "Cannot return null from a non-@Nullable @Provides method");
  }
}
