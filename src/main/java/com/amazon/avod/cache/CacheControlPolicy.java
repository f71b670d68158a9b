/*
 * Immutable cache control policy with two ways to build it. Jackson builds it from JSON through
 * the Builder: the creator constructor takes type, refreshEvents and ttl, and withVersion sets the
 * version. The public constructor converts the discovery endpoint's own policy object field by
 * field. Either way, missing refresh events become an empty list, so getRefreshEvents never
 * returns null.
 */
package com.amazon.avod.cache;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

/**
 * Client-side data holder representing the control policy on proactively expiring
 * the cache. Mirrors the server-side representation used by the discovery endpoint.
 */
@JsonDeserialize(builder = CacheControlPolicy.Builder.class)
public class CacheControlPolicy {
    private final String mType;
    private final ImmutableList<CacheRefreshEvent> mRefreshEvents;
    private final TTLExpiryEvent mTtl;
    private final int mVersion;
    
    /**
     * Reachable only through Builder.build, which passes the builder's already-checked fields
     * straight through.
     */
    private CacheControlPolicy(
            @Nonnull final Builder builder) {
        this.mType = builder.mType;
        this.mRefreshEvents = builder.mRefreshEvents;
        this.mTtl = builder.mTtl;
        this.mVersion = builder.mVersion;
    }
    
    public CacheControlPolicy(@Nonnull final com.amazon.atv.discovery.CacheControlPolicy discoveryCacheControlPolicy) {
        Preconditions.checkNotNull(discoveryCacheControlPolicy, "discoveryCacheControlPolicy");
        this.mType = discoveryCacheControlPolicy.type;
        // refreshEvents on the discovery object is optional. When it is absent we store an empty
        // list, matching the null handling in the Builder.
        if (discoveryCacheControlPolicy.refreshEvents.isPresent()) {
            final ImmutableList.Builder<CacheRefreshEvent> refreshEventsBuilder = new ImmutableList.Builder<CacheRefreshEvent>();
            for (final com.amazon.atv.discovery.CacheRefreshEvent discoveryCacheRefreshEvent : discoveryCacheControlPolicy.refreshEvents.get()) {
                // Each discovery event is converted into the client CacheRefreshEvent, and list
                // order is kept.
                refreshEventsBuilder.add(new CacheRefreshEvent(discoveryCacheRefreshEvent));
            }
            this.mRefreshEvents = refreshEventsBuilder.build();
        } else {
            this.mRefreshEvents = ImmutableList.of();
        }
        this.mTtl = new TTLExpiryEvent(discoveryCacheControlPolicy.ttl);
        this.mVersion = discoveryCacheControlPolicy.version;
    }
    
    @Nonnull
    public String getType() {
        return mType;
    }
    
    @Nonnull
    public ImmutableList<CacheRefreshEvent> getRefreshEvents() {
        return mRefreshEvents;
    }
    
    @Nonnull
    public TTLExpiryEvent getTtl() {
        return mTtl;
    }
    
    public int getVersion() {
        return mVersion;
    }
    
    /**
     * Builder for creating the {@link CacheControlPolicy}.
     */
    @JsonPOJOBuilder
    public static class Builder {
        private final String mType;
        private final ImmutableList<CacheRefreshEvent> mRefreshEvents;
        private final TTLExpiryEvent mTtl;
        /**
         * Not final because withVersion may set it after construction. If the JSON has no
         * "version", it stays at the int default of 0.
         */
        private int mVersion;
        
        @JsonCreator
        public Builder(
                    @JsonProperty("type") @Nonnull final String type, 
                    @JsonProperty("refreshEvents") final ImmutableList<CacheRefreshEvent> refreshEvents,
                    @JsonProperty("ttl") @Nonnull final TTLExpiryEvent ttl) {
            this.mType = Preconditions.checkNotNull(type, "type");
            // A null or missing "refreshEvents" property becomes an empty immutable list. For
            // example, JSON with only type and ttl yields an empty list.
            this.mRefreshEvents = refreshEvents == null ? ImmutableList.<CacheRefreshEvent>of() : refreshEvents;
            this.mTtl = Preconditions.checkNotNull(ttl, "ttl");
        }
    
        /**
         * Jackson calls this setter for the "version" property. It returns the same builder so
         * calls can be chained.
         */
        @JsonProperty("version")
        public Builder withVersion(final int version) {
            this.mVersion = version;
            return this;
        }
        
        public CacheControlPolicy build() {
            return new CacheControlPolicy(this);
        }
    }
}
