/*
 * Dagger factory that supplies the QOSCommunicationService made by the module's
 * provideQOSCommunicationService method. get and provideInstance both lead into the static proxy,
 * which calls the module each time with no caching. A null from the module becomes a
 * NullPointerException instead of an injected null.
 */
package com.amazon.avod.media.playback.reporting.aloysius.dagger;

import com.amazon.avod.media.playback.QOSCommunicationService;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AloysiusReporterModule_Dagger_ProvideQOSCommunicationServiceFactory
    implements Factory<QOSCommunicationService> {
  private final AloysiusReporterModule_Dagger module;

  public AloysiusReporterModule_Dagger_ProvideQOSCommunicationServiceFactory(
      AloysiusReporterModule_Dagger module) {
    this.module = module;
  }

  @Override
  public QOSCommunicationService get() {
    return provideInstance(module);
  }

  public static QOSCommunicationService provideInstance(AloysiusReporterModule_Dagger module) {
    return proxyProvideQOSCommunicationService(module);
  }

  public static AloysiusReporterModule_Dagger_ProvideQOSCommunicationServiceFactory create(
      AloysiusReporterModule_Dagger module) {
    return new AloysiusReporterModule_Dagger_ProvideQOSCommunicationServiceFactory(module);
  }

  public static QOSCommunicationService proxyProvideQOSCommunicationService(
      AloysiusReporterModule_Dagger instance) {
    // Runs the module method on every call, so whether one service instance is shared depends
    // entirely on that method.
    return Preconditions.checkNotNull(
        instance.provideQOSCommunicationService(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
