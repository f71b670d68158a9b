/*
 * Copies values from three providers into the package-visible fields of a QaEventObservers,
 * replacing the logging defaults set by its field initializers. create builds an injector from the
 * providers. injectMembers calls get on each provider once per call, in page-load, screen-change,
 * playback-signaler order, and hands each value to a static setter that can also be called on its
 * own. Because the setters write the fields directly, this class must stay in the same package as
 * QaEventObservers.
 */
package com.amazon.avod.util;

import com.amazon.avod.util.QaEventObservers.PageLoadEventObserver;
import com.amazon.avod.util.QaEventObservers.PlaybackUserInputReadyEventSignaler;
import com.amazon.avod.util.QaEventObservers.ScreenChangeEventObserver;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class QaEventObservers_MembersInjector implements MembersInjector<QaEventObservers> {
  private final Provider<PageLoadEventObserver> mPageLoadEventObserverProvider;
  private final Provider<ScreenChangeEventObserver> mScreenChangeEventObserverProvider;
  private final Provider<PlaybackUserInputReadyEventSignaler> mPlaybackUserInputReadyEventSignalerProvider;

  public QaEventObservers_MembersInjector(
      Provider<PageLoadEventObserver> mPageLoadEventObserverProvider, 
      Provider<ScreenChangeEventObserver> mScreenChangeEventObserverProvider, 
      Provider<PlaybackUserInputReadyEventSignaler> mPlaybackUserInputReadyEventSignalerProvider) {
    this.mPageLoadEventObserverProvider = mPageLoadEventObserverProvider;
    this.mScreenChangeEventObserverProvider = mScreenChangeEventObserverProvider;
    this.mPlaybackUserInputReadyEventSignalerProvider = mPlaybackUserInputReadyEventSignalerProvider;
  }

  public static MembersInjector<QaEventObservers> create(
      Provider<PageLoadEventObserver> mPageLoadEventObserverProvider, 
      Provider<ScreenChangeEventObserver> mScreenChangeEventObserverProvider, 
      Provider<PlaybackUserInputReadyEventSignaler> mPlaybackUserInputReadyEventSignalerProvider) {  
    return new QaEventObservers_MembersInjector(mPageLoadEventObserverProvider, mScreenChangeEventObserverProvider, mPlaybackUserInputReadyEventSignalerProvider);
  }

  @Override
  public void injectMembers(QaEventObservers instance) {
    // Each injectMembers call fetches from the providers again, so injecting the same instance
    // twice assigns whatever the providers return at that moment.
    injectMPageLoadEventObserver(instance, mPageLoadEventObserverProvider.get());
    injectMScreenChangeEventObserver(instance, mScreenChangeEventObserverProvider.get());
    injectMPlaybackUserInputReadyEventSignaler(instance, mPlaybackUserInputReadyEventSignalerProvider.get());
  }

  /**
   * Assigns without a null check, so a null argument replaces the default and
   * getPageLoadEventObserver then returns null.
   */
  public static void injectMPageLoadEventObserver(
      QaEventObservers instance, PageLoadEventObserver mPageLoadEventObserver) {
    instance.mPageLoadEventObserver = mPageLoadEventObserver;
  }

  public static void injectMScreenChangeEventObserver(
      QaEventObservers instance, ScreenChangeEventObserver mScreenChangeEventObserver) {
    instance.mScreenChangeEventObserver = mScreenChangeEventObserver;
  }

  public static void injectMPlaybackUserInputReadyEventSignaler(
      QaEventObservers instance,
      PlaybackUserInputReadyEventSignaler mPlaybackUserInputReadyEventSignaler) {
    instance.mPlaybackUserInputReadyEventSignaler = mPlaybackUserInputReadyEventSignaler;
  }
}
