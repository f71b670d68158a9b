/*
 * Supplies the QoS event-model media component to the graph's set of media components. Each get
 * asks the component provider for an instance and passes it through the module method, which
 * returns it unchanged, then rejects a null. Whether successive gets share an instance depends on
 * the injected provider, not on this class. The static proxy calls the module method directly and
 * skips the null check.
 */
package com.amazon.avod.qos;

import com.amazon.avod.media.framework.MediaComponent;
import com.amazon.avod.qos.internal.event.QosEventModelMediaComponent;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * This factory delegates every get to the module's provideEventModelMediaComponent.
 */
public final class QoSModule_Dagger_ProvideEventModelMediaComponentFactory implements Factory<MediaComponent> {
  private final QoSModule_Dagger module;
  private final Provider<QosEventModelMediaComponent> componentProvider;

  public QoSModule_Dagger_ProvideEventModelMediaComponentFactory(QoSModule_Dagger module, Provider<QosEventModelMediaComponent> componentProvider) {
    this.module = module;
    this.componentProvider = componentProvider;
  }

  @Override
  public MediaComponent get() {
    // The provider is asked on every get and nothing is cached here. A null result throws
    // NullPointerException with the message shown.
    return Preconditions.checkNotNull(module.provideEventModelMediaComponent(componentProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<MediaComponent> create(QoSModule_Dagger module, Provider<QosEventModelMediaComponent> componentProvider) {
    return new QoSModule_Dagger_ProvideEventModelMediaComponentFactory(module, componentProvider);
  }

  /**
   * Proxies {@link QoSModule_Dagger#provideEventModelMediaComponent(QosEventModelMediaComponent)}.
   */
  public static MediaComponent proxyProvideEventModelMediaComponent(QoSModule_Dagger instance, QosEventModelMediaComponent component) {
    return instance.provideEventModelMediaComponent(component);
  }
}
