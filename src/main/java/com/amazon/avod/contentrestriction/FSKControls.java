package com.amazon.avod.contentrestriction;

import android.app.Activity;

import javax.annotation.Nonnull;

/**
 * Parental controls facade to access FSK18 protect features.
 */
public interface FSKControls {

    /**
     * if true, mp4 download url will be shown in
     * FSK18 error message when a download fails.
     */
    boolean shouldShowUrlInFsk18ErrorMessage();


    /**
     * If true, the FSK18 protect feature is password protected.
     * Otherwise, it is protected by pin code (parental pin).
     */
    boolean usesParentalPassword();

    /**
     * Starts the FSK PIN entry activity for result.
     *
     * @param activity calling activity
     * @param actionType the restricted action the PIN entry is for
     * @param requestCode return code that will be returned to the calling activity
     * @param forwardAfterPINEntry flag that indicates if activity flow should forward to the next 
     * activity if the PIN entry was entered correctly.
     */
	void startFSKActivity(@Nonnull Activity activity, @Nonnull RestrictedActionType actionType, int requestCode,
			boolean forwardAfterPINEntry);

}
