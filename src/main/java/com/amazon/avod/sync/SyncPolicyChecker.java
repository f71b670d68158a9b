package com.amazon.avod.sync;

import com.amazon.avod.sync.SyncComponent.DeviceScreenPolicy;
import com.amazon.avod.sync.SyncComponent.SyncPolicy;
import com.amazon.avod.sync.SyncComponent.SyncPriority;
import com.amazon.avod.util.ApplicationVisibilityTracker;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;

/**
 * Class that checks sync policies against the current user activity and
 * device screen state.
 *
 * Additionally, consumers may specify a {@link SyncComponent.SyncPriority}
 * below which sync components should be ignored.
 */
class SyncPolicyChecker {

    private final SyncServiceConfig mSyncServiceConfig;
    private final ApplicationVisibilityTracker mApplicationVisibilityTracker;
    /**
     * Starts at ALL so nothing is filtered until setMinPriority is called; the atomic reference
     * lets it be set and read from different threads without locking.
     */
    private final AtomicReference<SyncPriority> mMinPriority =
            new AtomicReference<SyncPriority>(SyncPriority.ALL);

    public SyncPolicyChecker() {
        this(SyncServiceConfig.getInstance(), ApplicationVisibilityTracker.getInstance());
    }

    SyncPolicyChecker(@Nonnull final SyncServiceConfig syncServiceConfig,
                      @Nonnull final ApplicationVisibilityTracker applicationVisibilityTracker) {

        mSyncServiceConfig =  Preconditions.checkNotNull(syncServiceConfig, "syncServiceConfig");
        mApplicationVisibilityTracker = Preconditions.checkNotNull(applicationVisibilityTracker,
                "applicationVisibilityTracker");
    }

    public void setMinPriority(@Nonnull final SyncPriority priority) {
        Preconditions.checkNotNull(priority, "priority");
        // getAndSet returns the previous value, so the log line is written only when the priority
        // actually changes.
        SyncPriority oldMinPriority = mMinPriority.getAndSet(priority);
        if (oldMinPriority != priority) {
            DLog.logf("Sync Framework: changed min component priority from %s to %s.",
                    oldMinPriority, priority);
        }
    }

    /**
     * Based on internal state, check if a {@link SyncComponent} can execute its
     * {@link SyncComponent#performSync(SyncTrigger)} method.
     * @param syncComponent Sync component that would be executed.
     * @param syncTrigger Sync trigger causing the current sync.
     * @return True if the given sync component may execute its sync.
     */
    public boolean canSync(@Nonnull final SyncComponent syncComponent,
                           @Nonnull final SyncTrigger syncTrigger) {
        Preconditions.checkNotNull(syncComponent, "syncComponent");
        Preconditions.checkNotNull(syncTrigger, "syncTrigger");

        // Step One: check component priority
        final SyncPriority minPriority = mMinPriority.get();
        // Enum order decides this: with a minimum of HIGH, a NORMAL component is skipped while
        // HIGH and HIGHEST pass.
        if (syncComponent.getPriority().compareTo(minPriority) < 0) {
            DLog.logf("Sync Framework: Skipping sync component %s; "
                            + "component priority %s < min allowed priority %s",
                    syncComponent.getName(), syncComponent.getPriority(), minPriority);
            return false;
        }

        // Step Two: check across-session user activity policy
        final SyncPolicy userActivityPolicy = syncComponent.getUserActivityPolicy();
        // Checks run in order (priority, user activity, screen), and the first one that fails
        // returns, so later checks are not evaluated.
        if (!canSyncBasedOnUserActivityPolicy(userActivityPolicy)) {
            DLog.logf("Sync Framework: Skipping sync component %s; "
                            + "disabled by user activity policy %s",
                    syncComponent.getName(), userActivityPolicy);
            return false;
        }
        // Step Three: check device screen policy
        final DeviceScreenPolicy deviceScreenPolicy = syncComponent.getDeviceScreenPolicy();
        if (!canSyncBasedOnDeviceScreenPolicy(deviceScreenPolicy)) {
            DLog.logf("Sync Framework: Skipping sync component %s; "
                            + "disabled by device screen policy %s",
                    syncComponent.getName(), deviceScreenPolicy);
            return false;
        }

        DLog.logf("Sync Framework: OK to sync %s", syncComponent.getName());
        return true;
    }

    private boolean canSyncBasedOnUserActivityPolicy(@Nonnull final SyncPolicy userActivityPolicy) {
        switch (userActivityPolicy) {
            case ALWAYS:
                return true;
            case ACTIVE_USERS_ONLY:
                // Active user covers any session, while the next case requires the current session
                // to be active.
                return mSyncServiceConfig.isActiveUser();
            case ACTIVE_APPLICATION_INSTANCE_ONLY:
                return mSyncServiceConfig.isActiveSession();
            // Reached only for a constant with no case here, which fails loudly instead of
            // silently allowing or blocking the sync.
            default:
                // this should only happen if a new enum is accidentally added above
                final String message = "Unsupported policy: " + userActivityPolicy;
                throw new IllegalStateException(message);
        }
    }

    private boolean canSyncBasedOnDeviceScreenPolicy(@Nonnull final DeviceScreenPolicy deviceScreenPolicy) {
        switch (deviceScreenPolicy) {
            case ALWAYS:
                return true;
            case SCREEN_ON:
                return isDeviceScreenOn();
            case SCREEN_OFF:
                return !isDeviceScreenOn();
            default:
                // this should only happen if a new enum is accidentally added above
                final String message = "Unsupported policy: " + deviceScreenPolicy;
                throw new IllegalStateException(message);
        }
    }

    private boolean isDeviceScreenOn() {
        // Screen state is taken from the visibility tracker's device-active flag, and SCREEN_OFF
        // is its inverse.
        return mApplicationVisibilityTracker.getApplicationVisibility().isDeviceActive();
    }
}
