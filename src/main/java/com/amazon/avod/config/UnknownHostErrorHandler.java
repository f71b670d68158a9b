/*
 * Counts unknown-host failures for the app's service hosts and switches to the fallback host once
 * one host fails often enough within a configured time window. Each report is first matched
 * against the current service-call host and the four global hosts from TerritoryConfig; failures
 * for other hosts are only logged. Matching failures are timestamped and stored in a list that,
 * along with the rotation decision, is guarded by synchronizing on that list. When the count for
 * one host reaches the retry limit, the list is cleared, TerritoryConfig rotates its host, and a
 * startup-config refresh, an identity refresh and optional DNS logging follow.
 */
package com.amazon.avod.config;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import android.os.SystemClock;

import com.amazon.avod.cache.CacheComponent;
import com.amazon.avod.cache.TriggerableExpiryEvent;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.identity.Identity;
import com.amazon.avod.util.DLog;
import com.amazon.bolthttp.AivUnknownHostException;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/** Keeps track of the number of UnknownHostExceptions we receive */
public class UnknownHostErrorHandler {
    private final TerritoryConfig mTerritoryConfig;
    private final HttpClientConfig mHttpClientConfig;
    private final NetworkConnectionManager mNetworkConnectionManager;
    private final Identity mIdentity;
    private final CacheComponent mCacheComponent;
    private final UnknownHostRetryPolicyConfig mUnknownHostRetryPolicyConfig;
    /**
     * Holds every matching failure since the last rotation; entries older than the window stay
     * here but are not counted.
     */
    private final List<UnknownHostError> mUnknownHostErrors;

    /**
     * Gets the global instance of this class.
     */
    public static UnknownHostErrorHandler getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Production path used by the singleton; the package-private constructor below lets other
     * dependencies be injected.
     */
    private UnknownHostErrorHandler() {
        this(TerritoryConfig.getInstance(), HttpClientConfig.getInstance(),
             NetworkConnectionManager.getInstance(), Identity.getInstance(),
             CacheComponent.getInstance(), new UnknownHostRetryPolicyConfig());
    }

    UnknownHostErrorHandler(
            @Nonnull final TerritoryConfig territoryConfig,
            @Nonnull final HttpClientConfig httpClientConfig,
            @Nonnull final NetworkConnectionManager networkConnectionManager,
            @Nonnull final Identity identity,
            @Nonnull final CacheComponent cacheComponent,
            @Nonnull final UnknownHostRetryPolicyConfig unknownHostRetryPolicyConfig) {
        mTerritoryConfig = Preconditions.checkNotNull(territoryConfig, "territoryConfig");
        mHttpClientConfig = Preconditions.checkNotNull(httpClientConfig, "httpClientConfig");
        mNetworkConnectionManager = Preconditions.checkNotNull(networkConnectionManager, "networkConnectionManager");
        mIdentity = Preconditions.checkNotNull(identity, "identity");
        mCacheComponent = Preconditions.checkNotNull(cacheComponent, "cacheComponent");
        mUnknownHostRetryPolicyConfig = Preconditions.checkNotNull(unknownHostRetryPolicyConfig, "unknownHostRetryPolicyConfig");
        mUnknownHostErrors = new ArrayList<>();

    }

    /** Notifies the handler that the given exception has occurred. */
    public void reportUnknownHostException(@Nonnull final AivUnknownHostException exception) {
        Preconditions.checkNotNull(exception, "exception");
        // With host fallback disabled nothing is recorded, so enabling it later starts from an
        // empty history.
        if (!mUnknownHostRetryPolicyConfig.getHostFallbackEnabled()) {
            return;
        }

        // Synchronizing on the list keeps the add, the count and the clear-and-rotate step atomic
        // when several request threads report at once.
        synchronized (mUnknownHostErrors) {
            final String currentHost = mHttpClientConfig.getServiceCallHost();
            final String unknownHost = exception.getUrl().getHost();
            final boolean isSameAsServiceHost = unknownHost.equals(currentHost);
            // These getters already reflect the fallback flag, so after a rotation the old global
            // hosts no longer match and further failures for them fall into the ignore branch
            // unless they equal the service-call host.
            final boolean isSameAsAffinityHost = unknownHost.equals(mTerritoryConfig.getGlobalAffinityUrlWithFallback().getHost());
            final boolean isSameAsCloudfrontHost = unknownHost.equals(mTerritoryConfig.getGlobalCloudfrontAffinityUrlWithFallback().getHost());
            final boolean isSameAsEdgeCacheHost = unknownHost.equals(mTerritoryConfig.getGlobalEdgeCacheCompliantUrlWithFallback().getHost());
            final boolean isSameAsCloudfrontEdgeCacheHost = unknownHost.equals(mTerritoryConfig.getGlobalCloudfrontEdgeCacheCompliantUrlWithFallback().getHost());

            if (isSameAsServiceHost || isSameAsAffinityHost || isSameAsCloudfrontHost || isSameAsEdgeCacheHost || isSameAsCloudfrontEdgeCacheHost) {
                DLog.warnf("An AivUnknownHostException was reported, unknown host is %s", unknownHost);
                // elapsedRealtime is monotonic and counts time in deep sleep, so wall-clock
                // changes can't shift an error into or out of the window.
                mUnknownHostErrors.add(new UnknownHostError(unknownHost, SystemClock.elapsedRealtime()));
                rotateDomainIfNecessary(unknownHost);
            } else {
                DLog.logf("An AivUnknownHostException was reported, but we are already using a new host for network requests"
                                + " and will ignore this exception."
                                + " Unknown host is %s, current host is %s",
                        unknownHost, currentHost);
            }
        }
    }

    private void rotateDomainIfNecessary(final String unknownHost) {
        // Only errors strictly after this cutoff and for the same host count, so failures spread
        // across different hosts never add up toward a rotation.
        final long cutOffTimeInMillis = SystemClock.elapsedRealtime() - mUnknownHostRetryPolicyConfig.getUnknownHostRetryTimePeriodMillis();
        int unknownHostErrorsPastCutOff = 0;
        for (final UnknownHostError error : mUnknownHostErrors) {
            if (error.getTimeOccurred() > cutOffTimeInMillis && error.getHost().equals(unknownHost)) {
                unknownHostErrorsPastCutOff++;
            }
        }

        // With the defaults of 3 errors in 300 s: reports at 0 s, 100 s and 250 s give a cutoff of
        // -50 s and a count of 3, so the host rotates; if the third comes at 350 s instead, the
        // cutoff is 50 s, the first is excluded, the count is 2 and nothing changes.
        if (unknownHostErrorsPastCutOff >= mUnknownHostRetryPolicyConfig.getUnknownHostRetryLimit()) {
            DLog.errorf("We received at least %d UnknownHostExceptions in the %d second time window. Attempting to fallback to another host",
                        mUnknownHostRetryPolicyConfig.getUnknownHostRetryLimit(),
                        TimeUnit.MILLISECONDS.toSeconds(mUnknownHostRetryPolicyConfig.getUnknownHostRetryTimePeriodMillis()));
            // Clearing before rotating makes the new host start with no failure history, so it
            // needs a full set of its own errors before rotating back.
            mUnknownHostErrors.clear();
            mTerritoryConfig.rotateHost();
            // Configuration and identity are refreshed after the flag flips so the refresh
            // requests go to the new host.
            mCacheComponent.getRefreshTriggerer().trigger(TriggerableExpiryEvent.REFRESH_APP_STARTUP_CONFIG);
            mIdentity.refreshIdentityAsync(Identity.RefreshSource.NETWORK);
            if (mUnknownHostRetryPolicyConfig.shouldLogDnsInfo()) {
                mNetworkConnectionManager.logDnsServerInfo();
            }
        } else {
            DLog.warnf(
                    "We received %d UnknownHostExceptions in the %d second time window. Will not switch hosts until we received %d exceptions",
                    unknownHostErrorsPastCutOff,
                    TimeUnit.MILLISECONDS
                            .toSeconds(mUnknownHostRetryPolicyConfig.getUnknownHostRetryTimePeriodMillis()),
                    mUnknownHostRetryPolicyConfig.getUnknownHostRetryLimit());
        }
    }

    /**
     * Server-backed policy with defaults of 3 errors, a 300-second window stored in milliseconds,
     * fallback enabled and DNS logging on.
     */
    private static class UnknownHostRetryPolicyConfig extends ConfigBase {
        private final ConfigurationValue<Integer> mUnknownHostRetryLimit = newIntConfigValue(
                "unknownHostRetryLimit", 3, ConfigType.SERVER
        );

        private final ConfigurationValue<Long> mUnknownHostRetryTimeSpanMillis = newLongConfigValue(
                "unknownHostRetryTimePeriodSeconds",
                TimeUnit.SECONDS.toMillis(300), ConfigType.SERVER
        );

        private final ConfigurationValue<Boolean> mEnableHostFallback = newBooleanConfigValue(
                "shouldEnableHostFallback", true, ConfigType.SERVER
        );

        private final ConfigurationValue<Boolean> mShouldLogDnsInfo = newBooleanConfigValue(
                "shouldLogDnsInfo", true, ConfigType.SERVER
        );

        protected UnknownHostRetryPolicyConfig() {
            super("aiv.UnknownHostRetryPolicy");
        }

        public int getUnknownHostRetryLimit() {
            return mUnknownHostRetryLimit.getValue();
        }

        public long getUnknownHostRetryTimePeriodMillis() {
            return mUnknownHostRetryTimeSpanMillis.getValue();
        }

        public boolean getHostFallbackEnabled() {
            return mEnableHostFallback.getValue();
        }

        public boolean shouldLogDnsInfo() {
            return mShouldLogDnsInfo.getValue();
        }
    }

    /**
     * Immutable record of one failing host and the elapsedRealtime at which it was reported.
     */
    private static class UnknownHostError {
        private final String mHost;
        private final long mTimeOccurred;

        public UnknownHostError(@Nonnull final String host, final long timeOccurred) {
            mHost = Preconditions.checkNotNull(host, "host");
            mTimeOccurred = timeOccurred;
        }

        @Nonnull
        public String getHost() {
            return mHost;
        }

        public long getTimeOccurred() {
            return mTimeOccurred;
        }
    }

    private static class SingletonHolder {
        private static final UnknownHostErrorHandler INSTANCE = new UnknownHostErrorHandler();
    }
}
