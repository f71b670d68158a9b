package com.amazon.avod.profile.network;

import com.amazon.avod.cache.CacheRefreshEvent;
import com.amazon.avod.cache.CacheUpdatePolicy;
import com.amazon.avod.core.remotetransform.RemoteTransformResponseParser;
import com.amazon.avod.profile.model.GetProfilesResponse;
import com.amazon.avod.profile.model.ProfileModel;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.bolthttp.Request;
import com.fasterxml.jackson.core.JsonParser;
import com.google.common.collect.Collections2;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Collection;

import javax.annotation.Nonnull;

/**
 * Used by both the network and disk retrievers, so fresh and persisted responses pass the same
 * validation.
 */
public class GetProfilesResponseParser extends RemoteTransformResponseParser<GetProfilesResponse> {

    /** Filename for persisted "GetProfiles" content. */
    private static final String FILE_NAME = "profiles-data.json";

    /**
     * Initializes the response parser
     */
    public GetProfilesResponseParser() {
        super(GetProfilesResponse.class);
    }

    @Override
    public GetProfilesResponse parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
        // Validation runs after full deserialization; an invalid response throws and never reaches
        // the caller.
        final GetProfilesResponse parsedValue = super.parse(parser);
        validate(parsedValue);
        return parsedValue;
    }

    /**
     * Runs a validation check on the GetProfilesResponse object. Throws a JsonContractException if validation fails.
     *
     * @param getProfilesResponse the object to validate
     * @throws JsonContractException if the supplied object violates the expected JSON contract
     */
    private static void validate(@Nonnull final GetProfilesResponse getProfilesResponse) throws JsonContractException {

       // Check for duplicate profile entries
       try {
           // uniqueIndex throws IllegalArgumentException on a repeated profile id. The returned
           // map is discarded; only the check matters.
           Maps.uniqueIndex(getProfilesResponse.getProfiles(), ProfileModel::getProfileId);
       } catch (final IllegalArgumentException e) {
          throw new JsonContractException("profiles list contains duplicates", e);
       }

       // Verify that there is only one default profile
       final Collection<ProfileModel> profiles = getProfilesResponse.getProfiles();
       final Collection<ProfileModel> defaultProfiles = Collections2.filter(profiles, ProfileModel::isDefaultProfile);
       // Zero defaults and two or more both fail, so an empty profile list is rejected here as
       // well.
       if (defaultProfiles.size() != 1) {
          throw new JsonContractException(String.format("Expected exactly 1 default profile; got %d", defaultProfiles.size()));
       }

       // Verify that the cache policies are not set to "NeverStale"
       if (getProfilesResponse.getTTLExpiryEvent().getUpdatePolicy() == CacheUpdatePolicy.NeverStale) {
           throw new JsonContractException("Cache update policy for TTL expiry event should NOT be never stale");
       }
       for (final CacheRefreshEvent expiryEvent : getProfilesResponse.getCacheRefreshEvents()) {
           if (expiryEvent.getUpdatePolicy() == CacheUpdatePolicy.NeverStale) {
               throw new JsonContractException(String.format("Expiry event %s has NeverStale cache update policy",
			         expiryEvent.getExpiryEvent().getValue()));
           }
       }
    }

    @Nonnull
    @Override
    protected String getSaveFilename(@Nonnull final Request<GetProfilesResponse> request) {
        // One fixed file for every request, so persisted content from any request overwrites the
        // same file.
        return FILE_NAME;
    }
}
