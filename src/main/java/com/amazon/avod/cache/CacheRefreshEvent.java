package com.amazon.avod.cache;

import com.amazon.avod.servicetypes.transformers.CacheControlPolicyTransformer;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.io.Serializable;

import javax.annotation.Nonnull;

/**
 * Pairs a triggerable expiry event with the update policy to apply when it is triggered.
 */
public class CacheRefreshEvent implements Serializable {
    /**
     * Both constructors leave both fields non-null.
     */
    private final TriggerableExpiryEvent mExpiryEvent;
    private final CacheUpdatePolicy mUpdatePolicy;

    /**
     * Build a CacheRefresh event.
     * @param expiryEvent The triggerable expiry event.
     * @param updatePolicy The policy to apply to this object when the event is triggered
     */
    @JsonCreator
    public CacheRefreshEvent(
            @JsonProperty("expiryEvent") @Nonnull final TriggerableExpiryEvent expiryEvent,
            @JsonProperty("updatePolicy") @Nonnull final CacheUpdatePolicy updatePolicy) {
        // The JSON property names must match the serialized form for deserialization to find these
        // arguments.
        mExpiryEvent = Preconditions.checkNotNull(expiryEvent, "expiryEvent");
        mUpdatePolicy = Preconditions.checkNotNull(updatePolicy, "updatePolicy");
    }
    /**
     * Converts the generated discovery.CacheRefreshEvent; an unknown update policy falls back to StaleIfError.
     * @param discoveryCacheRefreshEvent The generated CacheRefreshEvent from the contract
     */
    public CacheRefreshEvent(@Nonnull final com.amazon.atv.discovery.CacheRefreshEvent discoveryCacheRefreshEvent) {
        Preconditions.checkNotNull(discoveryCacheRefreshEvent, "discoveryCacheRefreshEvent");
        // The event type is mapped through the service-types transformer. This class does not
        // validate the result.
        mExpiryEvent = CacheControlPolicyTransformer.getTriggerableExpiryEventFromEvent(discoveryCacheRefreshEvent.eventType);
        mUpdatePolicy = CacheUpdatePolicy.fromString(discoveryCacheRefreshEvent.updatePolicy.getValue()).or(CacheUpdatePolicy.StaleIfError);
    }

    @Nonnull
    public TriggerableExpiryEvent getExpiryEvent() {
        return mExpiryEvent;
    }

    /**
     * Not annotated, but never null: the JSON constructor checks it and the contract constructor
     * falls back to StaleIfError.
     */
    public CacheUpdatePolicy getUpdatePolicy() {
        return mUpdatePolicy;
    }
}
