/*
 * Dagger factory that supplies the PeriodicMediaEventScheduler made by the module's
 * providePeriodicMediaEventScheduler method. get, provideInstance and the static proxy form one
 * chain ending at the module call, with nothing cached along the way. A null result is refused
 * with a NullPointerException carrying the message below rather than being handed to the injected
 * class.
 */
package com.amazon.avod.media.playback.reporting.aloysius.dagger;

import com.amazon.avod.media.events.PeriodicMediaEventScheduler;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AloysiusReporterModule_Dagger_ProvidePeriodicMediaEventSchedulerFactory
    implements Factory<PeriodicMediaEventScheduler> {
  private final AloysiusReporterModule_Dagger module;

  public AloysiusReporterModule_Dagger_ProvidePeriodicMediaEventSchedulerFactory(
      AloysiusReporterModule_Dagger module) {
    this.module = module;
  }

  @Override
  public PeriodicMediaEventScheduler get() {
    return provideInstance(module);
  }

  public static PeriodicMediaEventScheduler provideInstance(AloysiusReporterModule_Dagger module) {
    return proxyProvidePeriodicMediaEventScheduler(module);
  }

  public static AloysiusReporterModule_Dagger_ProvidePeriodicMediaEventSchedulerFactory create(
      AloysiusReporterModule_Dagger module) {
    return new AloysiusReporterModule_Dagger_ProvidePeriodicMediaEventSchedulerFactory(module);
  }

  public static PeriodicMediaEventScheduler proxyProvidePeriodicMediaEventScheduler(
      AloysiusReporterModule_Dagger instance) {
    // The module method runs again on every get, so whether callers share one scheduler depends
    // entirely on what that method returns.
    return Preconditions.checkNotNull(
        instance.providePeriodicMediaEventScheduler(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
