/*
 * Answers every locale query with the JVM default locale and ignores the application, activity
 * tracker and locale list passed to initialize. initialize captures the default once as the only
 * supported locale, between start and complete calls on a latch. Each getter calls
 * checkInitialized on that latch first, so the getters are meant to be called after initialize.
 */
package com.amazon.avod.locale;

import android.app.Application;

import com.amazon.avod.locale.internal.ActiveActivities;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.collect.ImmutableSet;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Localization that reports the JVM default locale as the application, device and only supported locale.
 */
public class PlaybackLocalization implements AndroidLocalization {
    private final InitializationLatch mInitializationLatch =
            new InitializationLatch(String.format("%s", this.getClass().getSimpleName()));

    private ImmutableSet<Locale> mSupportedLocales;

    private PlaybackLocalization() { }

    @Nonnull
    public static final PlaybackLocalization getInstance() {
        return SingletonHolder.sInstance;
    }

    @Override
    public void initialize(@Nonnull Application application,
                           @Nonnull ActiveActivities activeActivities,
                           @Nonnull LocaleListProvider localeListProvider) {
        mInitializationLatch.start(30, TimeUnit.SECONDS);

        final ImmutableSet.Builder<Locale> builder = ImmutableSet.builder();
        // The set is captured once, so if the default locale changes later, the two locale getters
        // report the new value while this set keeps the old one.
        builder.add(Locale.getDefault());
        mSupportedLocales = builder.build();

        mInitializationLatch.complete();
    }

    @Nonnull
    @Override
    public Locale getCurrentApplicationLocale() {
        mInitializationLatch.checkInitialized();
        return Locale.getDefault();
    }

    @Nonnull
    @Override public Locale getDeviceOSLocale() {
        mInitializationLatch.checkInitialized();
        return Locale.getDefault();
    }

    @Nonnull
    @Override
    public ImmutableSet<Locale> getSupportedLocales() {
        mInitializationLatch.checkInitialized();
        return mSupportedLocales;
    }

    /**
     * The holder class is loaded, and the single instance built, only on the first getInstance
     * call.
     */
    private static final class SingletonHolder {
        private static volatile PlaybackLocalization sInstance = new PlaybackLocalization();
    }
}
