/*
 * Sends a device language preference to the service as a POST request and records that locale
 * locally only after the service reports success. setLanguage builds the request from the
 * preference type and a locale string, attaching account authentication when the household has a
 * current user. The JSON reply is streamed through ResponseParser into an immutable
 * SetDevicePreferredLanguageResponse. Transport failures are rethrown unchanged, and failures the
 * service reports become SetDevicePreferredLanguageError carrying its code and message.
 */
package com.amazon.avod.locale.internal;

import com.amazon.avod.http.ATVRequestBuilder;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.http.RequestPriority;
import com.amazon.avod.http.ServiceClient;
import com.amazon.avod.http.internal.TokenKey;
import com.amazon.avod.identity.Identity;
import com.amazon.avod.identity.User;
import com.amazon.avod.json.ServiceResponseParser;
import com.amazon.avod.util.IETFUtils;
import com.amazon.avod.util.json.JacksonJsonStreamParser;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.bolthttp.BoltException;
import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.Response;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Encapsulates all communication with service method SetDevicePreferredLanguage, used for notifying the service
 * of the device's preferred language.
 */
public class SetDevicePreferredLanguageServiceClient {
    /**
     * Each constant's name() is sent verbatim as the preferenceType URL parameter, so renaming a
     * constant changes the value the service receives.
     */
    public static enum PreferenceType {
        EXPLICIT, IMPLICIT, SYSTEM_OVERRIDE,
    }

    private final ServiceClient mServiceClient;
    private final Identity mIdentity;
    private final LocalizationConfig mLocalizationConfig;
    /**
     * Wraps ResponseParser for the request builder; getSaveFilename returns the same fixed name
     * for every request.
     */
    private final ServiceResponseParser<SetDevicePreferredLanguageResponse> mParser =
            new ServiceResponseParser<SetDevicePreferredLanguageResponse>(new ResponseParser()) {
        @Nonnull
        @Override
        public String getSaveFilename(@Nonnull final Request<SetDevicePreferredLanguageResponse> request) {
            return "SetDevicePreferredLanguageResponse";
        }
    };

    /**
     * Package-private so dependencies can be supplied directly; the public no-argument constructor
     * below passes the shared singleton instances instead.
     */
    SetDevicePreferredLanguageServiceClient(@Nonnull final ServiceClient serviceClient,
            @Nonnull final Identity identity, @Nonnull final LocalizationConfig localizationConfig) {
        mServiceClient = Preconditions.checkNotNull(serviceClient, "serviceClient");
        mIdentity = Preconditions.checkNotNull(identity, "identity");
        mLocalizationConfig = Preconditions.checkNotNull(localizationConfig, "localizationConfig");
    }

    public SetDevicePreferredLanguageServiceClient() {
        this(ServiceClient.getInstance(), Identity.getInstance(), LocalizationConfig.getInstance());
    }

    /**
     * Notifies the service that there is a language preference for this device, and updates the last communicated
     * language to LDS in the local cache.
     *
     * @param preferenceType The kind of preference being reported.
     * @param requestedLocale Any locale customer requests this device preference for.
     * @throws BoltException If an underlying communication error (IO/Bolt) occurs.
     * @throws RequestBuildException If there is an issue constructing our request.
     * @throws SetDevicePreferredLanguageError If the service reports a failure in processing the request.
     */
    public void setLanguage(@Nonnull final PreferenceType preferenceType, @Nonnull final Locale requestedLocale)
            throws BoltException, RequestBuildException, SetDevicePreferredLanguageError {
        Preconditions.checkNotNull(requestedLocale, "locale");

        final ImmutableMap<String, String> urlParams =
                ImmutableMap.of("preferenceType", preferenceType.name(),
                                "locale", IETFUtils.toAmazonLocaleString(requestedLocale));
        final Optional<User> currentUser = mIdentity.getHouseholdInfo().getCurrentUser();
        // When the household has no current user, null is passed as the authentication, so the
        // request is built without an account token.
        final TokenKey authentication = currentUser.isPresent() ? TokenKey.forAccount(currentUser.get()) : null;

        final Request<SetDevicePreferredLanguageResponse> request = ATVRequestBuilder.newBuilder()
                .setHttpMethod(Request.HttpMethod.POST)
                .setUrlPath("/lps/setDevicePreferredLanguage/v1")
                .setUrlParamMap(urlParams)
                .setResponseParser(mParser)
                .setAuthentication(authentication)
                .setRequestPriority(RequestPriority.CRITICAL)
                .build();

        // The response comes back from this call, so any failure is raised from setLanguage itself
        // rather than delivered later.
        final Response<SetDevicePreferredLanguageResponse> response = mServiceClient.executeSync(request);

        if (response.hasException()) {
            throw response.getException();
        }

        // Calling get() on both Optionals depends on ResponseParser, which rejects a reply with
        // success false unless errorCode and errorMessage are both present.
        if (!response.getValue().isSuccess()) {
            throw new SetDevicePreferredLanguageError(response.getValue().getErrorCode().get(),
                     response.getValue().getErrorMessage().get());
        }

        // Reached only after a successful reply, so any exception above leaves the stored
        // last-reported language unchanged.
        mLocalizationConfig.setLastReportedLanguageSelectionToLDS(requestedLocale);
    }

    public static class SetDevicePreferredLanguageError extends Exception {
        SetDevicePreferredLanguageError(@Nonnull final String errorCode, @Nonnull final String errorMessage) {
            // The message joins code and message with a colon, e.g. code "BadLocale" and message
            // "unknown" give "BadLocale: unknown".
            super(String.format("%s: %s", errorCode, errorMessage));
        }
    }

    public static class SetDevicePreferredLanguageResponse {
        private final boolean mSuccess;
        private final Optional<String> mErrorCode;
        private final Optional<String> mErrorMessage;

        public SetDevicePreferredLanguageResponse(final boolean success, @Nonnull final Optional<String> errorCode,
                @Nonnull final Optional<String> errorMessage) {
            mSuccess = success;
            mErrorCode = Preconditions.checkNotNull(errorCode, "errorCode");
            mErrorMessage = Preconditions.checkNotNull(errorMessage, "errorMessage");
        }

        public boolean isSuccess() {
            return mSuccess;
        }

        public Optional<String> getErrorCode() {
            return mErrorCode;
        }

        public Optional<String> getErrorMessage() {
            return mErrorMessage;
        }
    }

    public static class ResponseParser implements JacksonJsonStreamParser<SetDevicePreferredLanguageResponse> {
        @Override
        public SetDevicePreferredLanguageResponse parse(@Nonnull final JsonParser parser)
                throws IOException, JsonContractException {
            // Precondition: the parser must already be positioned on the opening brace of the
            // response object; otherwise the validator fails before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            JsonToken currentToken = parser.nextToken();
            Boolean success = null;
            String errorCode = null;
            String errorMessage = null;

            // Walks top-level tokens until the object closes; only FIELD_NAME tokens are acted on,
            // and the value token is consumed inside the branch.
            while (JsonValidator.isInsideObject(currentToken)) {
                if (currentToken == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Moves onto the field's value so the getters below read the value rather than
                    // the name.
                    parser.nextToken();

                    switch (fieldName) {
                        case "success":
                            // getBooleanValue throws if the value is not a JSON boolean, so a
                            // quoted "true" is rejected.
                            success = parser.getBooleanValue();
                            break;
                        case "errorCode":
                            errorCode = parser.getValueAsString();
                            break;
                        case "errorMessage":
                            errorMessage = parser.getValueAsString();
                            break;
                        // skipChildren jumps over a nested object or array, so its inner field
                        // names are not mistaken for top-level fields; for a scalar it leaves the
                        // parser where it is.
                        default:
                            // Ignore unknown fields.
                            parser.skipChildren();
                    }
                }

                currentToken = parser.nextToken();
            }

            // A missing success field fails the contract. When success is false, both error fields
            // are also required; when it is true, missing ones become absent Optionals. For
            // example, {"success":true} parses, while {"success":false,"errorCode":"X"} fails on
            // errorMessage.
            JsonParsingUtils.checkNotNull(success, this, "success", parser.getCurrentLocation());
            if (!success) {
                JsonParsingUtils.checkNotNull(errorCode, this, "errorCode", parser.getCurrentLocation());
                JsonParsingUtils.checkNotNull(errorMessage, this, "errorMessage", parser.getCurrentLocation());
            }

            return new SetDevicePreferredLanguageResponse(success, Optional.fromNullable(errorCode),
                    Optional.fromNullable(errorMessage));
        }
    }
}
