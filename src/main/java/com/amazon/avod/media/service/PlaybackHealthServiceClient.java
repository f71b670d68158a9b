/*
 * Calls the playback health endpoint with a JSON POST and returns the parsed reply. The
 * constructor builds the request body source once from the content session, identity, URLs and
 * video specification. If building it fails, the error is only logged and a null request is
 * stored, which isInBadState reports; getPlaybackHealthServiceResponseWithServiceCall dereferences
 * that request, so isInBadState must be false before calling it. The call goes through a no-retry
 * HttpServiceClient that uses the supplied parser. AVODRemoteException, RequestBuildException and
 * BoltException are wrapped into PlaybackHealthServiceException.
 */
package com.amazon.avod.media.service;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.core.AVODRemoteException;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.http.service.HttpServiceClient;
import com.amazon.avod.http.service.HttpServiceClientRequest;
import com.amazon.avod.http.service.HttpServiceClientRequestBuilder;
import com.amazon.avod.identity.AndroidIdentity;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.net.ATVServiceResponseParser;
import com.amazon.avod.service.HttpCallerBuilder;
import com.amazon.avod.service.HttpServiceClientBuilder;
import com.amazon.avod.util.DLog;
import com.amazon.bolthttp.BoltException;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

import org.json.JSONObject;

/**
 * Client to call the Playback Health Service.
 */
public class PlaybackHealthServiceClient {

    /**
     * Passed to the HTTP client builder as the client's name.
     */
    private static final String HTTP_SERVICE_CLIENT_NAME = "PlaybackHealthServiceController";
    private static final String PATH = "/cdp/playback/CheckHealth";
    /**
     * Sent as both Content-Type and Accept, so the body and the reply are both JSON.
     */
    private static final String APPLICATION_JSON_HEADER_VALUE = "application/json";

    private final PlaybackHealthServiceRequest mPlaybackHealthServiceRequest;
    private final HttpServiceClient<PlaybackHealthServiceResponse> mDelegateClient;
    private final PlaybackHealthServiceResponseParser mPlaybackHealthServiceResponseParser;

    public PlaybackHealthServiceClient(@Nonnull final ContentSession contentSession,
                                       @Nonnull final AndroidIdentity androidIdentity,
                                       @Nonnull final AudioVideoUrls audioVideoUrls,
                                       @Nonnull final VideoSpecification videoSpecification) {
        this(contentSession, androidIdentity, audioVideoUrls, videoSpecification, new PlaybackHealthServiceResponseParser());
    }

    PlaybackHealthServiceClient(@Nonnull final ContentSession contentSession,
                                 @Nonnull final AndroidIdentity androidIdentity,
                                 @Nonnull final AudioVideoUrls audioVideoUrls,
                                 @Nonnull final VideoSpecification videoSpecification,
                                 @Nonnull final PlaybackHealthServiceResponseParser playbackHealthServiceResponseParser) {

        // Each argument is checked up front, so a null fails here with NullPointerException rather
        // than during request building.
        Preconditions.checkNotNull(contentSession, "contentSession");
        Preconditions.checkNotNull(androidIdentity, "identity");
        Preconditions.checkNotNull(audioVideoUrls, "audioVideoUrls");
        Preconditions.checkNotNull(videoSpecification, "videoSpecification");

        // This parser is stored and also given to the delegate client, which uses it to parse each
        // reply.
        mPlaybackHealthServiceResponseParser = Preconditions.checkNotNull(playbackHealthServiceResponseParser, "playbackHealthServiceResponseParser");

        // Starts as null so the final field can be assigned once whether or not construction of
        // the request succeeds.
        PlaybackHealthServiceRequest request = null;
        try {
            request = new PlaybackHealthServiceRequest(contentSession, androidIdentity, audioVideoUrls, videoSpecification);
        } catch(final PlaybackHealthServiceRequestException e) {
            DLog.errorf(String.format("Error happened when creating PlaybackHealthServiceRequest: %s", e));
        }
        mPlaybackHealthServiceRequest = request;

        // The delegate is built once per instance, even when the request is null.
        mDelegateClient = newAdHocClient(
                PATH,
                HTTP_SERVICE_CLIENT_NAME,
                mPlaybackHealthServiceResponseParser,
                HttpCallerBuilder.HttpRequestType.POST);
    }

    /**
     * True only when building PlaybackHealthServiceRequest threw in the constructor.
     */
    public boolean isInBadState() {
        return mPlaybackHealthServiceRequest == null;
    }

    @Nonnull
    public PlaybackHealthServiceResponse getPlaybackHealthServiceResponseWithServiceCall() throws PlaybackHealthServiceException {
        try {
            // The JSON is generated on every call from the stored request, not cached.
            final JSONObject playbackHealthServiceRequestJSON = mPlaybackHealthServiceRequest.getPlaybackHealthServiceRequestJSON();
            final HttpServiceClientRequest httpServiceClientRequest = HttpServiceClientRequestBuilder.newBuilder()
                    .withStringEntity(playbackHealthServiceRequestJSON.toString())
                    .withHeader("Content-Type", APPLICATION_JSON_HEADER_VALUE)
                    .withHeader("Accept", APPLICATION_JSON_HEADER_VALUE).build();
            // The delegate sends the POST to PATH and returns what the parser produced.
            return mDelegateClient.execute(httpServiceClientRequest);
        } catch (final AVODRemoteException avodRemoteException) {
            throw new PlaybackHealthServiceException("AVODRemoteException while making Playback Health Service call", avodRemoteException);
        } catch (final RequestBuildException requestBuildException) {
            throw new PlaybackHealthServiceException("RequestBuildException while making Playback Health Service call", requestBuildException);
        } catch (final BoltException boltException) {
            throw new PlaybackHealthServiceException("BoltException while making Playback Health Service call", boltException);
        }
    }

    /**
     * Returns a raw HttpServiceClient, so assigning it to the typed field is unchecked.
     */
    @SuppressWarnings("unchecked")
    private HttpServiceClient newAdHocClient(final String path,
                                             final String clientName,
                                             final ATVServiceResponseParser parser,
                                             final HttpCallerBuilder.HttpRequestType requestType) {

        // No-retry client: a failed call is reported once to the caller instead of being repeated.
        return HttpServiceClientBuilder.newBuilder()
                .withName(clientName)
                .withResponseParser(parser)
                .withNoRetryClient() 
                .withRequestBuilder(path, requestType)
                .build();
    }
}
