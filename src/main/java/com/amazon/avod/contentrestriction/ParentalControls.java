package com.amazon.avod.contentrestriction;

import android.app.Activity;

import com.amazon.avod.util.InitializationLatch;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Provides functionality for controlling parental controls on a device.
 * This should only be accessed using the general singleton interface for this type.
 */
public abstract class ParentalControls {
    /**
     * Volatile, so an instance set by initialize on one thread is seen by getInstance on others.
     */
    private static volatile ParentalControls sParentalControls;
    private static volatile InitializationLatch sInitializationLatch =
            new InitializationLatch(ParentalControls.class.getSimpleName());

    public abstract boolean hasRestrictionsProvider();

    @Nonnull
    public static ParentalControls getInstance() {
        // The latch is checked before the field is read, so callers must have run initialize
        // first.
        sInitializationLatch.checkInitialized();
        return sParentalControls;
    }

    public static void initialize(@Nonnull final ParentalControls parentalControls) {
        // The instance is assigned between start and complete, so it is already set once the latch
        // reports complete.
        sInitializationLatch.start(30, TimeUnit.SECONDS);
        sParentalControls = Preconditions.checkNotNull(parentalControls, "parentalControls");
        sInitializationLatch.complete();
    }

    /**
     * Reset the instance and thus remove the last one's context.
     */
    public static void resetInstance() {
        // The latch is replaced before the instance is cleared, so a later getInstance is checked
        // against a latch that no initialize call has completed yet.
        sInitializationLatch = new InitializationLatch(ParentalControls.class.getSimpleName());
        sParentalControls = null;
    }

    /**
     * Check to see whether the given parentalControl category is parentally locked
     */
    public abstract boolean isParentalControlled(final RestrictedActionType restrictedActionType);

    /** Indicates whether App Store Parental Controls is on or not.*/
    public abstract boolean isPinOn();

    /*
     * Bring up the PIN challenge activity
     */
    public abstract void startActivity(Activity currentActivity, RestrictedActionType controlName);
}
