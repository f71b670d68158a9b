/*
 * Maps cache-control policies onto CacheStalenessPolicy builders and translates service enum
 * values into local cache types. Both toStalenessTracker overloads first set a TTL and update
 * policy on the builder, then add one trigger per refresh event. The service-type overload
 * converts seconds to milliseconds, resolves enums through the two static maps, and skips
 * unrecognized events with a warning. Lookups that miss fall back to defaults: NeverStale for
 * update policies and CLEAR_CACHED_DATA for single-event translation.
 */
package com.amazon.avod.servicetypes.transformers;

import com.amazon.atv.discovery.EventType;
import com.amazon.atv.discovery.UpdatePolicyType;
import com.amazon.avod.cache.CacheControlPolicy;
import com.amazon.avod.cache.CacheRefreshEvent;
import com.amazon.avod.cache.CacheStalenessPolicy;
import com.amazon.avod.cache.CacheUpdatePolicy;
import com.amazon.avod.cache.TTLExpiryEvent;
import com.amazon.avod.cache.TriggerableExpiryEvent;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

public class CacheControlPolicyTransformer {

    /**
     * Fallback when resolveUpdatePolicy gets a type missing from UPDATE_POLICY_MAP.
     */
    private static final CacheUpdatePolicy DEFAULT_UPDATE_POLICY = CacheUpdatePolicy.NeverStale;
    /**
     * Returned by getTriggerableExpiryEventFromEvent for an event type missing from
     * REFRESH_EVENT_MAP, so that caller still gets a non-null event.
     */
    private static final TriggerableExpiryEvent DEFAULT_TRIGGERABLE_EXPIRY_EVENT = TriggerableExpiryEvent.CLEAR_CACHED_DATA;

    /**
     * Covers three service update-policy types; any other value resolves to DEFAULT_UPDATE_POLICY.
     */
    private static final ImmutableMap<UpdatePolicyType, CacheUpdatePolicy> UPDATE_POLICY_MAP = ImmutableMap.<UpdatePolicyType, CacheUpdatePolicy>builder()
            .put(UpdatePolicyType.STALE_WHILE_REFRESH, CacheUpdatePolicy.StaleWhileRefresh)
            .put(UpdatePolicyType.STALE_IF_ERROR, CacheUpdatePolicy.StaleIfError)
            .put(UpdatePolicyType.NEVER_STALE, CacheUpdatePolicy.NeverStale)
            .build();

    /**
     * Shared by the per-event lookup and the service-type toStalenessTracker; an event type absent
     * here is defaulted by the former and skipped by the latter.
     */
    public static final ImmutableMap<EventType, TriggerableExpiryEvent> REFRESH_EVENT_MAP = ImmutableMap.<EventType, TriggerableExpiryEvent>builder()
            .put(EventType.WATCHLIST, TriggerableExpiryEvent.WATCHLIST_UPDATE)
            .put(EventType.SUBSCRIPTION, TriggerableExpiryEvent.SIGNUP)
            .put(EventType.OWNERSHIP, TriggerableExpiryEvent.PURCHASE)
            .put(EventType.DOWNLOAD, TriggerableExpiryEvent.DOWNLOAD)
            .put(EventType.PLAYBACK, TriggerableExpiryEvent.PLAYBACK)
            .put(EventType.LISTREMOVE, TriggerableExpiryEvent.LIST_REMOVE)
            .put(EventType.PREFERREDLANGUAGECHANGE, TriggerableExpiryEvent.LANGUAGE_CHANGE)
            .put(EventType.MARKETPLACE, TriggerableExpiryEvent.AV_MARKETPLACE_CHANGED)
            .put(EventType.RECORDTERRITORY, TriggerableExpiryEvent.VIDEO_COUNTRY_OF_RECORD_CHANGED)
            .put(EventType.CURRENTTERRITORY, TriggerableExpiryEvent.CURRENT_COUNTRY_CHANGED)
            .put(EventType.PARENTALCONTROL, TriggerableExpiryEvent.PARENTAL_CONTROLS_CHANGE)
            .build();

    public CacheControlPolicy getAlwaysStalePolicy() {
        // The TTL is 0 ms, so the returned policy carries no freshness window.
        final TTLExpiryEvent alwaysStaleTTL = new TTLExpiryEvent(0L, CacheUpdatePolicy.NeverStale);
        return new CacheControlPolicy.Builder("cacheControlPolicy", null, alwaysStaleTTL).withVersion(1).build();
    }

    public void toStalenessTracker(@Nonnull final CacheControlPolicy cacheControlPolicy,
                                   @Nonnull final CacheStalenessPolicy.Builder stalenessPolicyBuilder) {
        // The local policy already holds milliseconds, so its TTL passes through unconverted, and
        // refresh events are copied with their own update policies and no filtering.
        stalenessPolicyBuilder.withTTL(cacheControlPolicy.getTtl().getTTLMillis(), cacheControlPolicy.getTtl().getUpdatePolicy());
        for (final CacheRefreshEvent refreshEvent : cacheControlPolicy.getRefreshEvents()) {
            stalenessPolicyBuilder.withTrigger(refreshEvent.getExpiryEvent(), refreshEvent.getUpdatePolicy());
        }
    }

    @Nonnull
    public static TriggerableExpiryEvent getTriggerableExpiryEventFromEvent(@Nonnull final EventType eventType) {
        Preconditions.checkNotNull(eventType, "eventType");

        final TriggerableExpiryEvent returningTriggerableExpiryEvent = REFRESH_EVENT_MAP.get(eventType);
        // The check runs before the fallback, so an unmapped event is still reported through
        // checkArgumentWeakly even though a default is returned.
        Preconditions2.checkArgumentWeakly(returningTriggerableExpiryEvent != null, "CacheControlPolicyTransformer: Unknown or null Discovery cache refresh event was found: %s.",
                eventType.getValue());
        return returningTriggerableExpiryEvent == null ? DEFAULT_TRIGGERABLE_EXPIRY_EVENT : returningTriggerableExpiryEvent;
    }

    /**
     * maxAgeSeconds is converted to milliseconds, e.g. 300 s becomes 300000 ms, matching the
     * millisecond TTL used by the other overload.
     */
    public void toStalenessTracker(@Nonnull final com.amazon.atv.discovery.CacheControlPolicy cacheControlPolicy,
                                   @Nonnull final CacheStalenessPolicy.Builder stalenessPolicyBuilder) {
        // Add TTL to the staleness tracker.
        stalenessPolicyBuilder.withTTL(TimeUnit.SECONDS.toMillis(cacheControlPolicy.ttl.maxAgeSeconds), resolveUpdatePolicy(cacheControlPolicy.ttl.updatePolicy));

        // Process the refresh events and update the staleness tracker.
        if (!cacheControlPolicy.refreshEvents.isPresent()) {
            // An absent refreshEvents leaves the builder with only the TTL set.
            return;
        }

        for (final com.amazon.atv.discovery.CacheRefreshEvent event : cacheControlPolicy.refreshEvents.get()) {
            // Unlike getTriggerableExpiryEventFromEvent, a miss here is not replaced with
            // CLEAR_CACHED_DATA; the event is dropped.
            final TriggerableExpiryEvent expiryEvent = REFRESH_EVENT_MAP.get(event.eventType);
            // Ignore any event that we don't recognize
            if (expiryEvent == null) {
                DLog.warnf("Unrecognized refresh event %s; won't include in staleness tracking", event.eventType);
                continue;
            }
            // Each event's update policy is resolved separately, so an unrecognized policy on one
            // event falls back to NeverStale without affecting the others.
            stalenessPolicyBuilder.withTrigger(expiryEvent, resolveUpdatePolicy(event.updatePolicy));
        }
    }

    /**
     * Used for the TTL and for every trigger; an unmapped type is logged and replaced with
     * NeverStale rather than returned as null.
     */
    public CacheUpdatePolicy resolveUpdatePolicy(@Nonnull final UpdatePolicyType updatePolicyType) {
        final CacheUpdatePolicy updatePolicy = UPDATE_POLICY_MAP.get(updatePolicyType);
        if (updatePolicy == null) {
            DLog.warnf("Tried to resolve unrecognized cache update policy %s; defaulting to %s", updatePolicyType, DEFAULT_UPDATE_POLICY);
            return DEFAULT_UPDATE_POLICY;
        }
        return updatePolicy;
    }
}
