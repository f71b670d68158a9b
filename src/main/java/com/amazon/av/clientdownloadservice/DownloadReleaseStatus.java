/*
 * Pairs an optional response status with an optional error code, both enum values, and parses them
 * from JSON. Both public parse methods open a ServiceTypesProxy trace and delegate to a
 * parseInternal overload. One overload walks a JsonNode tree and the other reads a streaming
 * JsonParser. Each fills a Builder, whose null fields become absent Optionals in the constructor.
 * Nothing here ties the two fields together, so a status without an error code, or the reverse, is
 * accepted as it stands.
 */
package com.amazon.av.clientdownloadservice;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Outcome of releasing one title.
 */
public class DownloadReleaseStatus {
    /**
     * Each is absent when its key is missing, holds JSON null or fails enum parsing.
     */
    public final Optional<ResponseStatusType> status;
    public final Optional<ErrorCodeType> errorCode;

    private DownloadReleaseStatus(@Nonnull final Builder builder) {
        status = Optional.fromNullable(builder.status);
        errorCode = Optional.fromNullable(builder.errorCode);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof DownloadReleaseStatus)) {
            return false;
        }
        final DownloadReleaseStatus other = (DownloadReleaseStatus) obj;
        // Two statuses are equal when both fields match, and two absent fields count as a match.
        return Objects.equal(status, other.status)
            && Objects.equal(errorCode, other.errorCode);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(status, errorCode);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("status", status)
            .add("errorCode", errorCode)
            .toString();
    }

    /**
     * JSON parser for {@link DownloadReleaseStatus}. A field that fails to parse is reported and left out;
     * a missing required field fails the whole object.
     */
    public static class Parser extends JacksonJsonParserBase<DownloadReleaseStatus> {
        private final EnumParser<ResponseStatusType> mstatusParser;
        private final EnumParser<ErrorCodeType> merrorCodeParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            // One EnumParser is built per enum class when the Parser is created, and it is reused
            // for each object read.
            mstatusParser = EnumParser.newParser(ResponseStatusType.class);
            merrorCodeParser = EnumParser.newParser(ErrorCodeType.class);
        }

        @Override
        @Nonnull
        public DownloadReleaseStatus parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The trace is ended in the finally block, so it closes even when parseInternal
            // throws.
            final Object trace = proxy.beginTrace("DownloadReleaseStatus:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public DownloadReleaseStatus parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("DownloadReleaseStatus:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private DownloadReleaseStatus parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "DownloadReleaseStatus");
            final Builder builder = new Builder();
            for (final Iterator<String> names = node.fieldNames(); names.hasNext();) {
                final String currentName = names.next();
                // Unknown keys fall to default and are ignored, so extra fields in the JSON do not
                // stop parsing.
                final JsonNode value = node.get(currentName);
                try {
                    switch (currentName) {
                        case "status":
                            // JSON null bypasses the enum parser and leaves the field null, so
                            // {"status": null} gives an absent status rather than an error.
                            builder.status = value.isNull() ? null : mstatusParser.parse(value);
                            break;
                        case "errorCode":
                            builder.errorCode = value.isNull() ? null : merrorCodeParser.parse(value);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // The failure is reported and the loop continues with the next key. The failed
                    // field stays null, so, for example, a bad "errorCode" beside a valid "status"
                    // gives a result with only status present.
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing DownloadReleaseStatus so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Nonnull
        private DownloadReleaseStatus parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            // Precondition: the parser must sit on the object's START_OBJECT. The loop then reads
            // tokens until isInsideObject reports that the object has ended.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            final Builder builder = new Builder();
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentName = parser.getCurrentName();
                // This advances onto the value token, so the enum parsers start on the value
                // itself, and a null value is seen without calling them.
                final boolean isNull = parser.nextToken() == JsonToken.VALUE_NULL;
                try {
                    switch (currentName) {
                        case "status":
                            builder.status = isNull ? null : mstatusParser.parse(parser);
                            break;
                        case "errorCode":
                            builder.errorCode = isNull ? null : merrorCodeParser.parse(parser);
                            break;
                        default:
                            // Skipping an unknown field's nested object or array keeps its inner
                            // field names from being read as fields of this object. On a scalar
                            // value it does nothing.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    // If the failure left the parser at the start of an object or array, this
                    // moves past it so the loop resumes at the next field.
                    parser.skipChildren();
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing DownloadReleaseStatus so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }
    }

    /**
     * Builder class to help create a {@link DownloadReleaseStatus}.
     */
    public static class Builder {
        /**
         * These are public and mutable so the parser can set them directly; null stands for
         * absent.
         */
        public ResponseStatusType status;
        public ErrorCodeType errorCode;

        @Nonnull
        public DownloadReleaseStatus build() {
            return new DownloadReleaseStatus(this);
        }
    }
}
