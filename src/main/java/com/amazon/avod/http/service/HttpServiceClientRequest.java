package com.amazon.avod.http.service;

import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 *  A POJO of commonly used fields for making a {@link HttpServiceClient} request.
 * 
 *  Use {@link HttpServiceClientRequestBuilder} to create instances of this class:
 *  <code>
 *  HttpServiceClientRequest request = HttpServiceClientRequestBuilder.newBuilder()
 *                                          .withRequestParameters(params)
 *                                          .withAdditionalQueryArgs(moreArgs)
 *                                          .build();
 *  </code>
 */
@Deprecated
public class HttpServiceClientRequest {
    
    /**
     * Stored exactly as passed by the builder; stays null when the matching builder setter was
     * never called.
     */
    private final ImmutableMap<String, String> mRequestParameters;
    private final String mAdditionalQueryArgs;
    /**
     * Keys are header names. Values are never null, because the builder wraps each value in an
     * Optional.
     */
    private final ImmutableMap<String, Optional<String>> mHeaders;
    private final String mStringEntity;
    private final Optional<String> mCustomerIdOverride;
    private final String mTerminatorId;

    /**
     *  @return Request parameters for this HTTP request.
     */
    public ImmutableMap<String, String> getRequestParameters() {
        return mRequestParameters;
    }

    /**
     *  @return Additional query arguments for this HTTP request.
     */
    public String getAdditionalQueryArgs() {
        return mAdditionalQueryArgs;
    }
    
    /**
     *  @return {@link Map} of headers to include in the HTTP request.  A value of {@link Optional#absent()}
     *  marks a header to be removed.
     */
    @Nonnull
    public Map<String, Optional<String>> getHeaders() {
        return mHeaders;
    }
    
    /**
     *  @return String to send as the body for the HTTP request.
     */
    public String getStringEntity() {
        return mStringEntity;
    }
    
    /**
     * @return Customer identifier to override in the HTTP request.
     */
    public Optional<String> getCustomerIdOverride() {
        return mCustomerIdOverride;
    }

    /**
     * @return terminator id of this request
     */
    public String getTerminatorId() {
        return mTerminatorId;
    }

    /**
     * Package-private, so instances come from the builder, which hands over an immutable copy of
     * its headers.
     */
    HttpServiceClientRequest(final ImmutableMap<String, String> requestParameters,
            final String additionalQueryArgs,
            final ImmutableMap<String, Optional<String>> headers,
            final String stringEntity,
            final Optional<String> customerIdOverride,
            final String terminatorId) {
        this.mRequestParameters = requestParameters;
        this.mAdditionalQueryArgs = additionalQueryArgs;
        this.mHeaders = headers;
        this.mStringEntity = stringEntity;
        this.mCustomerIdOverride = customerIdOverride;
        this.mTerminatorId = terminatorId;
    }
    
    @Override
    public int hashCode() {
        // Covers parameters, query args, headers and body only. equals compares all of these plus
        // terminator id, so equal objects always hash alike.
        return Objects.hashCode(mRequestParameters, mAdditionalQueryArgs, mHeaders, mStringEntity);
    }
    
    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof HttpServiceClientRequest)) {
            return false;
        }
        final HttpServiceClientRequest that = (HttpServiceClientRequest)other;
        // True only when all five fields match. The customer override is not compared, so requests
        // that differ only in it are equal.
        return !(!Objects.equal(that.getRequestParameters(), this.getRequestParameters())
                || !Objects.equal(that.getHeaders(), this.getHeaders())
                || !Objects.equal(that.getAdditionalQueryArgs(), this.getAdditionalQueryArgs())
                || !Objects.equal(that.getStringEntity(), this.getStringEntity())
                || !Objects.equal(that.getTerminatorId(), this.getTerminatorId()));
    }

    /**
     * Returns a request id which is based on the hashcode of this object.
     */
    public String getRequestId() {
        // Requests with the same parameters, query args, headers and body get the same id,
        // whatever their terminator id or customer override.
        return String.valueOf(this.hashCode());
    }
}
