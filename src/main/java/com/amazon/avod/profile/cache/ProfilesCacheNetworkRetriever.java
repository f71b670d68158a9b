/*
 * Fetches the profile list synchronously for the cache. It builds a remote-transform request for
 * the profile listing path at critical priority, carrying the request's token key. The request
 * runs through the shared service client, and the method either returns the parsed value or
 * rethrows the transport error.
 */
package com.amazon.avod.profile.cache;

import com.amazon.avod.cache.NetworkRetriever;
import com.amazon.avod.core.remotetransform.RemoteTransformRequestFactory;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.http.RequestPriority;
import com.amazon.avod.http.ServiceClient;
import com.amazon.avod.profile.model.GetProfilesResponse;
import com.amazon.avod.profile.network.GetProfilesRequest;
import com.amazon.avod.profile.network.GetProfilesResponseParser;
import com.amazon.avod.util.CallbackParser;
import com.amazon.bolthttp.BoltException;
import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.Response;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import javax.annotation.Nonnull;

/** Responsible for retrieving GetProfilesResponse objects from the network. */
public class ProfilesCacheNetworkRetriever extends NetworkRetriever<GetProfilesRequest, GetProfilesResponse> {

    /**
     * Path to the GetProfiles API
     */
    private static final String GET_PROFILES_PATH = "/profile/listPrimeVideoProfiles/v1.js";

    @Override
    public GetProfilesResponse get(@Nonnull final GetProfilesRequest request,
                                      @Nonnull final Optional<CallbackParser.Callback<GetProfilesResponse>> callback)
            throws BoltException, RequestBuildException {

        // The empty map adds no extra parameters, and path and priority are fixed, so the token
        // key is the only thing that varies between requests.
        final Request<GetProfilesResponse> serviceRequest = new RemoteTransformRequestFactory<GetProfilesResponse>(GET_PROFILES_PATH)
                .createRequest(ImmutableMap.<String, Object>of(),
                        RequestPriority.CRITICAL,
                        request.getTokenKey(),
                        CallbackParser.forParser(new GetProfilesResponseParser(), callback));

        // executeSync blocks the calling thread until the call completes, so this method waits for
        // the network on whatever thread the cache uses.
        final Response<GetProfilesResponse> response = ServiceClient.getInstance().executeSync(serviceRequest);

        // Errors come back inside the Response rather than being thrown, so they are rethrown here
        // as the checked BoltException this method declares.
        final BoltException exception = response.getException();
        if (null != exception) {
            throw exception;
        }

        return response.getValue();
    }
}
