/*
 * Holds an immutable pair of an UpdatePolicyType and a maxAgeSeconds count, read from JSON by a
 * nested Parser that fills a Builder. Each public parse opens a trace and delegates to a
 * parseInternal that walks the object's fields into the Builder. That method logs and skips fields
 * that break their contract, checks both fields, then calls build, whose constructor rejects a
 * null policy. Tile's parser uses this Parser for its timeToLive field.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * A value type: equality and hashing use both fields, and instances are created only through
 * Builder.build.
 */
public class TimeToLive {


    /**
     * Never null once constructed, because the constructor checks it.
     */
    public final UpdatePolicyType updatePolicy;

    /**
     * Not range-checked: the value is taken as parsed, and a field never set keeps the Builder's
     * default of 0.
     */
    public final int maxAgeSeconds;

    private TimeToLive(final Builder builder) {
        // Preconditions.checkNotNull throws NullPointerException with this message if the builder
        // has no policy, for example when the JSON lacked updatePolicy or its value was null or
        // failed to parse.
        this.updatePolicy = Preconditions.checkNotNull(builder.updatePolicy, "Unexpected null field: updatePolicy");
        this.maxAgeSeconds = builder.maxAgeSeconds;

    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if ( ! (obj instanceof TimeToLive))
            return false;
        TimeToLive other = (TimeToLive)obj;
        // Objects.equal boxes maxAgeSeconds before comparing, so two instances with the same
        // policy and 300 seconds are equal.
        return Objects.equal(this.updatePolicy, other.updatePolicy) &&
            Objects.equal(this.maxAgeSeconds, other.maxAgeSeconds);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.updatePolicy, this.maxAgeSeconds);
    }

    @Override
    public String toString() {
        // Prints both fields, such as maxAgeSeconds=300 after the policy, in the
        // class-name-and-braces form of toStringHelper.
        return MoreObjects.toStringHelper(this)
            .add("updatePolicy", this.updatePolicy)
            .add("maxAgeSeconds", this.maxAgeSeconds)
            .toString();
    }

    /**
     * A parser for {@link TimeToLive}.
     */
    public static class Parser extends JacksonJsonParserBase<TimeToLive>  {

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        /**
         * Parses an {@link TimeToLive} from a JsonNode.
         * @param jsonNode the node to parse.
         * @return a {@link TimeToLive}
         * @throws IOException
         */
        @Override
        @Nonnull
        public TimeToLive parse(@Nonnull final JsonNode jsonNode)
                throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // Traced as TimeToLive:ParseTree for trees and TimeToLive:Parse for streams; the
            // finally block ends the trace even if parsing throws.
            Object traceToken = proxy.beginTrace("TimeToLive:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                proxy.endTrace(traceToken);
            }
        }

        /**
         * Parses a {@link TimeToLive} from raw JSON.
         * @param jsonParser a JsonParser used to consume JSON and produce a {@link TimeToLive}.
         * @return a {@link TimeToLive}
         * @throws IOException, JsonParseException
         */
        @Override
        @Nonnull
        public TimeToLive parse(@Nonnull final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            Object traceToken = proxy.beginTrace("TimeToLive:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                proxy.endTrace(traceToken);
            }
        }

        /**
         * Created once per Parser and reused for every updatePolicy value it reads.
         */
        private final EnumParser<UpdatePolicyType> mUpdatePolicyTypeParser = EnumParser.newParser(UpdatePolicyType.class);

        /**
         * Consumes a JsonNode and produces an {@link TimeToLive}.
         * @param jsonNode a JsonNode to consume.
         * @return an {@link TimeToLive} parsed from jsonNode
         * @throws IOException
         */
        @Nonnull
        private TimeToLive parseInternal(@Nonnull final JsonNode jsonNode)
                throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(jsonNode, "TimeToLive");
            final Builder builder = new Builder();
            Iterator<String> fieldNames = jsonNode.fieldNames();
            while (fieldNames.hasNext()) {
                String fieldName = fieldNames.next();
                JsonNode fieldValue = jsonNode.get(fieldName);

                // Names other than the two known ones keep -1, match no case and are ignored.
                int tmpId = -1;
                try {
                    switch (fieldName) {
                        case "updatePolicy": tmpId = 0; break;
                        case "maxAgeSeconds": tmpId = 1; break;
                    }

                    switch (tmpId) {
                        case 0: //updatePolicy
                        {
                            UpdatePolicyType tmp = null;
                            // A null updatePolicy is stored as null here and rejected only later,
                            // at the post-loop check or in the constructor.
                            if ( ! fieldValue.isNull()) {
                                tmp = mUpdatePolicyTypeParser.parse(fieldValue);
                            }
                            builder.updatePolicy = tmp;
                            break;
                        }
                        case 1: //maxAgeSeconds
                        {
                            int tmp = 0;
                            // maxAgeSeconds is a primitive, so null throws. The catch logs it and
                            // the builder keeps its default of 0.
                            if (fieldValue.isNull()) {
                                throw new JsonContractException(
                                    "primitive field " + fieldName + " can't be null");
                            }
                            tmp = SimpleParsers.parsePrimitiveInt(fieldValue);
                            builder.maxAgeSeconds = tmp;
                            break;
                        }
                    }
                } catch (JsonContractException e) {
                    // Per-field recovery: only JsonContractException is logged and parsing
                    // continues; other exceptions leave the method.
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing TimeToLive so we may drop " +
                    "this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // If execution reaches build with updatePolicy still null, the constructor's
            // Preconditions check throws NullPointerException.
            JsonParsingUtils.checkNotNull(builder.updatePolicy, this, "updatePolicy");
            JsonParsingUtils.checkNotNull(builder.maxAgeSeconds, this, "maxAgeSeconds");
            return builder.build();
        }

        /**
         * Consumes a JsonParser and produces an {@link TimeToLive}.
         * @param jsonParser a JsonParser to consume.
         * @return an {@link TimeToLive} parsed from jsonParser
         * @throws IOException
         */
        @Nonnull
        private TimeToLive parseInternal(@Nonnull final JsonParser jsonParser)
            throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The caller must have positioned the parser on START_OBJECT already; this verifies it
            // without advancing.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            while (JsonValidator.isInsideObject(jsonParser.nextToken())) {
                if (jsonParser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }
                String fieldName = jsonParser.getCurrentName();
                // Moves to the value token; a repeated name is parsed again, and its last value
                // wins.
                jsonParser.nextToken();
                JsonToken fieldValue = jsonParser.getCurrentToken();

                int tmpId = -1;
                try {
                    switch (fieldName) {
                        case "updatePolicy": tmpId = 0; break;
                        case "maxAgeSeconds": tmpId = 1; break;
                    }

                    switch (tmpId) {
                        case 0: //updatePolicy
                        {
                            UpdatePolicyType tmp = null;
                            // A VALUE_NULL token is left in place, and the loop's next nextToken
                            // steps past it.
                            if (fieldValue != JsonToken.VALUE_NULL) {
                                tmp = mUpdatePolicyTypeParser.parse(jsonParser);
                            }
                            builder.updatePolicy = tmp;
                            break;
                        }
                        case 1: //maxAgeSeconds
                        {
                            int tmp = 0;
                            if (fieldValue == JsonToken.VALUE_NULL) {
                                throw new JsonContractException(
                                    "primitive field " + fieldName + " can't be null");
                            }
                            tmp = SimpleParsers.parsePrimitiveInt(jsonParser);
                            builder.maxAgeSeconds = tmp;
                            break;
                        }
                        // Unknown fields are consumed with skipChildren, so a nested object or
                        // array cannot be mistaken for this object's fields; a scalar needs no
                        // skipping.
                        default:
                            // unknown field: skip its value
                            jsonParser.skipChildren();
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing TimeToLive so we may " +
                    "drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.updatePolicy, this, "updatePolicy");
            JsonParsingUtils.checkNotNull(builder.maxAgeSeconds, this, "maxAgeSeconds");
            return builder.build();
        }
    }

    /**
     * A builder for {@link TimeToLive}.
     */
    public static class Builder {

        /**
         * Starts null and must be set before build, or the TimeToLive constructor throws
         * NullPointerException.
         */
        public UpdatePolicyType updatePolicy;

        /**
         * Defaults to 0 when the parser never assigns it.
         */
        public int maxAgeSeconds;


        public Builder() {


        }

        /**
         * @return A new {@link TimeToLive}.
         */
        public TimeToLive build() {
            // Each call makes a new TimeToLive from the builder's current values. The builder is
            // not reset, so it can be changed and built again.
            return new TimeToLive(this);
        }

    }

} // public class TimeToLive
