package com.amazon.avod.identity;

import android.os.Bundle;

import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The work behind a MAP broadcast (an account added or removed on the device), shared by
 * {@link AVODMAPBroadcastProcessingIntentService} and {@link AVODMAPBroadcastProcessingJobService}:
 * once identity is fully initialized, it is refreshed from the device's accounts, which tells the
 * identity listeners of any change.
 */
final class AVODMAPBroadcastProcessingDelegate {
    private AVODMAPBroadcastProcessingDelegate() {
    }

    static void processBroadcast(@Nullable final Bundle extras, @Nonnull final Identity identity) {
        Preconditions.checkNotNull(identity, "identity");
        final String action = extras == null ? null
                : extras.getString(AVODMAPBroadcastReceiver.EXTRA_MAP_BROADCAST_ACTION);
        DLog.logf("Processing MAP broadcast (%s)", action);
        identity.waitOnInitializationUninterruptibly();
        identity.refreshIdentitySync(Identity.RefreshSource.LOCAL);
    }
}
