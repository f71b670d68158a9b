/*
 * Holds the metadata for one cached response and builds it. ResponseManifest keeps final fields:
 * the cacheKey, account and profile that key the entry, its freshness as an optional
 * CacheUpdatePolicy with a reason, the fetch time, an optional TTL, and one bitmask of
 * TriggerableExpiryEvent flags for each of three policies. Builder either starts a new entry,
 * which begins as NeverStale with reason "NewManifest", or copies an existing one. Callers then
 * mark it stale or fresh and replace its triggers, and build() turns null ids into empty strings
 * and wraps the policy in an Optional. Its fields match the ResponseManifest table columns.
 */
package com.amazon.avod.cache.room;

import com.amazon.avod.cache.CacheOwner;
import com.amazon.avod.cache.CacheUpdatePolicy;
import com.amazon.avod.cache.TriggerableExpiryEvent;
import com.amazon.avod.util.DLog;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Contains metadata for a cached response.
 */
public class ResponseManifest {
    public static final String LEGACY_ID = "LEGACY";

    /**
     * An opaque identifier for the cached response.
     */
    final String cacheKey;
    /** The account for this key; empty when no account was given */
    final String accountId;
    /** The profile for this key; empty when no profile was given */
    final String profileId;

    /**
     * The owner of the cache; defaults to {@link CacheOwner#DEFAULT}.
     */
    final CacheOwner owner;

    /**
     * In what state of freshness is this response currently (absent when fresh)?
     */
    final Optional<CacheUpdatePolicy> currentUpdatePolicy;
    /** Indicates the reason behind the {@link #currentUpdatePolicy} */
    final String currentUpdatePolicyReason;
    /** The time when the response was originally retrieved */
    final long fetchTimeMillis;
    /**
     * Optional concrete TTL that should be used for entries that are never stale.
     */
    final Long ttlMillisForNeverStale;

    /** The bitmask of {@link TriggerableExpiryEvent}s that transitions given {@link CacheUpdatePolicy} to 'NeverStale' state */
    final long eventsTriggeringNeverStale;
    /** The bitmask of {@link TriggerableExpiryEvent}s that transitions given {@link CacheUpdatePolicy} to 'StaleIfError' state */
    final long eventsTriggeringStaleIfError;
    /** The bitmask of {@link TriggerableExpiryEvent}s that transitions given {@link CacheUpdatePolicy} to 'StaleWhileRefresh' state */
    final long eventsTriggeringStaleWhileRefresh;

    public String getCacheKey() {
        return cacheKey;
    }

    // an absent account is stored as an empty string
    public String getAccountId() {
        // Undoes build(): a builder given a null account stores "", and this getter returns null
        // again, so callers never see the empty string.
        return Strings.emptyToNull(accountId);
    }

    // an absent profile is stored as an empty string
    public String getProfileId() {
        return Strings.emptyToNull(profileId);
    }

    public CacheUpdatePolicy getCurrentUpdatePolicy() {
        // An absent policy means fresh, so a null return signals a fresh entry rather than a
        // missing value.
        return currentUpdatePolicy.orNull();
    }

    public String getCurrentUpdatePolicyReason() {
        return currentUpdatePolicyReason;
    }

    public long getFetchTimeMillis() {
        return fetchTimeMillis;
    }


    @Override
    public String toString() {
        // The key parts pass through DLog.maskString before printing; fetch time, TTL, owner and
        // trigger masks are left out of the string.
        return MoreObjects.toStringHelper(this)
                .add("key", String.format("{%s/%s/%s}",
                        DLog.maskString(cacheKey),
                        DLog.maskString(accountId),
                        DLog.maskString(profileId)))

                .add("status", String.format("{%s/%s}",
                        currentUpdatePolicy.orNull(), currentUpdatePolicyReason))
                .toString();
    }

    /** Use {@link Builder} instead. */
    ResponseManifest(final String cacheKey,
                     final String accountId,
                     final String profileId,
                     final CacheOwner owner,
                     final Optional<CacheUpdatePolicy> currentUpdatePolicy,
                     final String currentUpdatePolicyReason,
                     final long fetchTimeMillis,
                     final Long ttlMillisForNeverStale,
                     final long eventsTriggeringNeverStale,
                     final long eventsTriggeringStaleIfError,
                     final long eventsTriggeringStaleWhileRefresh) {
        // The ids and the Optional must be non-null; Builder.build supplies "" for missing ids and
        // Optional.absent() for a fresh entry, while a null owner falls back to
        // CacheOwner.DEFAULT, so a builder that never called setOwner still gets an owner.
        this.cacheKey = Preconditions.checkNotNull(cacheKey, "cacheKey");
        this.accountId = Preconditions.checkNotNull(accountId, "accountId");
        this.profileId = Preconditions.checkNotNull(profileId, "profileId");
        this.owner = MoreObjects.firstNonNull(owner, CacheOwner.DEFAULT);
        this.currentUpdatePolicy = Preconditions.checkNotNull(currentUpdatePolicy, "currentUpdatePolicy");
        this.currentUpdatePolicyReason = currentUpdatePolicyReason;
        this.fetchTimeMillis = fetchTimeMillis;
        this.ttlMillisForNeverStale = ttlMillisForNeverStale;
        this.eventsTriggeringNeverStale = eventsTriggeringNeverStale;
        this.eventsTriggeringStaleIfError = eventsTriggeringStaleIfError;
        this.eventsTriggeringStaleWhileRefresh = eventsTriggeringStaleWhileRefresh;
    }

    public static Builder builder(final String cacheKey,
                                  final String accountId,
                                  final String profileId) {
        return new Builder(cacheKey, accountId, profileId);
    }

    public static Builder builder(final ResponseManifest copyFrom) {
        return new Builder(copyFrom);
    }

    public static class Builder {
        /**
         * Maps each policy to the OR of the persistence flags of the events that move an entry
         * into it; build reads only the NeverStale, StaleIfError and StaleWhileRefresh masks.
         */
        private final Map<CacheUpdatePolicy, Long> mTriggers = Maps.newEnumMap(CacheUpdatePolicy.class);
        private final String mCacheKey;
        private final String mAccountId;
        private final String mProfileId;

        private CacheOwner mOwner;
        private CacheUpdatePolicy mCurrentUpdatePolicy;
        private String mCurrentUpdatePolicyReason;
        private long mFetchTimeMillis;
        private Long mTtlMillisForNeverStale;

        /**
         * Copies every field, including account and profile as stored (possibly ""), and seeds the
         * three trigger masks from the source entry so a later setStale or setFresh keeps its
         * triggers.
         */
        public Builder(final ResponseManifest copyFrom) {
            mCacheKey = copyFrom.cacheKey;
            mAccountId = copyFrom.accountId;
            mProfileId = copyFrom.profileId;
            mOwner = copyFrom.owner;
            mCurrentUpdatePolicy = copyFrom.currentUpdatePolicy.orNull();
            mCurrentUpdatePolicyReason = copyFrom.currentUpdatePolicyReason;
            mFetchTimeMillis = copyFrom.fetchTimeMillis;
            mTtlMillisForNeverStale = copyFrom.ttlMillisForNeverStale;

            mTriggers.put(CacheUpdatePolicy.NeverStale, copyFrom.eventsTriggeringNeverStale);
            mTriggers.put(CacheUpdatePolicy.StaleIfError, copyFrom.eventsTriggeringStaleIfError);
            mTriggers.put(CacheUpdatePolicy.StaleWhileRefresh, copyFrom.eventsTriggeringStaleWhileRefresh);
        }

        Builder(final String cacheKey,
                final String accountId,
                final String profileId) {
            // Only cacheKey is checked here; a null account or profile is allowed and becomes ""
            // in build.
            this.mCacheKey = Preconditions.checkNotNull(cacheKey, "cacheKey");
            this.mAccountId = accountId;
            this.mProfileId = profileId;
            // The map must be zeroed before setStale and any addTrigger, because addTrigger
            // unboxes the current mask.
            initializeTriggerMap();
            // initial state is always 'never stale'
            setStale(CacheUpdatePolicy.NeverStale, "NewManifest");
        }

        private void initializeTriggerMap() {
            // Gives every policy a 0 mask, so no get in addTrigger or build returns null.
            for (final CacheUpdatePolicy tmpPolicy : CacheUpdatePolicy.values()) {
                mTriggers.put(tmpPolicy, 0L);
            }
        }

        public Builder setOwner(final CacheOwner owner) {
            this.mOwner = Preconditions.checkNotNull(owner, "owner");
            return this;
        }

        public Builder setTtlForNeverStale(final Long ttlMillisForNeverStale) {
            this.mTtlMillisForNeverStale = ttlMillisForNeverStale;
            return this;
        }

        public Builder setTriggers(final Map<TriggerableExpiryEvent, CacheUpdatePolicy> triggers) {
            // Replaces rather than merges: all masks go back to 0 first, then each event's flag is
            // ORed into its target policy; if two events mapped to StaleIfError had flags 1 and 4,
            // eventsTriggeringStaleIfError would become 5.
            initializeTriggerMap();
            for (final Map.Entry<TriggerableExpiryEvent, CacheUpdatePolicy> entry : triggers.entrySet()) {
                addTrigger(entry.getKey(), entry.getValue());
            }

            return this;
        }

        private void addTrigger(final TriggerableExpiryEvent trigger, final CacheUpdatePolicy transition) {
            // OR accumulates flags, so adding the same event twice leaves the mask unchanged.
            mTriggers.put(transition, mTriggers.get(transition) | trigger.getDbPersistenceFlag());
        }

        public Builder setStale(final CacheUpdatePolicy policy,
                                final String reason) {
            // Both the policy and the reason are required; the fetch time is left as it is, so a
            // stale entry keeps the time of its last fetch.
            this.mCurrentUpdatePolicy = Preconditions.checkNotNull(policy, "policy");
            this.mCurrentUpdatePolicyReason = Preconditions.checkNotNull(reason, "reason");
            return this;
        }

        public Builder setFresh(final long fetchTime) {
            // Clearing the policy makes build store Optional.absent(), which marks the entry as
            // fresh, and the reason goes with it.
            this.mCurrentUpdatePolicy = null;
            this.mCurrentUpdatePolicyReason = null;
            this.mFetchTimeMillis = fetchTime;
            return this;
        }

        public ResponseManifest build() {
            // Null account and profile become "" because those table columns are NOT NULL and part
            // of the primary key; the three trigger gets unbox to long and are filled by either
            // constructor.
            return new ResponseManifest(Preconditions.checkNotNull(mCacheKey),
                    MoreObjects.firstNonNull(mAccountId, ""),
                    MoreObjects.firstNonNull(mProfileId, ""),
                    mOwner,
                    Optional.fromNullable(mCurrentUpdatePolicy),
                    mCurrentUpdatePolicyReason,
                    mFetchTimeMillis,
                    mTtlMillisForNeverStale,
                    mTriggers.get(CacheUpdatePolicy.NeverStale),
                    mTriggers.get(CacheUpdatePolicy.StaleIfError),
                    mTriggers.get(CacheUpdatePolicy.StaleWhileRefresh));
        }
    }
}
