/*
 * Models the DCAPS reply as holding either a capability set id or error data, and parses it from a
 * streaming Jackson parser. The public Parser reads the top-level object and hands the "success"
 * value to SuccessDataParser and the "error" value to ErrorDataParser. Each of these consumes
 * tokens from the same JsonParser, so they must be called with the parser on the value's first
 * token. Parser then checks that exactly one branch was found and builds the matching
 * DCAPSResponse.
 */
package com.amazon.avod.capabilities.dcaps;

import com.amazon.avod.util.DLog;
import com.amazon.avod.util.json.JacksonJsonStreamParser;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonValidator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.google.common.base.Optional;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response of the DCAPS device capabilities API: either a capability set id on success, or the error data.
 */
public class DCAPSResponse {
    /**
     * Exactly one of these two fields is present. Each constructor sets one and leaves the other
     * absent.
     */
    private final Optional<String> mCapabilitySetId;
    private final Optional<ErrorData> mErrorData;

    public DCAPSResponse(@Nonnull final String capabilitySetId) {
        mCapabilitySetId = Optional.of(capabilitySetId);
        mErrorData = Optional.absent();
    }

    public DCAPSResponse(@Nonnull final ErrorData errorData) {
        mCapabilitySetId = Optional.absent();
        mErrorData = Optional.of(errorData);
    }

    /**
     * @return false if an Error result was received instead of a success
     */
    public boolean wasSuccessful() {
        // Success is judged only by the id being present. A success reply that lacks
        // capabilitySetId still counts, because SuccessDataParser returns a non-null default for
        // it.
        return mCapabilitySetId.isPresent();
    }

    @Nonnull
    public Optional<String> getCapabilitySetId() {
        return mCapabilitySetId;
    }

    @Nonnull
    public Optional<ErrorData> getErrorData() {
        return mErrorData;
    }

    /**
     * Detailed information about an error response received from DCAPS.
     */
    public static class ErrorData {
        private final String mCode;
        private final String mMessage;
        private final JSONObject mDetails;

        public ErrorData(@Nullable final String code, @Nullable final String message, @Nullable final JSONObject details) {
            mCode = code;
            mMessage = message;
            mDetails = details;
        }

        @Nullable
        public String getCode() {
            return mCode;
        }

        @Nullable
        public String getMessage() {
            return mMessage;
        }

        @Nullable
        public JSONObject getDetails() {
            return mDetails;
        }
    }

    /**
     * Reads the "error" object field by field. Unknown fields are skipped, and any field left out
     * stays null in the result.
     */
    private static class ErrorDataParser implements JacksonJsonStreamParser<ErrorData> {
        @Nonnull
        @Override
        public ErrorData parse(@Nonnull final JsonParser jp) throws IOException, JsonContractException {
            String code = null;
            String message = null;
            JSONObject details = null;

            // Unlike the other two parsers, it does not check for START_OBJECT. It steps straight
            // past the current token, which the caller leaves on the object's opening brace.
            JsonToken token = jp.nextToken();

            while (JsonValidator.isInsideObject(token)) {
                if (token == JsonToken.FIELD_NAME) {
                    final String currentFieldName = jp.getCurrentName();
                    // Moves from the field name onto its value, so getValueAsString below reads
                    // the value and not the name.
                    jp.nextToken();

                    switch (currentFieldName) {
                        case "code" :
                            code = jp.getValueAsString();
                            break;
                        case "message" :
                            message = jp.getValueAsString();
                            break;
                        case "details" :
                            // "details" is read as a string value that holds JSON text and is
                            // parsed into a JSONObject.
                            final String detailsString = jp.getValueAsString();
                            if (detailsString != null) {
                                try {
                                    details = new JSONObject(detailsString);
                                } catch (final JSONException e) {
                                    // Bad details text is only logged. details stays null and
                                    // parsing goes on, so a malformed detail never fails the whole
                                    // reply.
                                    DLog.warnf("Could not parse error details: %s", jp.getValueAsString());
                                }
                            }
                            break;
                        default:
                            // Skips the whole nested object or array of an unknown field, so its
                            // inner tokens are not read as fields of this object.
                            jp.skipChildren();
                            break;
                    }
                }
                token = jp.nextToken();
            }

            return new ErrorData(code, message, details);
        }
    }

    private static class SuccessDataParser implements JacksonJsonStreamParser<String> {
        /**
         * Default used when capabilitySetId is missing or not a scalar. It keeps the result
         * non-null, and Parser relies on that to tell that a "success" branch was seen.
         */
        private static final String DEFAULT_CAPABILITY_SET_ID = "";

        /*
         * JSON format is:
         *     {"success": {"capabilitySetId": "some_capability_set_id"}}
         */
        @Nonnull
        @Override
        public String parse(@Nonnull final JsonParser jp) throws IOException, JsonContractException {
            // Fails with a contract error unless the caller has left the parser on the opening
            // brace of the "success" value.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            JsonToken token = jp.nextToken();
            String capabilitySetId = DEFAULT_CAPABILITY_SET_ID;

            while (JsonValidator.isInsideObject(token)) {
                if (token == JsonToken.FIELD_NAME) {
                    final String currentFieldName = jp.getCurrentName();
                    jp.nextToken();

                    switch (currentFieldName) {
                        case "capabilitySetId":
                            // The default-taking overload returns the default instead of null when
                            // the value is JSON null or not a scalar.
                            capabilitySetId = jp.getValueAsString(DEFAULT_CAPABILITY_SET_ID);
                            break;
                        default:
                            jp.skipChildren();
                            break;
                    }
                }
                token = jp.nextToken();
            }

            return capabilitySetId;
        }
    }

    /**
     * Top-level parser. It expects to be positioned on the root START_OBJECT.
     */
    public static class Parser implements JacksonJsonStreamParser<DCAPSResponse> {
        private final SuccessDataParser mSuccessDataParser = new SuccessDataParser();
        private final ErrorDataParser mErrorDataParser = new ErrorDataParser();

        @Nonnull
        @Override
        public DCAPSResponse parse(@Nonnull final JsonParser jp) throws IOException, JsonContractException {
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            JsonToken token = jp.nextToken();
            String capabilitySetId = null;
            ErrorData errorData = null;

            while (JsonValidator.isInsideObject(token)) {
                if (token == JsonToken.FIELD_NAME) {
                    final String currentFieldName = jp.getCurrentName();
                    // Advances onto the value's first token. This is the position both sub-parsers
                    // expect when they start.
                    jp.nextToken();

                    switch (currentFieldName) {
                        case "success":
                            // If "success" appears twice, the later value overwrites the earlier
                            // one. The same holds for "error".
                            capabilitySetId = mSuccessDataParser.parse(jp);
                            break;
                        case "error":
                            errorData = mErrorDataParser.parse(jp);
                            break;
                        default:
                            // Fields other than "success" and "error" are skipped whole, so extra
                            // top-level data is tolerated.
                            jp.skipChildren();
                            break;
                    }
                }
                token = jp.nextToken();
            }

            // Both branches are null only when neither field appeared. An empty object such as {}
            // ends here.
            if (capabilitySetId == null && errorData == null) {
                throw new JsonContractException("Received neither success nor failure in response", jp.getCurrentLocation());
            }

            // A reply that carries both branches breaks the either-or rule of DCAPSResponse, so it
            // is rejected rather than picking one.
            if (capabilitySetId != null && errorData != null) {
                throw new JsonContractException("Received both success and failure in response", jp.getCurrentLocation());
            }

            if (capabilitySetId != null) {
                return new DCAPSResponse(capabilitySetId);
            } else {
                return new DCAPSResponse(errorData);
            }
        }
    }
}
