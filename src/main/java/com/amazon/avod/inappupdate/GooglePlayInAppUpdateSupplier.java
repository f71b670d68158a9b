package com.amazon.avod.inappupdate;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * A Supplier class for retrieving a singleton of the {@link GooglePlayInAppUpdateInitiator}.
 */
public class GooglePlayInAppUpdateSupplier {
    /**
     * Initialization is tracked by this latch. initialize must run before the initiator is read.
     */
    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);
    private GooglePlayInAppUpdateInitiator mGooglePlayInAppUpdateInitiator;

    /**
     * @return the singleton of this class
     */
    @Nonnull
    public static GooglePlayInAppUpdateSupplier getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * @return the {@link GooglePlayInAppUpdateInitiator} which was passed into {@link #initialize(GooglePlayInAppUpdateInitiator)}.
     */
    @Nonnull
    public GooglePlayInAppUpdateInitiator getGooglePlayInAppUpdateInitiator() {
        // Null until initialize has stored an initiator.
        return mGooglePlayInAppUpdateInitiator;
    }

    /**
     * Replaces the shared instance. References already obtained from getInstance keep pointing at
     * the old object and its initiator.
     */
    public static void resetInstance() {
        SingletonHolder.INSTANCE = new GooglePlayInAppUpdateSupplier();
    }

    /**
     * Initialize this Supplier with the backing {@link GooglePlayInAppUpdateInitiator}
     */
    public void initialize(@Nonnull final GooglePlayInAppUpdateInitiator googlePlayInAppUpdateInitiator) {
        // The latch is started with a 120-second limit at CRITICAL trace level.
        mInitializationLatch.start(120, TimeUnit.SECONDS, Profiler.TraceLevel.CRITICAL);
        // A null argument throws here, after start, so complete is never reached.
        mGooglePlayInAppUpdateInitiator = Preconditions.checkNotNull(googlePlayInAppUpdateInitiator, "GooglePlayInAppUpdateInitiator");
        mInitializationLatch.complete();
    }

    private static class SingletonHolder {
        /**
         * Not final, so that resetInstance can swap it.
         */
        private static GooglePlayInAppUpdateSupplier INSTANCE = new GooglePlayInAppUpdateSupplier();
    }
}
