/*
 * Asks the system for its running processes on every check, unless the config switch is off. A
 * foreground process whose name matches no whitelisted prefix is a reason to deny.
 */
package com.amazon.avod.media.contentcache.internal.admittance;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;

import com.amazon.avod.media.contentcache.internal.CacheConfig;
import com.amazon.avod.media.contentcache.internal.WritableCacheRecord;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * When the config asks for it, denies caching while an application whose process name starts with
 * none of the whitelisted prefixes is in the foreground, so that the cache does not take bandwidth
 * from it.
 */
public class ForegroundApplicationAdmittancePolicy implements AdmittancePolicy {
    private final Context mContext;
    private final CacheConfig mConfig;

    public ForegroundApplicationAdmittancePolicy(@Nonnull final Context context) {
        mContext = Preconditions.checkNotNull(context, "context");
        mConfig = CacheConfig.INSTANCE;
    }

    @Override
    public AdmittancePolicyResult canAdmit(final WritableCacheRecord record) {
        // With the switch off the system is not queried at all and every record passes.
        if (!mConfig.shouldBlockCachingOnForegroundApplication()) {
            return AdmittancePolicyResult.ALLOWED;
        }
        final ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Either the service or its process list can be null; both cases admit the record rather
        // than deny it.
        final List<RunningAppProcessInfo> processes = activityManager == null ? null : activityManager.getRunningAppProcesses();
        if (processes == null) {
            return AdmittancePolicyResult.ALLOWED;
        }
        final Set<String> whitelist = mConfig.getForegroundApplicationPrefixWhitelist();
        // The first foreground process that fails the whitelist decides the answer and is the one
        // logged. This app's own process denies too unless its name matches a prefix.
        for (final RunningAppProcessInfo process : processes) {
            if (process.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND && !isWhitelisted(process.processName, whitelist)) {
                DLog.logf("Cannot admit; %s is in the foreground", process.processName);
                return AdmittancePolicyResult.DENIED_FOREGROUND_APPLICATION;
            }
        }
        return AdmittancePolicyResult.ALLOWED;
    }

    /**
     * Prefix match only: a prefix "com.a" accepts "com.a.player". A null process name is never
     * whitelisted, and an empty whitelist makes every foreground process deny.
     */
    private static boolean isWhitelisted(final String processName, final Set<String> whitelist) {
        for (final String prefix : whitelist) {
            if (processName != null && processName.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
