/*
 * create() always returns one shared factory that holds no state. Each get() on it builds a new
 * component through its no-argument constructor.
 */
package com.amazon.avod.qos.internal.event;

import dagger.internal.Factory;

/**
 * Creates {@link QosEventModelMediaComponent} through its injection constructor.
 */
public final class QosEventModelMediaComponent_Factory implements Factory<QosEventModelMediaComponent> {
  private static final QosEventModelMediaComponent_Factory INSTANCE = new QosEventModelMediaComponent_Factory();

  @Override
  public QosEventModelMediaComponent get() {
    return new QosEventModelMediaComponent();
  }

  public static QosEventModelMediaComponent_Factory create() {
    return INSTANCE;
  }
}
