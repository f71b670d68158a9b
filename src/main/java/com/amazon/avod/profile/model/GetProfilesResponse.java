/*
 * Immutable model of a profiles service response, built by Jackson through the annotated
 * constructor and Serializable so an instance can be written out whole. The constructor copies
 * both lists into immutable lists, so later changes to the caller's lists do not show through. It
 * also replaces a missing refresh-event list with an empty one, so no getter returns null. The two
 * hint flags are plain booleans, and by default Jackson passes false for a missing flag.
 */
package com.amazon.avod.profile.model;

import com.amazon.avod.cache.CacheRefreshEvent;
import com.amazon.avod.cache.TTLExpiryEvent;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.Serializable;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The profiles of an account, as the profiles service returns them, with the service's cache
 * policy for them (time to live and refresh events).
 */
public class GetProfilesResponse implements Serializable {
    /**
     * Instances serialized with this value stay readable only while the fields are compatible; a
     * changed field layout needs a new value.
     */
    private static final long serialVersionUID = 1L;

    private final ImmutableList<ProfileModel> mProfiles;
    private final boolean mCanCreateProfileHint;
    private final boolean mShowFreeTimeIngress;
    private final TTLExpiryEvent mTTLExpiryEvent;
    private final ImmutableList<CacheRefreshEvent> mCacheRefreshEvents;

    /**
     * Missing lists are read as empty; the profiles and the time to live are required.
     */
    @JsonCreator
    public GetProfilesResponse(
            @JsonProperty("profiles") @Nonnull final List<ProfileModel> profiles,
            @JsonProperty("canCreateProfileHint") final boolean canCreateProfileHint,
            @JsonProperty("showFreeTimeIngress") final boolean showFreeTimeIngress,
            @JsonProperty("ttlExpiryEvent") @Nonnull final TTLExpiryEvent ttlExpiryEvent,
            @JsonProperty("cacheRefreshEvents") @Nullable final List<CacheRefreshEvent> cacheRefreshEvents) {
        // ImmutableList.copyOf also throws NullPointerException if any profile in the list is
        // null, so a null list and a null entry both fail here.
        mProfiles = ImmutableList.copyOf(Preconditions.checkNotNull(profiles, "profiles"));
        mCanCreateProfileHint = canCreateProfileHint;
        mShowFreeTimeIngress = showFreeTimeIngress;
        mTTLExpiryEvent = Preconditions.checkNotNull(ttlExpiryEvent, "ttlExpiryEvent");
        // A missing cacheRefreshEvents property arrives as null and becomes an empty list. A null
        // element inside a present list still throws in copyOf.
        mCacheRefreshEvents = cacheRefreshEvents == null
                ? ImmutableList.<CacheRefreshEvent>of() : ImmutableList.copyOf(cacheRefreshEvents);
    }

    @Nonnull
    public ImmutableList<ProfileModel> getProfiles() {
        return mProfiles;
    }

    public boolean getCanCreateProfileHint() {
        return mCanCreateProfileHint;
    }

    public boolean getShowFreeTimeIngress() {
        return mShowFreeTimeIngress;
    }

    @Nonnull
    public TTLExpiryEvent getTTLExpiryEvent() {
        return mTTLExpiryEvent;
    }

    @Nonnull
    public ImmutableList<CacheRefreshEvent> getCacheRefreshEvents() {
        return mCacheRefreshEvents;
    }
}
