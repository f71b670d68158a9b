package com.amazon.avod.client.activity.clickstream;

import amazon.android.di.activity.ActivityLifecycleDispatcher;
import amazon.android.di.activity.ActivityLifecycleListener;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

import com.amazon.avod.clickstream.RefData;
import com.amazon.avod.clickstream.util.RefDataUtils;
import com.amazon.avod.clickstream.util.RefMarkerUtils;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Class responsible for acquiring/maintaining/clearing refMarkers as they move through activities.
 *
 * Application should first {@link #initialize(android.content.Context)} this class to register the necessary listeners.  Then
 * the refmarker can be accessed from any activity that is participating in clickstream via {@link #getRefMarkerOrFallback}
 *
 * Depending the peculiarities of the simulated application, specific getters may need to be implemented in various activities
 */
public class ActivityRefMarkerTracker extends ActivityLifecycleDispatcher {
    private static final String MULTIPLE_ON_PAUSE_COUNT = "ActivityRefMarkerTracker-onPauseError";
    
    private final BackButtonRefMarkerTracker mBackButtonTracker;
    
    /**
     * Null until initialize. Every public accessor calls ensureInitialized first so that this
     * field is never dereferenced while null.
     */
    private RefDataReceiptState mReceiptState;

    /**
     * Set in initialize. PausedState.onEnter reads it, and that state can only be reached after
     * initialize.
     */
    private PowerManager mPowerManager = null;
    
    /**
     * All four RefData fields must be configured before initialize, or ensureFullyConfigured
     * throws.
     */
    private RefData mRefDataForFirstVisit = null;
    private RefData mRefDataForRevisit = null;
    private RefData mRefDataForRevisitAfterSleep = null;

    private RefData mRefDataForBackPress = null;
    
    private boolean mIsInitialized = false;

    /**
     * Create a stateless instance of the tracker
     * @param backButtonTracking BackButtonRefMarkerTracker instance
     */
    ActivityRefMarkerTracker(@Nonnull final BackButtonRefMarkerTracker backButtonTracking) {
        mBackButtonTracker = Preconditions.checkNotNull(backButtonTracking);

        // Registered at construction, so a lifecycle event dispatched before initialize calls
        // ensureInitialized and throws IllegalStateException.
        this.register(new SingleActionActivityLifecycleListener() {
            @Override
            protected void runAction() {
                // Fail if we are referencing instance before initialization.
                ensureInitialized();
            }
        });
    }
    /**
     * Create a stateless instance of the tracker
     */
    public ActivityRefMarkerTracker() {
        this(new BackButtonRefMarkerTracker());
    }

    /**
     * Fallbacks are referenced by suffix only. Allow the intended caller to specific only this
     * @param refMarkerSuffix to append to the various possible prefixes for visits/revisits/wakeups
     */
    public void configureIncomingFallbackSuffix(@Nonnull final String refMarkerSuffix) {
        // For example, suffix "home" gives "atv_visit_home", "atv_revisit_home" and
        // "atv_wakeup_home". A leading underscore on the suffix is trimmed away by join.
        this.configureIncomingFallbacks(RefMarkerUtils.join("atv_visit", refMarkerSuffix),
                RefMarkerUtils.join("atv_revisit", refMarkerSuffix),
                RefMarkerUtils.join("atv_wakeup", refMarkerSuffix));
    }
    
    /**
     * Configure the incoming fallback refMarkers used when no refMarker is passed for a particular
     * entry/exit event.
     */
    public void configureIncomingFallbacks(@Nonnull final String visitFallback,
            @Nonnull final String revisitFallback, @Nonnull final String wakeupFallback) {
        // Throws once initialized. Before that, fallbacks may be reconfigured any number of times,
        // and the last call wins.
        this.ensureNotInitialized();
        mRefDataForFirstVisit = RefData.fromRefMarker(visitFallback);
        mRefDataForRevisit = RefData.fromRefMarker(revisitFallback);
        mRefDataForRevisitAfterSleep = RefData.fromRefMarker(wakeupFallback);
    }

    /**
     * Outgoing navigations have a default refmarker to use should a different one be unknown.
     * The back marker is joined from the passed prefix and "back" with an underscore.
     * @param refMarkerPrefix to prepend to the back marker
     */
    public void configureOutgoingBackPressPagePrefix(@Nonnull final String refMarkerPrefix) {
        // For example, prefix "atv_dp_" gives "atv_dp_back". An empty prefix gives just "back".
        this.configureOutgoingBackPressDefault(RefMarkerUtils.join(refMarkerPrefix, "back"));
    }


    /**
     * Outgoing navigations have a default refmarker to use should a different one be unknown. This
     * marker should be asked for when navigating back from an activity.
     */
    public void configureOutgoingBackPressDefault(@Nonnull final String refMarker) {
        this.ensureNotInitialized();
        mRefDataForBackPress = RefData.fromRefMarker(refMarker);
    }
    
    /**
     * Initialize this class with the specified context.
     *
     * Initializing the tracker will register the class to receive activity-lifecycle events, so
     * any state-transitions should be performed prior to initialization.
     */
    public void initialize(@Nonnull final Context context) {
        // Both checks run before any field or registration changes, so a rejected call leaves the
        // tracker untouched.
        this.ensureNotInitialized();
        this.ensureFullyConfigured();
        
        mPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        
        // The initial state is entered directly rather than through transitionTo, because there is
        // no previous state to unregister or exit.
        mReceiptState = new EntryState();
        mReceiptState.onEnter();
        
        this.register(mBackButtonTracker);
        this.register(mReceiptState);
        
        // Set last, so the accessors and the constructor's guard listener throw until registration
        // is complete.
        mIsInitialized = true;
    }
    
    private void ensureFullyConfigured() {
        Preconditions.checkState(mRefDataForFirstVisit != null, "fallback for first visit not configured");
        Preconditions.checkState(mRefDataForRevisit != null, "fallback for revisit not configured");
        Preconditions.checkState(mRefDataForRevisitAfterSleep != null, "fallback for revisit after device sleep not configured");
        
        Preconditions.checkState(mRefDataForBackPress != null, "Default back press refMarker not configured");
    }
    
    private void ensureNotInitialized() {
        Preconditions.checkState(!mIsInitialized, "Already initialized");
    }
    
    private void ensureInitialized() {
        Preconditions.checkState(mIsInitialized, "Not initialized");
    }

    /**
     * Called when the back button is pressed in an activity, which notifies the refmarker
     * tracker of the fallback back navigation pattern.
     */
    public void onBackPressedWithDefaultMarker() {
        // Uses the configured back-press default. It is guaranteed non-null once initialized.
        this.onBackPressed(mRefDataForBackPress);
    }

    /**
     * Called when the back button is pressed in an activity, which notifies the refmarker
     * tracker of the fallback back navigation pattern.  This will override the default back
     * marker called {@link #onBackPressedWithDefaultMarker() onBackPressedWithDefaultMarker()}
     *
     * @param refMarker specific refmarker to use during re-entry into parent activity
     */
    public void onBackPressed(@Nonnull final String refMarker) {
        this.onBackPressed(RefData.fromRefMarker(refMarker));
    }
    
    /**
     * Called when the back button is pressed in an activity, which notifies the refmarker
     * tracker of the fallback back navigation pattern.
     *
     * @param refData specific refdata to use during re-entry into parent activity
     */
    public void onBackPressed(@Nonnull final RefData refData) {
        this.ensureInitialized();
        mBackButtonTracker.onBackPressed(refData);
    }

    /**
     * @return The refmarker associated with this activity, otherwise the fallback for that refmarker
     */
    @Nonnull
    public RefData getRefMarkerOrFallback() {
        this.ensureInitialized();
        // PartiallyReceived, Resolved and Paused states return a value. EntryState throws
        // IllegalStateException.
        return mReceiptState.getFallbackRefData();
    }

    /**
     * @return the resolved refmarker associated with this activity. Throw if it has not been resolved
     */
    @Nonnull
    RefData getRefMarkerOrThrow() {
        this.ensureInitialized();
        // Only the Resolved and Paused states return a value. The Entry and PartiallyReceived
        // states throw.
        return mReceiptState.getResolvedRefData();
    }

    /** If present, read the refmarker from the intent, otherwise use the provided fallback. */
    @Nonnull
    private static RefData readFromIntent(@Nullable Intent intent, @Nonnull RefData fallback) {
        // A null intent, or an intent carrying no RefData, yields the fallback.
        return MoreObjects.firstNonNull((intent == null ? null : RefDataUtils.getRefData(intent)), fallback);
    }
    
    /**
     * Compute the refmarker to use if this activity is going to be revisited. This is variable
     * based on if the device went to sleep or not.
     */
    @Nonnull
    private RefData determineRevisitFallbackRefData(final boolean isRevisitAfterSleep) {
        // RefData received from a back press overrides both configured revisit fallbacks.
        // Otherwise the sleep flag chooses between the wakeup and revisit fallbacks.
        final RefData receivedBackNav = mBackButtonTracker.getReceivedRefData();
        
        if (receivedBackNav != null) {
            return receivedBackNav;
        }
        
        return isRevisitAfterSleep ? mRefDataForRevisitAfterSleep : mRefDataForRevisit;
    }
    
    /**
     * Initial state. Only onCreate is accepted, and any other callback arriving first throws
     * IllegalStateException.
     */
    private class EntryState extends RefDataReceiptState {
        @Override
        public void onCreate(final Activity activity, final Bundle savedInstanceState) {
            // A null bundle marks a fresh creation. A non-null bundle means the activity is being
            // recreated from saved state.
            if (savedInstanceState == null) {
                // First time opening the activity. React by digging through the intent that this activity was created with.
                final Intent intent = activity.getIntent();
                final RefData refData = readFromIntent(intent, mRefDataForFirstVisit);
                this.transitionTo(new ResolvedState(refData));
            } else {
                // Resuming an Activity; choose the revisit marker so that it can't be used for hits until a new one is received
                final RefData refData = determineRevisitFallbackRefData(false);
                this.transitionTo(new PartiallyReceivedState(refData));
            }
        }
    
        @Override
        public void onRestart(final Activity activity) {
            throw new IllegalStateException(String.format("Unsupported transition from [%s]", this));
        }
    
        @Override
        public void onNewIntent(final Activity activity, final Intent intent) {
            throw new IllegalStateException(String.format("Unsupported transition from [%s]", this));
        }
    
        @Override
        public void onActivityResult(final Activity activity, final int requestCode, final int resultCode, final Intent intent) {
            throw new IllegalStateException(String.format("Unsupported transition from [%s]", this));
        }
        
        @Override
        public void onResume(final Activity activity) {
            throw new IllegalStateException(String.format("Unsupported transition from [%s]", this));
        }
        
        @Override
        public void onPause(@Nonnull final Activity activity) {
            throw new IllegalStateException(String.format("Unsupported transition from [%s]", this));
        }
        
        @Override
        public void onStop(@Nonnull final Activity activity) {
            throw new IllegalStateException(String.format("Unsupported transition from [%s]", this));
        }
    }
    
    /**
     * Holds a fallback that has not yet been confirmed by an incoming intent or a resume. onPause
     * must not arrive here before onResume, or it throws.
     */
    private class PartiallyReceivedState extends RefDataReceiptState {
        private final RefData mFallbackRefData;
        
        public PartiallyReceivedState(@Nonnull final RefData fallbackRefData) {
            mFallbackRefData = Preconditions.checkNotNull(fallbackRefData);
        }
    
        @Override
        public void onCreate(final Activity activity, final Bundle savedInstanceState) {
            throw new IllegalStateException(String.format("Unsupported transition from [%s]", this));
        }
    
        /**
         * Left as a no-op. The fallback chosen when this state was entered is kept until onResume,
         * onNewIntent, onActivityResult or onStop.
         */
        @Override
        public void onRestart(final Activity activity) {
            // TODO: Tracking resume-after-background is potentially a subset of onResume, however this isn't the case for the home screen, which
            // neither invokes onResume nor onStop when the home button is hidden or shown.
            // It's worth either auditing this move onResume, or investigating how we could utilize onResume over onRestart in a more robust fashion.
        }
    
        @Override
        public void onNewIntent(final Activity activity, final Intent intent) {
            final RefData refData = readFromIntent(intent, mFallbackRefData);
            this.transitionTo(new ResolvedState(refData));
        }
    
        @Override
        public void onActivityResult(final Activity activity, final int requestCode, final int resultCode, final Intent intent) {
            final RefData refData = readFromIntent(intent, mFallbackRefData);
            this.transitionTo(new ResolvedState(refData));
        }
    
        @Override
        public void onResume(final Activity activity) {
            this.transitionTo(new ResolvedState(mFallbackRefData));
        }
        
        @Override
        public void onPause(@Nonnull final Activity activity) {
            throw new IllegalStateException(String.format("Unsupported transition from [%s]", this));
        }
        
        @Override
        public void onStop(@Nonnull final Activity activity) {
            // Stopping without resuming goes straight to PausedState, carrying the unconfirmed
            // fallback as its resolved value.
            this.transitionTo(new PausedState(mFallbackRefData));
        }
    
        @Override
        public RefData getFallbackRefData() {
            return mFallbackRefData;
        }
    
        @Override
        public String toString() {
            return super.toString() + "; fallback=" + mFallbackRefData;
        }
    }
    
    /**
     * Once resolved, later intents and results cannot change the RefData. Only leaving through
     * onPause or onStop changes state.
     */
    private class ResolvedState extends RefDataReceiptState {
        private final RefData mResolvedRefData;
    
        public ResolvedState(@Nonnull final RefData resolvedRefData) {
            mResolvedRefData = Preconditions.checkNotNull(resolvedRefData);
        }
    
        @Override
        public void onCreate(final Activity activity, final Bundle savedInstanceState) {
            throw new IllegalStateException(String.format("Unsupported transition from [%s]", this));
        }
    
        @Override
        public void onRestart(final Activity activity) {
            // Currently coming back from home screen
        }
    
        @Override
        public void onNewIntent(final Activity activity, final Intent intent) {
            // Mutation of a fully-resolved intent is not supported
            DLog.warnf("Already resolved; ignoring.");
        }
    
        @Override
        public void onActivityResult(final Activity activity, final int requestCode, final int resultCode, final Intent intent) {
            // Mutation of a fully-resolved intent is not supported
            DLog.warnf("Already resolved; ignoring.");
        }
    
        @Override
        public void onResume(final Activity activity) {
            // Currently sitting in the activity
        }
    
        @Override
        public void onPause(@Nonnull final Activity activity) {
            // Some other activity is going over this one
            this.transitionTo(new PausedState(mResolvedRefData));
        }
    
        /**
         * PausedState ignores onStop, so the usual onPause-then-onStop sequence ends in a single
         * PausedState.
         */
        @Override
        public void onStop(@Nonnull final Activity activity) {
            // The home button has been pressed and the activity is no longer in view. However, resume-after-home-press cannot be
            // reliably detected using onResume/onRestart. Thus, rather than implementing all the state to detect 'onResume/onPause' after onCreate,
            // just put the activity into a 'wasPaused' state which onResume/onRestart can react to.
            this.transitionTo(new PausedState(mResolvedRefData));
        }
    
        @Override
        public RefData getFallbackRefData() {
            return mResolvedRefData;
        }
        
        @Override
        public RefData getResolvedRefData() {
            return mResolvedRefData;
        }
    
        @Override
        public String toString() {
            return super.toString() + "; resolved=" + mResolvedRefData;
        }
    }

    /**
     * Keeps the last resolved RefData. It also records whether the screen was off at entry, so the
     * revisit can use the wakeup fallback.
     */
    private class PausedState extends RefDataReceiptState {
        private final RefData mResolvedRefData;
        
        private boolean mWasSleepingOnEntry = false;

        public PausedState(@Nonnull final RefData resolvedRefData) {
            mResolvedRefData = Preconditions.checkNotNull(resolvedRefData);
        }

        /**
         * onEnter runs from transitionTo after registration, so the screen state is sampled at the
         * moment the activity left view.
         */
        @Override
        protected void onEnter() {
            // Use the time we entered as the time we would have fallen asleep
            mWasSleepingOnEntry = !mPowerManager.isScreenOn();
        }

        @Override
        public void onCreate(final Activity activity, final Bundle savedInstanceState) {
            throw new IllegalStateException(String.format("Unsupported transition from [%s]", this));
        }

        @Override
        public void onRestart(final Activity activity) {
            // The user is resuming activity in our task after switching away from the app.
            final RefData refData = determineRevisitFallbackRefData(mWasSleepingOnEntry);
            // The fallback is fixed here. A later onResume in PartiallyReceivedState resolves to
            // this value, not to one recomputed at resume time.
            this.transitionTo(new PartiallyReceivedState(refData));
        }

        @Override
        public void onNewIntent(final Activity activity, final Intent intent) {
            // The user is navigating back to this activity (presumably directly from another activity). Read the incoming
            // refmarker so that all subsequent hits in this activity use it.
            final RefData refData = readFromIntent(intent, determineRevisitFallbackRefData(mWasSleepingOnEntry));
            this.transitionTo(new ResolvedState(refData));
        }

        @Override
        public void onActivityResult(final Activity activity, final int requestCode, final int resultCode, final Intent intent) {
            // The user is navigating back to this activity and has provided arguments. Read the incoming refmarker so
            // that all subsequent hits in this activity use it.
            final RefData refData = readFromIntent(intent, determineRevisitFallbackRefData(mWasSleepingOnEntry));
            this.transitionTo(new ResolvedState(refData));
        }

        @Override
        public void onResume(final Activity activity) {
            final RefData refData = determineRevisitFallbackRefData(mWasSleepingOnEntry);
            // Reached when the activity resumes after onPause without an intervening onStop or
            // onRestart.
            this.transitionTo(new ResolvedState(refData));
        }

        @Override
        public void onPause(@Nonnull final Activity activity) {
            // Unlike the other states, a repeated onPause is reported through failWeakly instead
            // of throwing.
            Preconditions2.failWeakly(String.format("Unsupported transition from [%s]", this));
        }

        @Override
        public void onStop(@Nonnull final Activity activity) {
            // Already paused
        }

        @Override
        public RefData getFallbackRefData() {
            // While paused, the fallback is the last resolved RefData, not a revisit fallback.
            return mResolvedRefData;
        }

        @Override
        public RefData getResolvedRefData() {
            return mResolvedRefData;
        }

        @Override
        public String toString() {
            return super.toString() + "; resolved=" + mResolvedRefData;
        }
    }
    
    /**
     * Base getters throw. Each state overrides only the accessors it can answer.
     */
    private abstract class RefDataReceiptState implements ActivityLifecycleListener {
        @Nonnull
        public RefData getFallbackRefData() {
            throw new IllegalStateException(String.format("Fallback refMarker not present in [%s]", this));
        }

        @Nonnull
        public RefData getResolvedRefData() {
            throw new IllegalStateException(String.format("Resolved refMarker not present in [%s]", this));
        }

        /**
         * Order matters. mReceiptState changes first, so accessors see the new state. Listeners
         * are swapped next, and the exit and enter hooks run last.
         */
        protected void transitionTo(@Nonnull final RefDataReceiptState destState) {
            // Swap the registered listener from the current state to the destination state.
            final RefDataReceiptState prevState = mReceiptState;
            DLog.devf("[%s] ==> [%s]", prevState, destState);
            
            // A null destination throws here, before the field or the registrations are changed.
            mReceiptState = Preconditions.checkNotNull(destState);
            ActivityRefMarkerTracker.this.unregister(prevState);
            register(destState);
            
            prevState.onExit();
            destState.onEnter();
        }
        
        @Override
        public String toString() {
            return getClass().getSimpleName();
        }
        
        /**
         * No-op callbacks. States react only to the create, restart, new-intent, result, resume,
         * pause and stop events.
         */
        @Override
        public void onPostCreate(@Nonnull Activity activity, @Nullable Bundle savedInstanceState) {
        }

        @Override
        public void onDestroy(@Nonnull Activity activity) {
        }
        
        @Override
        public void onSaveInstanceState(@Nonnull Activity activity, @Nullable Bundle outState) {
        }
        
        @Override
        public void onRestoreInstanceState(@Nonnull Activity activity, @Nullable Bundle savedInstanceState) {
        }
        
        @Override
        public void onStart(@Nonnull Activity activity) {
        }

        protected void onEnter() {}

        protected void onExit() {}
    }
}
