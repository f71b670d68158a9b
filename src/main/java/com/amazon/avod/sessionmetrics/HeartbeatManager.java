package com.amazon.avod.sessionmetrics;

import com.amazon.avod.util.DLog;
import com.amazon.avod.util.Preconditions2;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Manages sending of heartbeats to determine if somebody is still consuming an app.
 * At a specified interval, this will check for an updated session status by checking
 * elapsed real time against the last checked time. If more than the session timeout
 * has passed this will terminate the current session.
 */
public class HeartbeatManager {
    /**
     * Each tick refreshes the foreground time while the app is visible, so consecutive foreground
     * checks stay less than a minute apart.
     */
    private static final long HEARTBEAT_INTERVAL_MILLIS = TimeUnit.SECONDS.toMillis(58);

    private Timer mHeartbeatTimer;
    private boolean mIsHeartbeatRunning = false;

    /**
     * Singleton holder, should only ever be referenced in {@link #getInstance()}
     */
    private static final class SingletonHolder {
        private static final HeartbeatManager INSTANCE = new HeartbeatManager();
    }

    private HeartbeatManager() { }

    /**
     * @return the singleton instance
     */
    public static HeartbeatManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Starts sending heartbeats to the CustomerSessionManager
     */
    public void startHeatbeat() {
        Preconditions2.checkStateWeakly(!mIsHeartbeatRunning, "Should not start heartbeat if it's already running");

        // If current timer is running for some reason, cancel it
        if (mHeartbeatTimer != null) {
            mHeartbeatTimer.cancel();
        }
        // A cancelled Timer cannot schedule new tasks, so a fresh one is created on every start.
        mHeartbeatTimer = new Timer("SessionMetricsHeartbeatTimer");

        // A zero delay runs the first session check as soon as the app comes to the foreground.
        mHeartbeatTimer.scheduleAtFixedRate(new HeartbeatTimerTask(), 0, HEARTBEAT_INTERVAL_MILLIS);
        mIsHeartbeatRunning = true;
    }

    /**
     * Stops sending heartbeats to the CustomerSessionManager
     */
    public void stopHeartbeat() {
        // The cancelled timer stays referenced until the next start replaces it.
        if (mHeartbeatTimer != null) {
            mHeartbeatTimer.cancel();
        }

        mIsHeartbeatRunning = false;
    }

    /**
     * Responsible for canceling the current timer during app process teardown or a crash.
     */
    public void onTerminate() {
        try {
            stopHeartbeat();
        } catch (final Exception e) {
            // If for some reason cancel throws an exception we don't care, we don't have the ability to handle it at
            // this point, and we don't want to crash during onTerminate or in a crash handler.
            DLog.exceptionf(e, "Unable to cancel timer during app shutdown or crash");
        }
    }

    /**
     * Timer task that checks the customer session status on each heartbeat.
     */
    private static class HeartbeatTimerTask extends TimerTask {
        /**
         * Runs on the timer's own thread, so the session check relies on CustomerSessionManager's
         * lock and not on the calling thread.
         */
        private final CustomerSessionManager mCustomerSessionManager = CustomerSessionManager.getInstance();

        @Override
        public void run() {
            mCustomerSessionManager.checkSessionStatus();
        }
    }
}
