/*
 * Sends a device's capabilities to DCAPS as a synchronous JSON POST and returns the parsed reply.
 * createRequest builds the request from the configured endpoint. It attaches DCAPSResponseHandler
 * to turn the HTTP reply into a DCAPSResponse or an exception, an OAuth interceptor keyed by the
 * optional user, and a metric listener with a fixed API name. registerDeviceCapabilities runs the
 * request on the shared ServiceClient and rethrows any exception the response carries.
 */
package com.amazon.avod.capabilities.dcaps;

import android.net.Uri;

import com.amazon.avod.ServiceClientSharedComponents;
import com.amazon.avod.http.HttpRequestBuilder;
import com.amazon.avod.http.JsonRequestBody;
import com.amazon.avod.http.MetricEventListener;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.http.ServiceClient;
import com.amazon.avod.http.internal.TokenKey;
import com.amazon.avod.identity.User;
import com.amazon.avod.json.JacksonJsonFactoryCache;
import com.amazon.avod.service.AmazonOAuthHttpInterceptor;
import com.amazon.bolthttp.BoltException;
import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.Response;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.net.URISyntaxException;

import javax.annotation.Nonnull;

/**
 * Service client for interacting with DCAPS (Device Capabilities Service)
 */
public class DCAPSServiceClient {
    private final DCAPSConfig mDCAPSConfig;
    private final ServiceClientSharedComponents mServiceClientSharedComponents;
    private final ServiceClient mServiceClient;

    /**
     * Wires the shared singleton ServiceClient, DCAPSConfig and shared components.
     */
    public DCAPSServiceClient() {
        this(ServiceClient.getInstance(),
                DCAPSConfig.getInstance(),
                ServiceClientSharedComponents.getInstance());
    }

    /**
     * Package-private constructor that takes the collaborators directly. Each one is null-checked,
     * so a missing one fails at construction.
     */
    DCAPSServiceClient(@Nonnull final ServiceClient underlyingServiceClient,
                       @Nonnull final DCAPSConfig dcapsConfig,
                       final ServiceClientSharedComponents serviceClientSharedComponents) {
        this.mServiceClient = Preconditions.checkNotNull(underlyingServiceClient, "serviceClient");
        this.mDCAPSConfig = Preconditions.checkNotNull(dcapsConfig, "dcapsConfig");
        this.mServiceClientSharedComponents = Preconditions.checkNotNull(serviceClientSharedComponents, "sharedComponents");
    }

    /**
     * Perform a request to the DCAPS service to register device capabilities.
     * @param deviceCapabilities The capabilities to be registered on the DCAPS service.
     * @param customerUser The customer user for which to register the capabilities.
     *
     * @return A parsed DCAPS response.
     */
    @Nonnull
    public DCAPSResponse registerDeviceCapabilities(@Nonnull final AVAndroidDeviceCapabilities deviceCapabilities,
            @Nonnull final Optional<User> customerUser) throws RequestBuildException, BoltException {
        Preconditions.checkNotNull(deviceCapabilities, "avAndroidDeviceCapabilities");
        Preconditions.checkNotNull(customerUser, "user");

        final Request<DCAPSResponse> request = createRequest(deviceCapabilities, customerUser);
        // Blocks the calling thread until the call finishes.
        final Response<DCAPSResponse> dcapsResponse = mServiceClient.executeSync(request);

        // A failed call comes back inside the Response rather than being thrown. It is rethrown
        // here so callers never get a null value for a failure.
        if (dcapsResponse.hasException()) {
            throw dcapsResponse.getException();
        }

        return dcapsResponse.getValue();
    }

    private Request<DCAPSResponse> createRequest(@Nonnull final AVAndroidDeviceCapabilities deviceCapabilities,
            @Nonnull final Optional<User> customerUser) throws RequestBuildException {
        final JsonRequestBody<AVAndroidDeviceCapabilities> body = new JsonRequestBody<>(new AVAndroidDeviceCapabilities.JsonRequestGenerator(),
                JacksonJsonFactoryCache.JSON_FACTORY, deviceCapabilities);

        final Uri baseUrl;
        try {
            // The endpoint is converted through java.net.URI to an Android Uri. A
            // URISyntaxException becomes a RequestBuildException, so callers see one failure type
            // for a bad configuration.
            baseUrl = Uri.parse(mDCAPSConfig.getDCAPSEndpoint().toURI().toString());
        } catch (final URISyntaxException e) {
            throw new RequestBuildException(e);
        }

        // With no user, the interceptor gets an absent token key. With a user, the key is derived
        // from that account.
        Optional<TokenKey> tokenKey = Optional.absent();
        if (customerUser.isPresent()) {
            tokenKey = Optional.of(TokenKey.forAccount(customerUser.get()));
        }

        // A new DCAPSResponseHandler is made for each request, and that handler decides whether
        // the reply becomes a value or an exception.
        return HttpRequestBuilder.<DCAPSResponse>newBuilder()
                .setUri(baseUrl)
                .setHttpMethod(Request.HttpMethod.POST)
                .setBody(body)
                .setResponseHandler(Optional.of(new DCAPSResponseHandler()))
                .setHttpInterceptor(new AmazonOAuthHttpInterceptor(mServiceClientSharedComponents.getTokenCache(), tokenKey))
                .addEventListener(new MetricEventListener(new DCAPSMetricNameProvider()))
                .build();
    }

    private static class DCAPSMetricNameProvider implements MetricEventListener.ServiceNameProvider {
        @Nonnull
        @Override
        public String getApiShortName(@Nonnull final Request<?> request) {
            // Every request reports under the same metric name, "DCAPS-capabilities/register/v2",
            // whatever the request holds.
            return "DCAPS-" + "capabilities/register/v2";
        }
    }
}
