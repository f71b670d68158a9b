package com.amazon.avod.identity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;

/**
 * Class which helps by providing a singleton listener for multi-user-mode Android profile switch
 * event.
 *
 * <p>The profile switch is detected through the {@code android.intent.action.USER_BACKGROUND}
 * broadcast.
 */
public class ProfileChangeApplicationKiller {

    /**
     * This AtomicBoolean is used to ensure #initialize is only ever called once.
     */
    private final AtomicBoolean mIsInitialized;

    /**
     * Assigned in initialize before setupReceiver runs. The receiver copies this value when it is
     * constructed, so any change made here later never reaches it.
     */
    private Runnable mShutdownRunnable;

    private ProfileChangeApplicationKiller() {
        mIsInitialized = new AtomicBoolean(false);
    }

    /**
     * @return The singleton instance of {@link ProfileChangeApplicationKiller}.
     */
    public static ProfileChangeApplicationKiller getInstance() {
        // The holder class is loaded on the first call, which creates the instance once under
        // class-initialization locking.
        return Holder.INSTANCE;
    }

    /**
     * This class holds the initialization-on-demand singleton instance.
     */
    private static class Holder {
        private static final ProfileChangeApplicationKiller INSTANCE = new ProfileChangeApplicationKiller();
    }

    /**
     * Initializes the {@link ProfileChangeApplicationKiller} with the given {@link Runnable}.
     *
     * <p>Note that this method may only be called once, and will throw if called a second time.
     *
     * @throws IllegalStateException If called more than once.
     */
    public void initialize(@Nonnull final Context context, @Nonnull final Runnable shutdownRunnable) {
        // Verify #initialize hasn't been called yet
        if (mIsInitialized.getAndSet(true)) {
            // The flag is set before the null checks. A call that then fails those checks still
            // uses up the single allowed initialization.
            throw new IllegalStateException("ProfileChangeApplicationKiller may only be initialized once.");
        }

        final Context nonNullContext = Preconditions.checkNotNull(context, "Context cannot be null");
        mShutdownRunnable = Preconditions.checkNotNull(shutdownRunnable, "Shutdown runnable cannot be null");

        // This must follow the assignment above. Otherwise the receiver would be built with a null
        // runnable.
        setupReceiver(nonNullContext);
    }

    private void setupReceiver(final Context context) {
        final BroadcastReceiver profileBackgroundReceiver = new UserBackgroundReceiver(mShutdownRunnable);
        final IntentFilter intentFilter = new IntentFilter("android.intent.action.USER_BACKGROUND");
        // No Handler is passed, so onReceive, and therefore the shutdown runnable, runs on the
        // main thread.
        context.registerReceiver(profileBackgroundReceiver, intentFilter);
    }

    /**
     * A {@link BroadcastReceiver} to listen for the profile background event.
     */
    private static class UserBackgroundReceiver extends BroadcastReceiver {

        private final Runnable mShutdownRunnable;

        UserBackgroundReceiver(final Runnable shutdownRunnable) {
            mShutdownRunnable = shutdownRunnable;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            DLog.logf("ACTION_USER_BACKGROUND received. Terminating the application instance for background user.");
            mShutdownRunnable.run();
        }

    }

}
