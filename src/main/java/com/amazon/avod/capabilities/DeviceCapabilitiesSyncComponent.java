/*
 * Sync component that registers device capabilities with DCAPS on periodic, all, global-sync and
 * first-run triggers, with high priority and only for the active application instance. performSync
 * blocks until DeviceCapabilities has been initialized, then forces an upload only for global sync
 * and first-run triggers.
 */
package com.amazon.avod.capabilities;

import com.amazon.avod.sync.SyncComponent;
import com.amazon.avod.sync.SyncTrigger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Sync component responsible for initiating registration of device capabilities with DCAPS.
 */
public class DeviceCapabilitiesSyncComponent extends SyncComponent {

    private static final ImmutableList<SyncTrigger> TRIGGERS = ImmutableList.of(SyncTrigger.PERIODIC_SYNC,
                                                                                SyncTrigger.ALL,
                                                                                SyncTrigger.GLOBAL_SYNC,
                                                                                SyncTrigger.START_FTUE);

    private final DeviceCapabilities mDeviceCapabilities;

    public DeviceCapabilitiesSyncComponent() {
        this(DeviceCapabilities.getInstance()); 
    }
    
    @VisibleForTesting
    DeviceCapabilitiesSyncComponent(final @Nonnull DeviceCapabilities deviceCapabilities) {
        super("DeviceCapabilitiesSyncComponent", SyncPolicy.ACTIVE_APPLICATION_INSTANCE_ONLY, SyncPriority.HIGH, TRIGGERS);
        mDeviceCapabilities = checkNotNull(deviceCapabilities, "deviceCapabilities");
    }


    @Override
    public void performSync(final SyncTrigger trigger) {
        // Waiting here first means the checkInitialized call inside registration finds the latch
        // completed, not still pending.
        mDeviceCapabilities.waitOnInitializationUninterruptibly();
        // PERIODIC_SYNC and ALL leave forceUpload false, so those triggers are still subject to
        // the error back-off and TTL checks.
        final boolean forceUpload = trigger.equals(SyncTrigger.GLOBAL_SYNC) || trigger.equals(SyncTrigger.START_FTUE);
        mDeviceCapabilities.registerDeviceCapabilitiesIfNeeded(forceUpload);
    }
}
