/*
 * Supplies RendererSchemeController objects to Dagger through one shared factory object, and each
 * get() builds a new controller because the controller's constructor needs no dependencies.
 */
package com.amazon.avod.media.playback.support;

import dagger.internal.Factory;

public final class RendererSchemeController_Factory implements Factory<RendererSchemeController> {
  /**
   * The factory holds no state, so create() can hand this one object to every caller.
   */
  private static final RendererSchemeController_Factory INSTANCE =
      new RendererSchemeController_Factory();

  @Override
  public RendererSchemeController get() {
    return provideInstance();
  }

  public static RendererSchemeController provideInstance() {
    return new RendererSchemeController();
  }

  public static RendererSchemeController_Factory create() {
    return INSTANCE;
  }

  public static RendererSchemeController newRendererSchemeController() {
    return new RendererSchemeController();
  }
}
