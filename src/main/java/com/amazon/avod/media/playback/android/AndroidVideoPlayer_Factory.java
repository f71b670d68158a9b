/*
 * Builds Android video players for dependency injection from two providers, a shared media context
 * and a QoS communication service. Each get() pulls one value from each provider and constructs a
 * new player; create wraps the providers in a factory, and newAndroidVideoPlayer builds a player
 * straight from ready values.
 */
package com.amazon.avod.media.playback.android;

import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.playback.QOSCommunicationService;
import dagger.internal.Factory;
import javax.inject.Provider;

public final class AndroidVideoPlayer_Factory implements Factory<AndroidVideoPlayer> {
  private final Provider<MediaSystemSharedContext> systemContextProvider;

  private final Provider<QOSCommunicationService> qosCommunicationServiceProvider;

  public AndroidVideoPlayer_Factory(Provider<MediaSystemSharedContext> systemContextProvider, Provider<QOSCommunicationService> qosCommunicationServiceProvider) {
    this.systemContextProvider = systemContextProvider;
    this.qosCommunicationServiceProvider = qosCommunicationServiceProvider;
  }

  @Override
  public AndroidVideoPlayer get() {
    return provideInstance(systemContextProvider, qosCommunicationServiceProvider);
  }

  public static AndroidVideoPlayer provideInstance(Provider<MediaSystemSharedContext> systemContextProvider, Provider<QOSCommunicationService> qosCommunicationServiceProvider) {
    // The context is fetched before the QoS service, matching the constructor's argument order,
    // and every call yields a distinct player.
    return new AndroidVideoPlayer(systemContextProvider.get(), qosCommunicationServiceProvider.get());
  }

  public static AndroidVideoPlayer_Factory create(Provider<MediaSystemSharedContext> systemContextProvider, Provider<QOSCommunicationService> qosCommunicationServiceProvider) {
    return new AndroidVideoPlayer_Factory(systemContextProvider, qosCommunicationServiceProvider);
  }

  public static AndroidVideoPlayer newAndroidVideoPlayer(MediaSystemSharedContext systemContext, QOSCommunicationService qosCommunicationService) {
    return new AndroidVideoPlayer(systemContext, qosCommunicationService);
  }
}
