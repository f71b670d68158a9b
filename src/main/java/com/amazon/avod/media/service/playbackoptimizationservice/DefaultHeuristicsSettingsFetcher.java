/*
 * Fetches heuristics settings with one blocking GET and turns each caught failure into a reported
 * error and a null result. getPlaybackSettings builds the request and attaches the nested parser,
 * which reads the JSON tree and passes its text to PlaybackSettingsResponseParser to get a flat
 * key map. The map is then checked with HeuristicsConfigurationValidator before it is returned.
 * Parse failures inside the nested parser are reported there and yield an empty map. The validator
 * then rejects that map because the delay key is missing, so the caller gets null.
 */
package com.amazon.avod.media.service.playbackoptimizationservice;

import com.amazon.avod.http.ATVRequestBuilder;
import com.amazon.avod.http.Parser;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.http.ServiceClient;
import com.amazon.avod.json.ServiceResponseParser;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.service.GetPlaybackResourcesException;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.QALog;
import com.amazon.avod.util.json.JacksonJsonStreamParser;
import com.amazon.bolthttp.BoltException;
import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.Response;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.TreeNode;
import com.google.common.base.Optional;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Synchronously retrieves Default Settings for configuring the Heuristics.
 */
class DefaultHeuristicsSettingsFetcher {
    private static final String GET_DEFAULT_SETTINGS_PATH = "/cdp/playback/GetDefaultSettings";
    /**
     * responseFormatVersion=1.0.0 is sent as a URL parameter with every settings request.
     */
    private static final String RESPONSE_FORMAT_VERSION_KEY = "responseFormatVersion";
    private static final String RESPONSE_FORMAT_VERSION_VALUE = "1.0.0";

    private final ServiceClient mHttpServiceClient;
    /**
     * Turns the response body into the flat settings map; the default constructor supplies the
     * nested parser declared below.
     */
    private final Parser<Map<String, String>> mPlaybackSettingsResponseParser;
    private final HeuristicsConfigurationValidator mHeuristicsConfigurationValidator;
    private final MediaSystemSharedDependencies mMediaSystemSharedDependencies;
    private final PlaybackEventReporter mPlaybackEventReporter;

    /**
     * Constructor. Uses default configurations for all dependencies.
     */
    DefaultHeuristicsSettingsFetcher(@Nonnull final PlaybackEventReporter playbackEventReporter) {
        // Each call builds a new parser and validator, while the service client and shared
        // dependencies come from their getInstance accessors.
        this(ServiceClient.getInstance(), new PlaybackSettingsServiceResponseParser(playbackEventReporter), new HeuristicsConfigurationValidator(),
                MediaSystemSharedDependencies.getInstance(),
                playbackEventReporter);
    }

    /**
     * Constructor with all the injected parameters.
     */
    DefaultHeuristicsSettingsFetcher(@Nonnull final ServiceClient httpServiceClient,
            @Nonnull final Parser<Map<String, String>> playbackSettingsResponseParser,
            @Nonnull final HeuristicsConfigurationValidator heuristicsConfigurationValidator,
            @Nonnull final MediaSystemSharedDependencies mediaSystemSharedDependencies,
            @Nonnull final PlaybackEventReporter playbackEventReporter)
    {
        // Every dependency is checked here, so a null argument fails at construction rather than
        // on the first fetch.
        mHttpServiceClient = checkNotNull(httpServiceClient, "httpServiceClient");
        mPlaybackSettingsResponseParser = checkNotNull(playbackSettingsResponseParser, "playbackSettingsResponseParser");
        mHeuristicsConfigurationValidator = checkNotNull(heuristicsConfigurationValidator, "validator");
        mMediaSystemSharedDependencies = checkNotNull(mediaSystemSharedDependencies, "mediaSystemSharedDependencies");
        mPlaybackEventReporter = checkNotNull(playbackEventReporter, "playbackEventReporter");
    }

    /**
     * Obtain the playback settings to configure the Heuristics strategy.
     * @return Map of the configurations obtained in the playback response
     */
    @Nullable
    public Map<String, String> getPlaybackSettings() {
        // Returns the validated map on success, an empty map when the response carries no value,
        // and null when building, sending or validating fails; exceptions other than the three
        // caught types propagate.
        try {
            final Map<String, Optional<String>> headers = Maps.newHashMap();
            // Only the Accept header is set, and its value is wrapped in Optional because that is
            // the header map type the builder takes.
            headers.put("Accept", Optional.<String>of("application/json"));

            final Map<String, String> urlParams = Maps.newHashMap();
            urlParams.put(RESPONSE_FORMAT_VERSION_KEY, RESPONSE_FORMAT_VERSION_VALUE);

            // The response parser is attached to the request, so the parsed map arrives in the
            // Response instead of raw bytes; legacyBuildWithFillerAuth can throw
            // RequestBuildException, which is handled below.
            final Request<Map<String, String>> getPlaybackSettingsRequest =
                    ATVRequestBuilder.newBuilder()
                            .setResponseParser(mPlaybackSettingsResponseParser)
                            .setUrlPath(GET_DEFAULT_SETTINGS_PATH)
                            .setHttpMethod(Request.HttpMethod.GET)
                            .setHeaders(headers)
                            .setUrlParamMap(urlParams)
                            .setTerminatorId(mMediaSystemSharedDependencies.getTerminatorId())
                            .legacyBuildWithFillerAuth();

            // Blocks until the call finishes, so the caller waits for the full network round trip.
            final Response<Map<String, String>> response = mHttpServiceClient.executeSync(getPlaybackSettingsRequest);

            // A failed call is carried inside the response rather than thrown, so it is rethrown
            // here to reach the catch blocks below.
            if (response.hasException()) {
                throw response.getException();
            }

            // A null body is treated as no settings rather than as an error, and it skips
            // validation.
            if (response.getValue() == null) {
                return Collections.emptyMap();
            }
            // Throws InvalidConfigurationException unless callback_delayMillis is present, parses
            // as a long and lies between one minute and 48 hours; the map is returned only after
            // this passes.
            mHeuristicsConfigurationValidator.validate(response.getValue());
            return response.getValue();
        } catch (InvalidConfigurationException e) {
            // Validation failures are reported as SettingsParseError with the validator's message,
            // e.g. 'Key callback_delayMillis not found' when the nested parser fell back to an
            // empty map.
            final String message = e.getMessage();

            mPlaybackEventReporter.reportError("SettingsParseError", message, null);
            DLog.errorf("Sending QOS error for exception: %s", e);

            // Only this handler also sends a QA log event carrying the message.
            QALog.newQALog(QALog.QAEvent.PLAYBACK_HEURISTICS_SETTINGS_PARSE_ERROR)
                 .addMetric(QALog.QAMetric.ERROR_MESSAGE, message)
                 .send();
        } catch (RequestBuildException e) {
            // Request build failures and transport failures share the SettingsNetworkError name
            // and go only to the event reporter and the debug log.
            mPlaybackEventReporter.reportError("SettingsNetworkError", e.getMessage(), null);
            DLog.errorf("Sending QOS error for exception: %s", e);
        } catch (BoltException e) {
            mPlaybackEventReporter.reportError("SettingsNetworkError", e.getMessage(), null);
            DLog.errorf("Sending QOS error for exception: %s", e);
        }

        // Reached only after one of the handlers has run, since every path through the try either
        // returns or throws, so null always follows a reported failure.
        return null;
    }


    /**
     * Parser class that parses the response of heuristics playback settings
     * by utilizing the GetDefaultSettings API and transformes the result into Map<String,String>
     */
    private static class PlaybackSettingsServiceResponseParser extends ServiceResponseParser<Map<String, String>>
    {
        PlaybackSettingsServiceResponseParser(@Nonnull final PlaybackEventReporter playbackEventReporter) {
            // The superclass receives the stream parser built here, which reports through the same
            // event reporter the fetcher was given.
            super(new PlaybackSettingsServiceJacksonJsonStreamParser(playbackEventReporter));
        }

        @Nonnull
        @Override
        protected String getSaveFilename(@Nonnull Request<Map<String, String>> request) {
            // The same file name is returned for every request.
            return "GetDefaultSettings.json";
        }

        /**
         * Jackson JSON stream parser implementation for settings.
         *
         * This is basically a wrapper for the legacy implementation of JSON response stream parser for playback settings
         */
        private static class PlaybackSettingsServiceJacksonJsonStreamParser
                implements JacksonJsonStreamParser<Map<String, String>> {
            private final PlaybackEventReporter mPlaybackEventReporter;
            /**
             * Does the actual extraction of settings from the tree's JSON text.
             */
            private final PlaybackSettingsResponseParser mLegacyParser;

            PlaybackSettingsServiceJacksonJsonStreamParser(@Nonnull final PlaybackEventReporter playbackEventReporter) {
                mPlaybackEventReporter = checkNotNull(playbackEventReporter, "playbackEventReporter");
                mLegacyParser = new PlaybackSettingsResponseParser();
            }

            /**
             * Parses the response to heuristics settings playback request
             * by utilizing the LegacyParser.
             */
            @Override
            @Nonnull
            public Map<String, String> parse(@Nonnull JsonParser jsonParser) throws IOException {
                // The tree is read once so it can also be reported when parsing fails
                final TreeNode playbackSettings = jsonParser.readValueAsTree();
                // A GetPlaybackResourcesException is logged, reported as SettingsParseError with
                // both the error and the full tree text, and then swallowed; an IOException from
                // reading the tree is not caught and propagates.
                try {
                    return mLegacyParser.parseResponse(playbackSettings.toString());
                } catch (GetPlaybackResourcesException e) {
                    DLog.warnf(e.getMessage());
                    String errorMessage = String.format("Cannot parse | error: %s | playback settings: %s",
                            e.getMessage(), playbackSettings != null ? playbackSettings.toString() : "");
                    mPlaybackEventReporter.reportError("SettingsParseError", errorMessage, null);
                }

                // Returns an empty map, not null, on failure, so the fetcher's validator then
                // reports it again as a missing callback_delayMillis key.
                return Collections.emptyMap();
            }
        }
    }
}
