/*
 * Singleton that forwards permission-repair requests to a replaceable strategy. Until initialize
 * supplies a Context, it uses a no-op strategy that reports failure. After that, each call counts
 * a "Call" metric, calls SharedAssetStorage.forceFixPermissions, and then counts "Success" or
 * "Failure", all tagged with the caller's position string.
 */
package com.amazon.avod.acos.internal;

import android.content.Context;

import com.amazon.android.os.SharedAssetStorage;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.SimpleCounterMetric;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

public class AmazonSharingProxy {
    /**
     * volatile so that a strategy set by initialize on one thread is seen by callers on other
     * threads. Calling initialize again replaces the strategy.
     */
    private volatile Logic mLogic;
    /**
     * For example, a successful repair reports "FixFilePermissions:Success".
     */
    private static final String METRIC = "FixFilePermissions:%s";

    // Singleton using the Initialization-on-demand holder idiom
    public static AmazonSharingProxy getInstance() {
        return Holder.INSTANCE;
    }

    private static class Holder {
        private static final AmazonSharingProxy INSTANCE = new AmazonSharingProxy();
    }

    private AmazonSharingProxy() {
        mLogic = new NoOpLogic();
    }

    public void initialize(@Nonnull final Context context) {
        mLogic = new ProxyLogic(Preconditions.checkNotNull(context, "context"));
    }

    public boolean forceFixPermissions(@Nonnull final String position) {
        return mLogic.forceFixPermissions(position);
    }

    private static class ProxyLogic implements Logic {
        private final Context mContext;

        public ProxyLogic(@Nonnull final Context context) {
            mContext = Preconditions.checkNotNull(context, "context");
        }

        @Override
        public boolean forceFixPermissions(@Nonnull final String position) {

            Profiler.reportCounterMetric(new SimpleCounterMetric(String.format(METRIC, "Call"), ImmutableList.of("Counter", position)));

            final boolean success = SharedAssetStorage.forceFixPermissions(mContext);

            Profiler.reportCounterMetric(
                    new SimpleCounterMetric(String.format(METRIC, (success) ? "Success" : "Failure"), ImmutableList.of("Counter", position)));
            return success;
        }
    }

    private static class NoOpLogic implements Logic {
        @Override
        public boolean forceFixPermissions(@Nonnull final String position) {
            // Returning false makes callers treat the repair as not done.
            return false;
        }
    }

    private interface Logic {
        boolean forceFixPermissions(@Nonnull String position);
    }
}
