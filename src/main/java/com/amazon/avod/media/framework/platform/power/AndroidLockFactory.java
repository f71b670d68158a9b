/*
 * Makes Wi-Fi locks in high-performance mode wrapped as PowerManagementLock, creating a new
 * WifiManager lock for every call to newWifiLock.
 */
package com.amazon.avod.media.framework.platform.power;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.inject.Inject;

/**
 * {@link PowerManagementLockFactory} over Android's {@link WifiManager}.
 */
public class AndroidLockFactory implements PowerManagementLockFactory {
    private final Context mContext;

    @Inject
    public AndroidLockFactory(@Nonnull final Context context) {
        mContext = Preconditions.checkNotNull(context, "context");
    }

    @Nonnull
    @Override
    public PowerManagementLock newWifiLock(@Nonnull final String name) {
        // The application context's Wi-Fi service is used whatever context was injected.
        final WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        final WifiManager.WifiLock lock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, name);
        // Not reference counted, so one release frees the lock however many times acquire was
        // called.
        lock.setReferenceCounted(false);
        return new PowerManagementLock() {
            @Override
            public void acquire() {
                lock.acquire();
            }

            @Override
            public void release() {
                // Releasing a lock that is not held does nothing, so release can be called
                // repeatedly or before acquire.
                if (lock.isHeld()) {
                    lock.release();
                }
            }
        };
    }
}
