/*
 * Fetches a title's playback resources over HTTP and returns the parsed PlaybackResourcesWrapper.
 * The short get adds empty additional parameters and forwards to the full get. The full get
 * rejects null arguments, has buildRequest assemble the request, and runs it synchronously through
 * the ServiceClient. It then tells the optional listener the outcome and either rethrows the
 * response's exception or returns its value. buildRequest puts the required fields in the query
 * string and merges in any extra fields. It sends a POST only when body fields exist and a GET
 * otherwise. The nested parser decodes the response and names its saved copy after the title id.
 */
package com.amazon.avod.prs;

import com.amazon.atvplaybackdevice.types.ConsumptionType;
import com.amazon.atvplaybackdevice.types.Resource;
import com.amazon.atvplaybackdevice.types.ResourceUsage;
import com.amazon.atvplaybackdevice.types.VideoMaterialType;
import com.amazon.avod.http.ATVRequestBuilder;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.http.ServiceClient;
import com.amazon.avod.json.ServiceResponseParser;
import com.amazon.avod.playbackresource.PlaybackResourceParser;
import com.amazon.avod.playbackresource.PlaybackResourcesWrapper;
import com.amazon.avod.service.BoltHttpCaller;
import com.amazon.avod.util.URLUtils;
import com.amazon.bolthttp.BoltException;
import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.Response;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Implementation of the Get Playback Resource service. This is used to get a playback resources object describing how
 * to download and decrypt the specified materialType of a title.
 */
public class GetPlaybackResourcesFromNetwork implements GetPlaybackResources {

    private static final String PATH = "/cdp/catalog/GetPlaybackResources";
    /**
     * Joins desiredResources with commas and drops null elements, so {A, null, B} becomes "A,B".
     * An empty set becomes "".
     */
    private final Joiner mCommaSeparatedJoiner = Joiner.on(",").skipNulls();

    private final ServiceClient mServiceClient;
    private final ServiceResponseParser<PlaybackResourcesWrapper> mResponseParser;
    
    /**
     * Both dependencies are required; a null argument throws NullPointerException carrying the
     * argument name.
     */
    public GetPlaybackResourcesFromNetwork(@Nonnull final ServiceClient serviceClient,
            @Nonnull final ServiceResponseParser<PlaybackResourcesWrapper> responseParser) {
        mServiceClient = Preconditions.checkNotNull(serviceClient, "serviceClient");
        mResponseParser = Preconditions.checkNotNull(responseParser, "responseParser");
    }
    
    /**
     * Default wiring uses the shared ServiceClient and the nested response parser;
     * GetPlaybackResourcesFactory uses this constructor.
     */
    public GetPlaybackResourcesFromNetwork() {
        this(ServiceClient.getInstance(), new PlaybackResourceResponseParser());
    }

    @Override
    public PlaybackResourcesWrapper get(@Nonnull final String titleId,
                                        @Nonnull final VideoMaterialType videoMaterialType,
                                        @Nonnull final ConsumptionType consumptionType,
                                        @Nonnull final ResourceUsage resourceUsage,
                                        @Nonnull final Set<Resource> desiredResources,
                                        @Nullable final BoltHttpCaller.ResponseListener<PlaybackResourcesWrapper> failureListener)
            throws BoltException {
        // The shared empty parameters make buildRequest send a plain GET with only the required
        // fields and no terminator id.
        return get(titleId, videoMaterialType, consumptionType, resourceUsage, desiredResources,
                NoAdditionalParams.instance(), failureListener);
    }

    @Override
    public PlaybackResourcesWrapper get(@Nonnull final String titleId,
                                        @Nonnull final VideoMaterialType videoMaterialType,
                                        @Nonnull final ConsumptionType consumptionType,
                                        @Nonnull final ResourceUsage resourceUsage,
                                        @Nonnull final Set<Resource> desiredResources,
                                        @Nonnull final AdditionalParams additionalParams,
                                        @Nullable final BoltHttpCaller.ResponseListener<PlaybackResourcesWrapper> failureListener)
            throws BoltException {
        // Nulls fail here with NullPointerException before any request is built. failureListener
        // is not checked because it may be null.
        Preconditions.checkNotNull(titleId, "titleId");
        Preconditions.checkNotNull(videoMaterialType, "videoMaterialType");
        Preconditions.checkNotNull(consumptionType, "consumptionType");
        Preconditions.checkNotNull(resourceUsage, "resourceUsage");
        Preconditions.checkNotNull(desiredResources, "desiredResources");
        Preconditions.checkNotNull(additionalParams, "additionalParams");

        final Request<PlaybackResourcesWrapper> request =
                buildRequest(titleId, videoMaterialType, consumptionType, resourceUsage, desiredResources,
                        additionalParams);

        // Blocks the calling thread until the service responds or the call fails.
        final Response<PlaybackResourcesWrapper> response = mServiceClient.executeSync(request);

        // The listener hears about both outcomes despite its name. On failure it is notified
        // first, so it sees the exception before the caller does.
        if (response.hasException()) {
            if (failureListener != null) {
                failureListener.onHTTPFailure(request, response.getException(), response.getDownloadStatistics());
            }
            throw response.getException();
        } else {
            if (failureListener != null) {
                failureListener.onHTTPSuccess(request, response, response.getDownloadStatistics());
            }
        }

        // Reached only when the response carries no exception; holds whatever the response parser
        // produced.
        return response.getValue();
    }
    
    @Nonnull
    private Request<PlaybackResourcesWrapper> buildRequest(final String titleId,
                                                           final VideoMaterialType videoMaterialType,
                                                           final ConsumptionType consumptionType,
                                                           final ResourceUsage resourceUsage,
                                                           final Set<Resource> desiredResources,
                                                           final AdditionalParams additionalParams) {
        // ImmutableMap.Builder rejects duplicate keys when built. If the additional query
        // parameters reuse a required name such as "titleId", build() below throws
        // IllegalArgumentException.
        final ImmutableMap.Builder<String, String> urlParamsBuilder = ImmutableMap.<String, String>builder()
                // required, non-nullable
                .put("titleId", titleId)
                .put("videoMaterialType", videoMaterialType.getValue())
                .put("consumptionType", consumptionType.getValue())
                .put("resourceUsage", resourceUsage.getValue())
                .put("desiredResources", mCommaSeparatedJoiner.join(desiredResources));

        // Only read when additionalParams reports body fields, which is also the case that
        // switches the request to POST.
        final ImmutableMap.Builder<String, String> postBodyBuilder = ImmutableMap.builder();

        // avoid null checks for the following, but don't include empty params
        if (additionalParams.hasPostBodyParams()) {
            postBodyBuilder.putAll(additionalParams.getPostBodyParams());
        }

        if (additionalParams.hasQueryStringParams()) {
            // Extra query fields are added after the five required ones; their key names must not
            // repeat any of those.
            urlParamsBuilder.putAll(additionalParams.getQueryStringParams());
        }

        try {
            final ATVRequestBuilder<PlaybackResourcesWrapper> apolloRequestBuilder = ATVRequestBuilder.newBuilder()
                    .setUrlPath(PATH)
                    .setUrlParamMap(urlParamsBuilder.build())
                    .setResponseParser(mResponseParser);

            // only set terminator id when a playbackToken is provided
            if (additionalParams.hasTerminatorId() && additionalParams.hasPlaybackToken()) {
                // A terminator id without a playback token is dropped and never reaches the
                // request.
                apolloRequestBuilder.setTerminatorId(additionalParams.getTerminatorId());
            }

            // only translate to a POST request if we have post body params
            if (additionalParams.hasPostBodyParams()) {
                // The body fields are sent form-encoded, while the required fields stay in the URL
                // query string.
                apolloRequestBuilder.setHttpMethod(Request.HttpMethod.POST);
                apolloRequestBuilder.setBody(Request.Body.createFormBody(postBodyBuilder.build()));
            } else {
                apolloRequestBuilder.setHttpMethod(Request.HttpMethod.GET);
            }

            return apolloRequestBuilder.legacyBuildWithFillerAuth();
        } catch (final RequestBuildException e) {
            // Turns the checked RequestBuildException into an unchecked IllegalStateException, so
            // get only declares BoltException.
            throw new IllegalStateException("Unable to generate a request", e);
        }
    }
    
    /**
     * Wraps PlaybackResourceParser for decoding and supplies the filename under which a response
     * is saved.
     */
    private static class PlaybackResourceResponseParser extends ServiceResponseParser<PlaybackResourcesWrapper> {
        
        private PlaybackResourceResponseParser() {
            super(new PlaybackResourceParser());
        }
        
        @Override @Nonnull
        protected String getSaveFilename(@Nonnull final Request<PlaybackResourcesWrapper> request) {
            /*
             * Use a sentinel in the output file to simplify forcing the response from this
             * request.
             */
            @SuppressWarnings("deprecation")
            final Map<String, String> parameters = URLUtils.getRequestParameters(request);
            // For titleId "ABC" the name is "prs-ABC.json". If the request has no titleId
            // parameter, skipNulls drops it and the name is "prs.json".
            return Joiner.on("-").skipNulls().join("prs", parameters.get("titleId")) + ".json";
        }
    }
}
