package com.amazon.avod.userdownload.internal;

import com.amazon.avod.threading.UIThreadUtils;
import com.amazon.avod.userdownload.PauseToken;
import com.amazon.avod.userdownload.reporting.PauseCause;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.Throwables2;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nonnull;

/**
 * {@link PauseTokenVendor} requests, vends, and exposes {@link PauseToken}s.
 *
 * Individual consumers request tokens to express their intended state without knowledge of others.
 */
public class PauseTokenVendor {

    /**
     * The object that controls access to all internal state.
     */
    private final Object mLock = new Object();

    /**
     * The {@link PauseCause} of each currently vended token, keyed by its raw token.
     */
    private final Map<Object, PauseCause> mVendedTokenCauses = Maps.newHashMap();

    /**
     * Association between each vended {@link PauseToken} and the guard that detects it not being released.
     */
    private final Map<PauseToken, PauseTokenGuard> mVendedTokenGuard = new WeakHashMap<>();

    /**
     * Create and vend a new {@link PauseToken} with the associated {@link PauseCause}.
     */
    public PauseToken requestToken(@Nonnull final PauseCause cause) {
        Preconditions.checkNotNull(cause, "cause");

        synchronized (mLock) {
            PauseToken token = new PauseToken(new Object(), cause);
            // Weak keys let this map drop a token once the caller stops referencing it, so its
            // guard becomes unreachable and gets finalized. The guard keeps only a string of the
            // token, never the token itself, or the key could never be collected.
            mVendedTokenGuard.put(token, new PauseTokenGuard(token));
            // The causes map holds the raw token rather than the PauseToken, so it does not keep
            // the PauseToken reachable.
            mVendedTokenCauses.put(token.getRawToken(), token.getCause());
            DLog.devf("Created new pause token: %s", token);
            return token;
        }
    }

    /**
     * Release a {@link PauseToken} that has previously been vended by this instance.
     */
    public void releaseToken(@Nonnull final PauseToken token) {
        Preconditions.checkNotNull(token, "token");

        synchronized (mLock) {
            // A second release, or a token this vendor never vended, finds no guard and is only
            // logged. Its cause is removed either way.
            PauseTokenGuard guard = mVendedTokenGuard.remove(token);
            mVendedTokenCauses.remove(token.getRawToken());
            if (guard != null) {
                guard.release();
                DLog.devf("Releasing existing pause token: %s", token);
            } else {
                DLog.devf("Could not release existing pause token (leak): %s", token);
            }
        }
    }

    /**
     * Whether any {@link PauseToken}s are currently vended by this instance.
     */
    public boolean hasAnyVendedTokens() {
        synchronized (mLock) {
            return !mVendedTokenCauses.isEmpty();
        }
    }

    /**
     * External access to the still-vended PauseToken's {@link PauseCause}s.
     *
     * @return immutable copy of the internal Set, should be detached from this instance for thread safety.
     */
    public ImmutableSet<PauseCause> getVendedTokenCauses() {
        synchronized (mLock) {
            return ImmutableSet.copyOf(mVendedTokenCauses.values());
        }
    }

    /**
     * {@link PauseTokenGuard} helps detect unreleased {@link PauseToken}s by throwing an exception
     * on finalization when it doesn't have an associated {@link #release()}.
     */
    private static class PauseTokenGuard {

        private final Throwable mAllocationSite;

        /**
         * Written by the releasing thread and read on the finalizer thread, hence volatile.
         */
        private volatile boolean mWasReleased = false;

        public PauseTokenGuard(final PauseToken token) {
            // Created here so its stack trace records where the token was requested.
            mAllocationSite = new RuntimeException(
                    String.format("PauseToken allocated here: %s", token));
        }

        /**
         * Suppress the warning for this {@link PauseToken}.
         */
        public void release() {
            mWasReleased = true;
        }

        @Override
        protected void finalize() throws Throwable {
            // The runtime ignores exceptions thrown from finalize, so a RuntimeException from the
            // weak-mode check is reported instead. super.finalize runs in every case.
            try {
                if (!mWasReleased) {
                    Throwables2.propagateIfWeakMode(mAllocationSite);
                }
            } catch (final RuntimeException e) {
                UIThreadUtils.reportException(e);
            } finally {
                super.finalize();
            }
        }
    }
}
