/*
 * Identifies a profile-list request by its priority and token key, both held by
 * PrioritizedRequest; the request name is a fixed label. recreateWithPriority builds a new request
 * that carries over the token key, so changing the priority never alters this instance.
 */
package com.amazon.avod.profile.network;

import com.amazon.avod.cache.PrioritizedRequest;
import com.amazon.avod.http.RequestPriority;
import com.amazon.avod.http.internal.TokenKey;

import javax.annotation.Nonnull;

/**
 * Cache key of an account's profile list.
 */
public class GetProfilesRequest extends PrioritizedRequest {
    private static final String REQUEST_NAME = "GetProfiles";

    public GetProfilesRequest(@Nonnull final RequestPriority requestPriority, @Nonnull final TokenKey tokenKey) {
        super(requestPriority, tokenKey);
    }

    @Nonnull
    @Override
    public String getRequestName() {
        return REQUEST_NAME;
    }

    @Nonnull
    @Override
    public PrioritizedRequest recreateWithPriority(@Nonnull final RequestPriority requestPriority) {
        return new GetProfilesRequest(requestPriority, getTokenKey());
    }
}
