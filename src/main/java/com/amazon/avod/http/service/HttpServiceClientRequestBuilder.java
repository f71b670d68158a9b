package com.amazon.avod.http.service;

import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 *  Builder for {@link HttpServiceClientRequest}.
 *  
 *  <code>
 *  HttpServiceClientRequest request = HttpServiceClientRequestBuilder.newBuilder()
 *                                          .withRequestParameters(params)
 *                                          .withAdditionalQueryArgs(moreArgs)
 *                                          .build();
 *  </code>
 */
@Deprecated
public class HttpServiceClientRequestBuilder {
    
    /**
     * Mutable only while building. build() copies it, so later withHeader calls never change a
     * request that was already built.
     */
    private Map<String, Optional<String>> mHeaders = Maps.newHashMap();
    /**
     * Stays null if withRequestParameters is never called, and build() passes it through as null.
     */
    private ImmutableMap<String, String> mRequestParameters;
    private String mAdditionalQueryArgs;
    private String mStringEntity;
    /**
     * Absent unless withCustomerIdOverride is given a non-null value.
     */
    private Optional<String> mCustomerIdOverride = Optional.absent();
    private String mTerminatorId;
    
    /**
     *  Create a new {@link HttpServiceClientRequestBuilder}.
     */
    private HttpServiceClientRequestBuilder() { }
    
    /**
     *  @return new {@link HttpServiceClientRequestBuilder}.
     */
    public static HttpServiceClientRequestBuilder newBuilder() {
        return new HttpServiceClientRequestBuilder();
    }
    
    /**
     *  Set <code>requestParameters</code> for a new {@link HttpServiceClientRequest}.
     *  
     *  @return {@link HttpServiceClientRequestBuilder} for chaining.
     */
    public HttpServiceClientRequestBuilder withRequestParameters(final Map<String, String> requestParameters) {
        // ImmutableMap.copyOf throws NullPointerException on any null key or value. The retry
        // drops only entries with null values, so a null key or a null map makes the retry throw
        // too. The retry edits the caller's map in place, which must therefore be mutable.
        try {
            mRequestParameters = ImmutableMap.copyOf(requestParameters);
        } catch (final NullPointerException npe) {
            DLog.warnf("Received null parameters in http request");
            mRequestParameters = ImmutableMap.copyOf(removeNullValues(requestParameters));
        }
        
        return this;
    }
    
    /**
     *  Set <code>additionalQueryArgs</code> for a new {@link HttpServiceClientRequest}.
     *  
     *  @return {@link HttpServiceClientRequestBuilder} for chaining.
     */
    public HttpServiceClientRequestBuilder withAdditionalQueryArgs(final String additionalQueryArgs) {
        mAdditionalQueryArgs = additionalQueryArgs;
        return this;
    }

    /**
     *  Set the supplied <code>headers</code> for the new {@link HttpServiceClientRequest}.  The <code>headers</code>
     *  specified will be in addition to any that are already set.  All other side-effects of {@link #withHeader(String, String)}
     *  will be observed as well.  If {@link #withHeader(String, String)} is later invoked for a key that is already
     *  defined it will be overwritten.
     *  
     *  @param headers headers to add to those already specified.
     *  
     *  @return {@link HttpServiceClientRequestBuilder} for chaining.
     *  
     *  @deprecated
     *  Prefer {@link #withHeader(String, String)}.
     */
    @Deprecated
    public HttpServiceClientRequestBuilder withHeaders(final Map<String, String> headers) {
        // Entries go through withHeader one at a time. A null key throws partway through, after
        // earlier entries were already added. Null values are stored as absent.
        for (Map.Entry<String, String> header : headers.entrySet()) {
            withHeader(header.getKey(), header.getValue());
        }
        
        return this;
    }
    
    /**
     * Sets the terminator id for the request.
     * 
     * @return {@link HttpServiceClientRequestBuilder} for chaining.
     */
    public HttpServiceClientRequestBuilder withTerminatorId(final String terminatorId) {
        mTerminatorId = terminatorId;
        return this;
    }
    
    /**
     * Adds a header to the underlying request.  If a header is already defined for the provided key, the previous
     * value will be overwritten.
     * 
     * @param key the key specifying what header name we add.  This value must be non-null
     * @param value the value that the header with the provided key should point to.  A null value is acceptable
     *      (check {@link Optional#fromNullable(Object)}) to capture the intent to remove any header with the
     *      provided <code>key</code>.
     * @return {@link HttpServiceClientRequestBuilder} for chaining
     */
    public HttpServiceClientRequestBuilder withHeader(@Nonnull final String key, @Nullable final String value) {
        Preconditions.checkNotNull(key);
        // A null value is stored as absent, which marks the header for removal rather than sending
        // an empty header.
        mHeaders.put(key, Optional.fromNullable(value));
        return this;
    }

    /**
     *  Set <code>stringEntity</code> for a new {@link HttpServiceClientRequest}.
     *  
     *  @return {@link HttpServiceClientRequestBuilder} for chaining.
     */
    public HttpServiceClientRequestBuilder withStringEntity(final String stringEntity) {
        mStringEntity = stringEntity;
        return this;
    }
    
    /**
     * Sets the customerId to use with this call. Passing null here, or not calling this method, leaves
     * the override absent.
     *
     * @param customerIdOverride the customerId to override current user customerId with for this API call
     * @return {@link HttpServiceClientRequestBuilder} for chaining.
     */
    public HttpServiceClientRequestBuilder withCustomerIdOverride(@Nullable final String customerIdOverride) {
        mCustomerIdOverride = Optional.fromNullable(customerIdOverride);
        return this;
    }

    /**
     *  Build a new {@link HttpServiceClientRequest} with the supplied values.
     *  
     *  @return new {@link HttpServiceClientRequest}.
     */
    public HttpServiceClientRequest build() {
        // Only the headers are copied. The builder can be reused, and each build reflects the
        // state at the time of the call.
        return new HttpServiceClientRequest(
               mRequestParameters,
               mAdditionalQueryArgs,
               ImmutableMap.copyOf(mHeaders),
               mStringEntity,
               mCustomerIdOverride,
               mTerminatorId);
    }

    
    /**
     * Removes the entries with null values from the given map in place and returns it.
     */
    private Map<String,String> removeNullValues(final Map<String,String> requestParameters) {
        // Removing through the iterator avoids the ConcurrentModificationException that removing
        // through the map during iteration would raise.
        final Iterator<Map.Entry<String, String>> iterator = requestParameters.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            if (entry.getValue() == null) {
                iterator.remove();
            }
        }
        return requestParameters;
    }
}
