package com.amazon.avod.sessionmetrics;

import android.content.Context;
import android.os.SystemClock;

import com.amazon.avod.identity.Identity;
import com.amazon.avod.identity.IdentityChangeBroadcaster;
import com.amazon.avod.identity.IdentityChangeListener;
import com.amazon.avod.util.ApplicationVisibility;
import com.amazon.avod.util.ApplicationVisibilityTracker;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Manages the customer session and whether or not it is valid. Also listens for application visibility callbacks and reports
 * session information when valid sessions become invalid (e.g. background time-out).
 */
public class CustomerSessionManager implements ApplicationVisibilityTracker.ApplicationStateListener {
    /**
     * Session checks and user invalidation call checkInitialized on this latch, so heartbeat ticks
     * or visibility callbacks that arrive before initialize completes are caught there rather than
     * running against a null context and session.
     */
    private final InitializationLatch mInitializationLatch = new InitializationLatch(CustomerSessionManager.class.getSimpleName());
    private final CustomerSessionConfig mCustomerSessionConfig = new CustomerSessionConfig();

    private final ApplicationVisibilityTracker mApplicationVisibilityTracker = ApplicationVisibilityTracker.getInstance();
    private final CustomerSessionMetricsReporter mMetricsReporter = new CustomerSessionMetricsReporter();
    private final HeartbeatManager mHeartbeatManager = HeartbeatManager.getInstance();
    private final IdentityChangeBroadcaster mIdentityChangeBroadcaster = Identity.getInstance().getIdentityChangeBroadcaster();
    /**
     * Guards every read and write of mCustomerSession. The private helpers take it again while
     * already holding it, which Java's reentrant monitors allow.
     */
    private final Object mSessionLock = new Object();

    private Context mContext;

    private CustomerSession mCustomerSession;

    /**
     * Singleton holder, should only ever be referenced in {@link #getInstance()}
     */
    private static class SingletonHolder {
        public static final CustomerSessionManager INSTANCE = new CustomerSessionManager();
    }

    private CustomerSessionManager() { }

    /**
     * Get the singleton instance
     */
    public static CustomerSessionManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Initializes the customer session manager. Must be called before most other methods in
     * this class.
     */
    public void initialize(final @Nonnull Context context) {
        mInitializationLatch.start(10, TimeUnit.SECONDS);

        this.mContext = Preconditions.checkNotNull(context, "context");
        // Restores the persisted session so that a session can continue across a process restart.
        mCustomerSession = mCustomerSessionConfig.getSessionFromSharedPreferences();

        // Registered only after the session is restored, so a user invalidation acts on the loaded
        // session.
        mIdentityChangeBroadcaster.addListener(new CustomerSessionIdentityChangeListener(this));

        mInitializationLatch.complete();
    }

    /**
     * Mark the calling thread as waiting on initialization
     */
    public void waitOnInitializationUninterruptibly() {
        mInitializationLatch.waitOnInitializationUninterruptibly();
    }

    /**
     * @return the current session UUID. {@link Optional#absent()} if there isn't a current session.
     */
    public @Nonnull Optional<String> getCurrentSessionUuid() {
        synchronized (mSessionLock) {
            return (mCustomerSession == null) ? Optional.<String>absent() : Optional.of(mCustomerSession.getUuid().toString());
        }
    }

    /**
     * Increments the error counter for this session.
     */
    public void incrementCurrentSessionErrorCount() {
        synchronized (mSessionLock) {
            if (mCustomerSession != null) {
                mCustomerSession.incrementTotalErrorCount();
                saveSession();
            }
        }
    }

    /**
     * Increment the crash count for this session. Failures are logged rather than thrown.
     */
    public void incrementCurrentSessionCrashCount() {
        try {
            incrementSessionCrashCountInternal();
        } catch (final Exception e) {
            DLog.exceptionf(e, "Unable to update CustomerSession during app crash. Session that is reported on next app launch may be off by up to a minute");
        }
    }

    /**
     * Stamps the crash time as the last background time and saves straight away, because this runs
     * on the crash path and there may be no later chance to persist.
     */
    private void incrementSessionCrashCountInternal() {
        synchronized (mSessionLock) {
            if (mCustomerSession == null) {
                return;
            }

            final boolean isAppInForeground = mApplicationVisibilityTracker.getApplicationVisibility().isAppInForeground();
            mCustomerSession.incrementCrashCount(isAppInForeground);

            // elapsedRealtime counts from boot, including deep sleep, and ignores wall-clock
            // changes. It restarts from zero after a reboot.
            final long crashTime = SystemClock.elapsedRealtime();
            mCustomerSession.setLastBackgroundRealtime(crashTime);

            saveSession();
        }
    }

    /**
     * Marks the beginning and end of a session (depending on application visibility). This assumes that the application visibility tracker
     * has notified its listeners that the application has entered a new visibility state. The new visibility state is checked against
     * the current session to determine what actions need to be taken.
     */
    public void checkSessionStatus() {
        final boolean isApplicationInForeground = mApplicationVisibilityTracker.getApplicationVisibility().isAppInForeground();
        checkSessionStatusInternal(isApplicationInForeground);
    }

    private void checkSessionStatusInternal(final boolean isAppInForeground) {
        mInitializationLatch.checkInitialized();

        synchronized (mSessionLock) {
            final long elapsedRealtime = SystemClock.elapsedRealtime();

            // With no session, one is created only while the app is in the foreground. The save
            // runs either way, so a background check also persists the absent session.
            if (mCustomerSession == null) {
                startSessionIfInForeground(elapsedRealtime);
                saveSession();
                return;
            }

            // A positive boot count means the session recorded the boot it began in. A different
            // current count means a reboot happened, and the stored realtimes belong to the old
            // clock. Without a boot count, a stored foreground time ahead of now shows the same
            // thing: 500000 stored while now is 20000 after a reboot.
            final boolean sessionStartedInAppProcess = mCustomerSession.getSessionBootCount() > 0;
            final boolean changedDuringReboot = mCustomerSession.getSessionBootCount() != CustomerSession.getCurrentBootCount(mContext);

            final boolean badElapsedRealtimeDelta =  (sessionStartedInAppProcess && changedDuringReboot) ||
                    (!sessionStartedInAppProcess && mCustomerSession.getLastForegroundRealtime() > elapsedRealtime);

            // Measured from the last foreground check only. With a 30-minute timeout (1800000 ms),
            // a last foreground time of 1000000 and a now of 2900000 give a delta of 1900000,
            // which exceeds the timeout and ends the session.
            final long elapsedRealtimeDelta = elapsedRealtime - mCustomerSession.getLastForegroundRealtime();
            final boolean hasBackgroundedBeyondTimeout = (elapsedRealtimeDelta > TimeUnit.MINUTES.toMillis(mCustomerSessionConfig.getSessionTimeoutMinutes()));

            // reportAndRestartSession saves on its own, so returning here skips the timestamp
            // update below.
            if (badElapsedRealtimeDelta || hasBackgroundedBeyondTimeout) {
                reportAndRestartSession(elapsedRealtime);
                return;
            }

            // Background checks never move the foreground time, so the timeout keeps counting from
            // the last moment the app was seen in the foreground.
            if (isAppInForeground) {
                mCustomerSession.setLastForegroundRealtime(elapsedRealtime);
            } else {
                mCustomerSession.setLastBackgroundRealtime(elapsedRealtime);
            }

            saveSession();
        }
    }

    /**
     * Starts or stops the heartbeat as the application enters the foreground or background, then checks the session status
     */
    @Override
    public void onApplicationStateChanged(final ApplicationVisibility previousState, final ApplicationVisibility currentState) {
        // The heartbeat starts only on the transition into the foreground, so repeated foreground
        // callbacks do not restart it. Any non-foreground state stops it.
        if (currentState.isAppInForeground() && !previousState.isAppInForeground()) {
            mHeartbeatManager.startHeatbeat();
        } else if (!currentState.isAppInForeground()) {
            mHeartbeatManager.stopHeartbeat();
        }

        // Uses the state handed to this callback instead of querying the tracker again.
        checkSessionStatusInternal(currentState.isAppInForeground());
    }

    /**
     * If the customer session manager has been initialized it will save the current customer session.
     */
    public void onTerminate() {
        // Before initialize, there is no loaded session or context to persist.
        if (mInitializationLatch.isInitialized()) {
            saveSession();
        }
    }

    /**
     * Ends the current session immediately on user invalidation, without waiting for the timeout.
     */
    private void onUserInvalidated() {
        mInitializationLatch.checkInitialized();
        synchronized (mSessionLock) {
            if (mCustomerSession == null) {
                return;
            }

            final long userInvalidatedElapsedRealtime = SystemClock.elapsedRealtime();
            reportAndRestartSession(userInvalidatedElapsedRealtime);
        }
    }

    private void startSessionIfInForeground(final long elapsedRealtime) {
        synchronized (mSessionLock) {
            if (mApplicationVisibilityTracker.getApplicationVisibility().isAppInForeground()) {
                mCustomerSession = new CustomerSession(mContext, elapsedRealtime);
            }
        }
    }

    /**
     * The caller must ensure the session is non-null, because reportSession rejects null. It is
     * reported before being cleared so that its totals are not lost.
     */
    private void reportAndRestartSession(final long elapsedRealtime) {
        synchronized (mSessionLock) {
            mMetricsReporter.reportSession(mCustomerSession);
            mCustomerSession = null;

            startSessionIfInForeground(elapsedRealtime);
            saveSession();
        }
    }

    /**
     * Also persists a null session, which clears the stored one.
     */
    private void saveSession() {
        synchronized (mSessionLock) {
            mCustomerSessionConfig.saveSessionToSharedPreferences(mCustomerSession);
        }
    }

    /**
     * IdentityChangeListener which handles changes to the user identity
     */
    private static class CustomerSessionIdentityChangeListener extends IdentityChangeListener {
        private CustomerSessionManager mCustomerSessionManager;

        CustomerSessionIdentityChangeListener(@Nonnull final CustomerSessionManager customerSessionManager) {
            this.mCustomerSessionManager = customerSessionManager;
        }

        @Override
        public void onUserInvalidated(@Nonnull final String previouslySignedInUserId) {
            mCustomerSessionManager.onUserInvalidated();
        }
    }
}
