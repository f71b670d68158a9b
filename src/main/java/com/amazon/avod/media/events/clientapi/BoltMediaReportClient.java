/*
 * Sends media event reports and bootstrap requests over HTTP and turns the server replies into
 * config objects. bootstrap and submitReport each get a request builder from the request factory
 * and point it at an endpoint and path made from MediaReportClientConfig values. Both then hand
 * the builder to the private request method, which runs it synchronously on the service client and
 * maps failures to InvalidRequestException or ServerResponseException. submitReport first
 * serializes the report to a JSON string and, when the test flag is on, posts that same string to
 * a second endpoint before the main post. Responses are decoded by JacksonResponseParser instances
 * held for the life of the client.
 */
package com.amazon.avod.media.events.clientapi;

import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.http.ATVRequestBuilder;
import com.amazon.avod.http.HttpStatusCodeException;
import com.amazon.avod.http.Parser;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.http.ServiceClient;
import com.amazon.avod.json.JacksonCache;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.util.DLog;
import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.Response;
import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectReader;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import okhttp3.Headers;
import okhttp3.MediaType;

/** Aloysius Client Api based on {@link ATVRequestBuilder}. */
public class BoltMediaReportClient implements MediaReportClient {
    /**
     * Each collaborator is null-checked once in the constructor and never reassigned, so later
     * methods use them without further checks.
     */
    private final BoltATVRequestBuilderFactory mRequestFactory;
    private final JsonFactory mJsonFactory;
    private final ServiceClient mServiceClient;
    private final MediaReportClientConfig mClientConfig;

    /**
     * One parser per response type, built once and reused on every call; the update parser serves
     * both the main report post and the test report post.
     */
    private final JacksonResponseParser<BootstrapConfig> mBootstrapResponseParser;
    private final JacksonResponseParser<UpdateConfig> mUpdateResponseParser;

    /**
     * Content type set on every POST body this client sends, for both the main and the test
     * report.
     */
    private final MediaType mMediaTypeApplicationJson
            = MediaType.parse("application/json; charset=utf-8");

    /**
     *  Creates the request builders used by the {@link BoltMediaReportClient}.
     */
    public static class BoltATVRequestBuilderFactory {
        /**
         * Called once for each outgoing request, so every request is assembled on the builder
         * returned by this call; the type argument fixes what that request's response parser
         * yields.
         */
        public <T> ATVRequestBuilder<T> create() {
            return ATVRequestBuilder.newBuilder();
        }
    }

    /**
     *  A dagger constructor for the {@link BoltMediaReportClient}.
     *
     *  @param requestFactory BoltATVRequestBuilderFactory used to get the request builders used for API interactions.
     *  @param jsonFactory the json factory to use for the building the payload
     *  @param serviceClient the bolt service client responsible for fetching the request.
     *  @param clientConfig the configuration for the Client.
     */
    @Inject
    public BoltMediaReportClient(@Nonnull final BoltATVRequestBuilderFactory requestFactory,
            @Nonnull final JsonFactory jsonFactory,
            @Nonnull final ServiceClient serviceClient,
            @Nonnull final MediaReportClientConfig clientConfig) {
        mRequestFactory = Preconditions.checkNotNull(requestFactory, "requestFactory");
        mJsonFactory = Preconditions.checkNotNull(jsonFactory, "jsonFactory");
        mServiceClient = Preconditions.checkNotNull(serviceClient, "serviceClient");
        mClientConfig = Preconditions.checkNotNull(clientConfig, "clientConfig");

        //same object mapper instance
        mBootstrapResponseParser = new JacksonResponseParser<>(BootstrapConfig.class);
        mUpdateResponseParser = new JacksonResponseParser<>(UpdateConfig.class);
    }

    @Override
    public BootstrapConfig bootstrap() throws InvalidRequestException, ServerResponseException {
        DLog.devf("calling aloysius bootstrap endpoint");

        // Bootstrap is a GET with no body and no URL parameters; its path comes from
        // createUri("Bootstrap"), giving /Bootstrap/ followed by the schema version.
        return request(mRequestFactory.<BootstrapConfig>create()
                .setOverriddenEndpoint(createEndpoint())
                .setUrlPath(createUri("Bootstrap"))
                .setHttpMethod(Request.HttpMethod.GET)
                .setResponseParser(mBootstrapResponseParser));
    }

    @Override
    public UpdateConfig submitReport(@Nonnull final MediaReport mediaReport)
            throws InvalidRequestException, ServerResponseException {
        Preconditions.checkNotNull(mediaReport, "mediaReport");

        DLog.devf("preparing to call aloysius events endpoint");

        // Serialization happens before anything is sent, so a payload error surfaces as
        // InvalidRequestException and neither endpoint is contacted.
        final String mediaReportPayload = createMediaReportJsonPayload(mediaReport);

        DLog.devf("submitting aloysius batch, " +
                        "number of events: %d, payload: %s",
                mediaReport.getEvents().size(), mediaReportPayload);

        // The test post runs synchronously before the main post and logs its own request failures
        // instead of throwing them, so it adds delay but does not stop the real submission.
        if (mClientConfig.isTestEndpointReportingEnabled()) {
            submitTestReport(mediaReportPayload);
        }

        // Unlike bootstrap, this call adds the configured URL parameters; with the default empty
        // setting that map carries no entries.
        return request(mRequestFactory.<UpdateConfig>create()
                .setOverriddenEndpoint(createEndpoint())
                .setUrlPath(createUri("Events"))
                .setUrlParamMap(mClientConfig.getUrlParams())
                .setHttpMethod(Request.HttpMethod.POST)
                .setBody(Request.Body.create(mMediaTypeApplicationJson, mediaReportPayload))
                .setResponseParser(mUpdateResponseParser));
    }

    /**
     *  Reports to a test endpoint if enabled. If error occurs, then the event will not be logged.
     *  @param mediaReportPayload MediaReport body payload
     */
    private void submitTestReport(@Nonnull final String mediaReportPayload) {
        Preconditions.checkNotNull(mediaReportPayload, "mediaReportPayload");

        try {
            // The test path is taken verbatim from config rather than built by createUri, and the
            // parsed reply is discarded.
            request(mRequestFactory.<UpdateConfig>create()
                    .setOverriddenEndpoint(createTestEndpoint())
                    .setUrlPath(mClientConfig.getTestEndpointPath())
                    .setUrlParamMap(mClientConfig.getTestEndpointUrlParams())
                    .setHttpMethod(Request.HttpMethod.POST)
                    .setBody(Request.Body.create(mMediaTypeApplicationJson, mediaReportPayload))
                    .setResponseParser(mUpdateResponseParser));
        } catch (final InvalidRequestException | ServerResponseException e) {
            DLog.exceptionf(e, "Unable to report events to Aloysius test endpoint");
        }
    }

    private String createMediaReportJsonPayload(final MediaReport mediaReport)
            throws InvalidRequestException {
        try {
            // The whole payload is built in memory and returned as one string.
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final JsonGenerator jsonGenerator
                    = mJsonFactory.createGenerator(baos, JsonEncoding.UTF8);

            jsonGenerator.writeStartObject();
            jsonGenerator.writeStringField("appInstanceId", mediaReport.getAppInstanceId());
            // clientPublishTimestamp comes from the report, while clientPublishRelativeTime reads
            // the System.nanoTime clock at serialization in milliseconds, e.g. 5,000,000,000 ns
            // becomes 5000; that clock has an arbitrary zero, so the value only means something
            // against other readings of it.
            jsonGenerator.writeNumberField("clientPublishTimestamp", mediaReport.getTimestamp());
            jsonGenerator.writeNumberField("clientPublishRelativeTime", TimeUnit.NANOSECONDS.toMillis(System.nanoTime()));
            jsonGenerator.writeArrayFieldStart("events");
            // Each event string is written as-is into the array without parsing or escaping, so it
            // must already be one complete JSON value; an empty event list yields "events":[].
            for (final String event : mediaReport.getEvents()) {
                jsonGenerator.writeRawValue(event);
            }

            jsonGenerator.writeEndArray();
            jsonGenerator.writeEndObject();
            // Closing flushes the generator's buffered output into baos; reading baos before this
            // could return a truncated document.
            jsonGenerator.close();

            return baos.toString(Charsets.UTF_8.name());
        } catch (final IOException ioe) {
            // The null third argument means no response value exists, since nothing was sent.
            throw new InvalidRequestException(
                    "error while creating the mediaReport json payload", ioe, null);
        }
    }

    private <T> T request(@Nonnull final ATVRequestBuilder<T> requestBuilder)
            throws InvalidRequestException, ServerResponseException {
        try {
            // A RequestBuildException thrown here is caught below and reported as
            // InvalidRequestException, as the inputs rather than the server are at fault.
            final Request<T> request = requestBuilder.legacyBuildWithFillerAuth();

            final Response<T> result = mServiceClient.executeSync(request);

            // Only a cause of type HttpStatusCodeException carries a status code; any other
            // failure is treated as a server-side problem.
            if (result.hasException()) {
                if (!(result.getException().getCause() instanceof HttpStatusCodeException)) {
                    // Timeouts or other transient issues, not in HttpStatusCodeException form.
                    throw new ServerResponseException("server error", result.getException());
                }

                // Status 400 to 499 means the request itself was rejected, e.g. 404 throws
                // InvalidRequestException with whatever value the response holds, while 503 throws
                // ServerResponseException.
                if (isNonRetryableErrorCode(((HttpStatusCodeException)result.getException().getCause()).getStatusCode())) {
                    throw new InvalidRequestException("invalid payload", result.getException(), result.getValue());
                } else {
                    throw new ServerResponseException("server error", result.getException());
                }
            }

            // Reached only when the response holds no exception; the value is what the builder's
            // response parser produced.
            return result.getValue();
        } catch (final RequestBuildException rbe) {
            throw new InvalidRequestException(
                    "bad request, validate inputs before retry", rbe, null);
        }
    }

    private String createEndpoint() {
        return String.format("%s://%s", mClientConfig.getProtocol(), mClientConfig.getDomain());
    }

    private String createTestEndpoint() {
        return String.format("%s://%s", mClientConfig.getTestEndpointProtocol(), mClientConfig.getTestEndpointDomain());
    }

    private String createUri(@Nonnull final String endpointName) {
        // With endpointName "Events" and schema version "V" this yields "/Events/V".
        return String.format("/%s/%s", endpointName, mClientConfig.getSchemaVersion());
    }

    private boolean isNonRetryableErrorCode(
            final int httpErrorCode) {
        // Lower bound inclusive and upper bound exclusive, so 400 and 499 count while 500 does
        // not.
        return (httpErrorCode >= HttpURLConnection.HTTP_BAD_REQUEST
                && httpErrorCode < HttpURLConnection.HTTP_INTERNAL_ERROR);
    }

    /**
     * Obtains configuration for this framework component.
     */
    public static class MediaReportClientConfig extends MediaConfigBase {
        /**
         * Map settings are split on these, so a value of "a=1,b=2" gives entries a to 1 and b to
         * 2.
         */
        private static final String ELEMENT_SPLITTER = ",";
        private static final String KEY_VALUE_SPLITTER = "=";

        private final ConfigurationValue<String> mProtocol
                = newStringConfigValue("playback.aloysius.endpoint.protocol",
                    "https");
        private final ConfigurationValue<String> mDomain
                = newStringConfigValue("playback.aloysius.endpoint.domain",
                    "media-events.example");
        private final ConfigurationValue<String> mSchemaVersion
                = newStringConfigValue("playback.aloysius.endpoint.schemaVersion_1",
                    "AV20180101");
        /**
         * The empty default yields no extra parameters on the main report post.
         */
        private final ConfigurationValue<Map<String, String>> mUrlParams
                = newStringMapConfigValue("playback.aloysius.endpoint.urlParams", "",
                    ELEMENT_SPLITTER, KEY_VALUE_SPLITTER, ConfigType.SERVER);

        /**
         * Off by default, so submitTestReport is skipped unless this setting is switched on.
         */
        private final ConfigurationValue<Boolean> mEnableTestEndpointReporting
                = newBooleanConfigValue("playback.aloysius.test.endpoint.enabled",
                    false);
        private final ConfigurationValue<String> mTestEndpointProtocol
                = newStringConfigValue("playback.aloysius.test.endpoint.protocol",
                "https");
        private final ConfigurationValue<String> mTestEndpointDomain
                = newStringConfigValue("playback.aloysius.test.endpoint.domain",
                "media-events-test.example");
        private final ConfigurationValue<String> mTestEndpointPath
                = newStringConfigValue("playback.aloysius.test.endpoint.path",
                "/Prod/v1/");
        /**
         * Unlike the main endpoint, the test endpoint's default holds one parameter, callbackurl.
         */
        private final ConfigurationValue<Map<String, String>> mTestEndpointUrlParams
                = newStringMapConfigValue("playback.aloysius.test.endpoint.urlParams", "callbackurl=https://media-events-callback.example/prod/automation/aloysius/test/debugapi",
                ELEMENT_SPLITTER, KEY_VALUE_SPLITTER, ConfigType.SERVER);

        @Nonnull
        String getProtocol() {
            return mProtocol.getValue();
        }

        @Nonnull
        String getDomain() {
            return mDomain.getValue();
        }

        @Nonnull
        String getSchemaVersion() {
            return mSchemaVersion.getValue();
        }

        @Nonnull
        Map<String, String> getUrlParams() {
            return mUrlParams.getValue();
        }

        boolean isTestEndpointReportingEnabled() {
            return mEnableTestEndpointReporting.getValue();
        }

        @Nonnull
        String getTestEndpointProtocol() {
            return mTestEndpointProtocol.getValue();
        }

        @Nonnull
        String getTestEndpointDomain() {
            return mTestEndpointDomain.getValue();
        }

        @Nonnull
        String getTestEndpointPath() {
            return mTestEndpointPath.getValue();
        }

        @Nonnull
        Map<String, String> getTestEndpointUrlParams() {
            return mTestEndpointUrlParams.getValue();
        }
    }

    /**
     * Adapts a Jackson ObjectReader bound to one target class to the Parser interface the request
     * builder expects.
     */
    public static class JacksonResponseParser<T> implements Parser<T> {
        private final Class<T> mTClass;
        private final ObjectReader mObjectReader;

        public JacksonResponseParser(@Nonnull final Class<T> tClass) {
            mTClass = Preconditions.checkNotNull(tClass);
            // use ATV mapper predefined config.
            mObjectReader = JacksonCache.OBJECT_MAPPER.readerFor(mTClass);
        }

        @Override
        public T parse(@Nonnull final Request<T> request,
                       @Nonnull final Headers headers,
                       @Nonnull final byte[] body) throws Exception {
            // The full body is decoded as UTF-8 and logged before parsing, so a reply that fails
            // to parse still appears in the log.
            DLog.devf("aloysius response, uri: %s, body: %s ",
                    request.getUrl().getPath(), new String(body, Charsets.UTF_8));

            // Any Jackson parse error propagates out of parse as the declared Exception.
            return mObjectReader.readValue(Preconditions.checkNotNull(body, "body"));
        }
    }
}
