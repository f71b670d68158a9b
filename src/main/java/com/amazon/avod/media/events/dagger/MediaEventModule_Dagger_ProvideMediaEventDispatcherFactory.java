/*
 * Supplies the MediaEventDispatcher from six inputs: the event queue, the report DAO, the
 * dispatcher services, a scheduled executor, a QoS event reporter factory and the batch dispatcher
 * listener. get() forwards to provideInstance, which resolves all six providers in that order and
 * calls proxyProvideMediaEventDispatcher. That method passes them to the module's
 * provideMediaEventDispatcher and throws if the module returns null. MediaReportDispatcherServices
 * and ScheduledExecutorService are also inputs to the bootstrap loader factory, so whether both
 * receive one shared instance rests on how those providers are scoped.
 */
package com.amazon.avod.media.events.dagger;

import com.amazon.avod.media.events.BatchDispatcherListener;
import com.amazon.avod.media.events.MediaEventDispatcher;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.MediaReportDispatcherServices;
import com.amazon.avod.media.events.dao.MediaReportDAO;
import com.amazon.avod.qos.reporter.QosEventReporterFactory;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import java.util.concurrent.ScheduledExecutorService;
import javax.inject.Provider;

public final class MediaEventModule_Dagger_ProvideMediaEventDispatcherFactory
    implements Factory<MediaEventDispatcher> {
  private final MediaEventModule_Dagger module;

  /**
   * None of these providers is called in the constructor; each is resolved only inside
   * provideInstance, so building this factory does not build any dependency.
   */
  private final Provider<MediaEventQueue> mediaEventQueueProvider;

  private final Provider<MediaReportDAO> mediaReportDAOProvider;

  private final Provider<MediaReportDispatcherServices> servicesProvider;

  private final Provider<ScheduledExecutorService> scheduledExecutorServiceProvider;

  private final Provider<QosEventReporterFactory> qosEventReporterFactoryProvider;

  private final Provider<BatchDispatcherListener> batchDispatcherListenerProvider;

  public MediaEventModule_Dagger_ProvideMediaEventDispatcherFactory(
      MediaEventModule_Dagger module,
      Provider<MediaEventQueue> mediaEventQueueProvider,
      Provider<MediaReportDAO> mediaReportDAOProvider,
      Provider<MediaReportDispatcherServices> servicesProvider,
      Provider<ScheduledExecutorService> scheduledExecutorServiceProvider,
      Provider<QosEventReporterFactory> qosEventReporterFactoryProvider,
      Provider<BatchDispatcherListener> batchDispatcherListenerProvider) {
    this.module = module;
    this.mediaEventQueueProvider = mediaEventQueueProvider;
    this.mediaReportDAOProvider = mediaReportDAOProvider;
    this.servicesProvider = servicesProvider;
    this.scheduledExecutorServiceProvider = scheduledExecutorServiceProvider;
    this.qosEventReporterFactoryProvider = qosEventReporterFactoryProvider;
    this.batchDispatcherListenerProvider = batchDispatcherListenerProvider;
  }

  @Override
  public MediaEventDispatcher get() {
    // Each get() builds through the module again; a single shared dispatcher exists only if
    // whoever calls get() keeps and reuses the result.
    return provideInstance(
        module,
        mediaEventQueueProvider,
        mediaReportDAOProvider,
        servicesProvider,
        scheduledExecutorServiceProvider,
        qosEventReporterFactoryProvider,
        batchDispatcherListenerProvider);
  }

  public static MediaEventDispatcher provideInstance(
      MediaEventModule_Dagger module,
      Provider<MediaEventQueue> mediaEventQueueProvider,
      Provider<MediaReportDAO> mediaReportDAOProvider,
      Provider<MediaReportDispatcherServices> servicesProvider,
      Provider<ScheduledExecutorService> scheduledExecutorServiceProvider,
      Provider<QosEventReporterFactory> qosEventReporterFactoryProvider,
      Provider<BatchDispatcherListener> batchDispatcherListenerProvider) {
    // Arguments are evaluated left to right, so the queue is resolved first and the batch listener
    // last; a provider that throws stops the build before the module is reached and before later
    // providers run.
    return proxyProvideMediaEventDispatcher(
        module,
        mediaEventQueueProvider.get(),
        mediaReportDAOProvider.get(),
        servicesProvider.get(),
        scheduledExecutorServiceProvider.get(),
        qosEventReporterFactoryProvider.get(),
        batchDispatcherListenerProvider.get());
  }

  /**
   * Only stores the module and providers; nothing is resolved until get() is called.
   */
  public static MediaEventModule_Dagger_ProvideMediaEventDispatcherFactory create(
      MediaEventModule_Dagger module,
      Provider<MediaEventQueue> mediaEventQueueProvider,
      Provider<MediaReportDAO> mediaReportDAOProvider,
      Provider<MediaReportDispatcherServices> servicesProvider,
      Provider<ScheduledExecutorService> scheduledExecutorServiceProvider,
      Provider<QosEventReporterFactory> qosEventReporterFactoryProvider,
      Provider<BatchDispatcherListener> batchDispatcherListenerProvider) {
    return new MediaEventModule_Dagger_ProvideMediaEventDispatcherFactory(
        module,
        mediaEventQueueProvider,
        mediaReportDAOProvider,
        servicesProvider,
        scheduledExecutorServiceProvider,
        qosEventReporterFactoryProvider,
        batchDispatcherListenerProvider);
  }

  /**
   * Takes already resolved dependencies and checks only the module's result, not the arguments, so
   * a null argument reaches the module unchanged.
   */
  public static MediaEventDispatcher proxyProvideMediaEventDispatcher(
      MediaEventModule_Dagger instance,
      MediaEventQueue mediaEventQueue,
      MediaReportDAO mediaReportDAO,
      MediaReportDispatcherServices services,
      ScheduledExecutorService scheduledExecutorService,
      QosEventReporterFactory qosEventReporterFactory,
      BatchDispatcherListener batchDispatcherListener) {
    // Throws NullPointerException with this message if the module returns null.
    return Preconditions.checkNotNull(
        instance.provideMediaEventDispatcher(
            mediaEventQueue,
            mediaReportDAO,
            services,
            scheduledExecutorService,
            qosEventReporterFactory,
            batchDispatcherListener),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
