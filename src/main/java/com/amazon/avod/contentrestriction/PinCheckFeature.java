package com.amazon.avod.contentrestriction;

import android.app.Activity;

import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

public class PinCheckFeature {
    /**
     * Must match the request code used when the PIN activity is launched. Results carrying any
     * other code are ignored by this feature.
     */
    public static final int AUTHENTICATE_PARENTAL_CONTROL_REQUEST_CODE = 8;

    private PinCheckListener mPinCheckListener;
    private ParentalControls mParentalControls;
    /**
     * The no-op listener holds no state, so one shared instance serves every feature.
     */
    private static final PinCheckListener NO_OP_LISTENER = new NoopPinCheckListener();

    /**
     * Takes the ParentalControls directly. The public constructor instead uses
     * ParentalControls.getInstance, which needs ParentalControls.initialize to have run first.
     */
    PinCheckFeature(@Nonnull final ParentalControls parentalControls) {
        mPinCheckListener = NO_OP_LISTENER;
        mParentalControls = Preconditions.checkNotNull(parentalControls, "parentalControls");
    }

    public PinCheckFeature() {
        this(ParentalControls.getInstance());
    }

    /**
     * Should be called from the {@link Activity#onActivityResult()} of any activity which owns this feature.
     */
    public void onActivityResult(final int requestCode, final int resultCode) {
        // Pin check listeners are one time uses (excepting persistent listeners)
        // and should be cleared once handled.
        PinCheckListener pinCheckListener = mPinCheckListener;
        // The listener is dropped before the request code is checked. So any activity result, even
        // one meant for another feature, clears a non-persistent listener without calling it.
        if (!(pinCheckListener instanceof PersistantPinCheckListener)) {
            mPinCheckListener = NO_OP_LISTENER;
        }

        if (requestCode != AUTHENTICATE_PARENTAL_CONTROL_REQUEST_CODE) {
            // Returning without doing anything if it's not our request code. It is most likely that the
            // result is intended for another feature which will handle it.
            return;
        }

        // Only RESULT_OK counts as success. RESULT_CANCELED and any unexpected code are both
        // reported as failure, the latter after logging.
        if (resultCode == Activity.RESULT_OK) {
            pinCheckListener.onPinCheckSucceeded();
        } else if (resultCode == Activity.RESULT_CANCELED) {
            pinCheckListener.onPinCheckFailed();
        } else {
            DLog.errorf("Unexpected result code from ParentalControls authentication activity: %s", resultCode);
            pinCheckListener.onPinCheckFailed();
        }
    }

    /**
     * Should be called from the {@link Activity#onStart()} of any activity which owns this feature.
     */
    public void onActivityStart(@Nonnull final Activity activity) {
        // Blocks only when the PIN is on and APPLICATION_LOCK is controlled. The owning activity
        // is finished right after the PIN challenge is launched.
        if (mParentalControls.isPinOn() && mParentalControls.isParentalControlled(RestrictedActionType.APPLICATION_LOCK)) {
                DLog.logf("Application Lock is turned on; blocking app from starting");
                mParentalControls.startActivity(activity, RestrictedActionType.APPLICATION_LOCK);
                activity.finish();
        }
    }

    /**
     * @param listener The listener to be called when the user's PIN code check returns
     */
    public void setPinCheckListener(@Nonnull final PinCheckListener listener) {
        // Replaces any earlier listener without calling it.
        mPinCheckListener = Preconditions.checkNotNull(listener);
    }

    /**
     * Generally, the listener will be cleared on its own when it receives its result.
     * However, this method may be used to clear it if some other action canceled the operation.
     */
    public void clearPinCheckListener() {
        mPinCheckListener = NO_OP_LISTENER;
    }

    /**
     * Basic listener for PIN responses after the user has tapped in their ParentalControls code.
     */
    public interface PinCheckListener {
        void onPinCheckSucceeded();
        void onPinCheckFailed();
    }

    /**
     * Marker interface for listeners that should NOT be cleared after calling the callback.
     */
    public interface PersistantPinCheckListener extends PinCheckListener {
    }

    /**
     * Activities implement this to expose their PinCheckFeature so results can be routed to it.
     */
    public interface PinCheckingActivity {
        PinCheckFeature getPinCheckFeature();
    }

    private static class NoopPinCheckListener implements PinCheckListener {
        @Override
        public void onPinCheckSucceeded() {
            DLog.logf("No transition available to handle successful PIN response. The PIN result must be getting "
                    + "handled elsewhere as it's not part of a StageChain");
        }

        @Override
        public void onPinCheckFailed() {
            DLog.logf("No transition available to handle failed PIN response. The PIN result must be getting "
                    + "handled elsewhere as it's not part of a StageChain");
        }
    }

}
