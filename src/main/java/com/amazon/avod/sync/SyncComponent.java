package com.amazon.avod.sync;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Collection;

import javax.annotation.Nonnull;

/**
 * Base class for components synced by the sync framework. Each implementation sets its own
 * sync policy, priority and triggers.
 */
public abstract class SyncComponent {

    protected final String mName;
    protected final SyncServiceConfig mSyncServiceConfig;
    protected final SyncPolicy mUserActivityPolicy;
    protected final SyncPriority mSyncPriority;
    protected final ImmutableList<SyncTrigger> mSyncTriggers;

    /**
     * Defines the priority of this background sync component. Components whose priority is below
     * the current minimum priority are skipped.
     */
    public enum SyncPriority {
        /**
         * SyncPolicyChecker compares priorities with compareTo, which uses declaration order, not
         * these numbers, so the two must stay in the same order.
         */
        NORMAL(0),
        HIGH(1),
        HIGHEST(2);

        private final Integer mNumericPriority;

        SyncPriority(final int numericPriority) {
            mNumericPriority = numericPriority;
        }

        public Integer getNumericPriority() {
            return mNumericPriority;
        }

        /** Lowest priority, which lets every component run. **/
        public static final SyncPriority ALL = NORMAL;
    }

    /**
     * Defines which {@link SyncComponent}s are allowed to sync based on the users activity. These
     * policies will be evaluated /after/ the {@link SyncPriority}.
     */
    public enum SyncPolicy {
        /** Always execute a sync. */
        ALWAYS,
        /** Execute a sync if the user is an active user (even if it's a different session). */
        ACTIVE_USERS_ONLY,
        /** Execute a sync only while the session is active. */
        ACTIVE_APPLICATION_INSTANCE_ONLY,
    }

    /**
     * Specifies if screen/backlight of the device should be ON in order to synchronize.
     * These policies will be evaluated /after/ {@link SyncPriority} and {@link SyncPolicy}.
     */
    public enum DeviceScreenPolicy {
        /** Execute a sync regardless of the screen/backlight state */
        ALWAYS,
        /** Execute a sync when the screen/backlight is ON */
        SCREEN_ON,
        /** Execute a sync when the screen/backlight is OFF */
        SCREEN_OFF
    }

    public SyncComponent(@Nonnull final String name,
                         @Nonnull final SyncPolicy userActivityPolicy,
                         @Nonnull final SyncPriority syncPriority,
                         @Nonnull final ImmutableList<SyncTrigger> syncTriggers) {
        // Uses the config singleton; the package-private constructor lets a different config be
        // passed in.
        this(name, SyncServiceConfig.getInstance(), userActivityPolicy, syncPriority, syncTriggers);
    }

    SyncComponent(@Nonnull final String name,
                  @Nonnull final SyncServiceConfig syncServiceConfig,
                  @Nonnull final SyncPolicy userActivityPolicy,
                  @Nonnull final SyncPriority syncPriority,
                  @Nonnull final ImmutableList<SyncTrigger> syncTriggers) {
        mName = Preconditions.checkNotNull(name, "name");
        mSyncServiceConfig = Preconditions.checkNotNull(syncServiceConfig, "syncServiceConfig");
        mUserActivityPolicy = Preconditions.checkNotNull(userActivityPolicy, "userActivityPolicy");
        mSyncPriority = Preconditions.checkNotNull(syncPriority, "syncPriority");
        // Being immutable, the list can be returned directly by getSyncTriggers without callers
        // changing it.
        mSyncTriggers = Preconditions.checkNotNull(syncTriggers, "syncTriggers");
    }

    @Nonnull
    public String getName() {
        return mName;
    }

    @Nonnull
    public SyncPriority getPriority() {
        return mSyncPriority;
    }

    @Nonnull
    public SyncPolicy getUserActivityPolicy() {
        return mUserActivityPolicy;
    }

    @Nonnull
    public DeviceScreenPolicy getDeviceScreenPolicy() {
        // Derived from the shared config on every call, not per component, so this never returns
        // SCREEN_OFF.
        return mSyncServiceConfig.shouldAllowSyncWhenScreenIsOff()
               ? DeviceScreenPolicy.ALWAYS
               : DeviceScreenPolicy.SCREEN_ON;
    }

    @Nonnull
    public Collection<SyncTrigger> getSyncTriggers() {
        return mSyncTriggers;
    }

    /**
     * Performs the sync for the given trigger.
     */
    public abstract void performSync(@Nonnull SyncTrigger syncTrigger);
}
