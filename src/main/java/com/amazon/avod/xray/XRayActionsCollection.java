/*
 * Holds a required nextUrl string, a required list of XRayActions, an optional nextPath and a
 * pollingIntervalMillis value, and builds them from JSON. Parsing descends three levels: this
 * Parser hands actionsList to a ListParser over XRayActions.Parser, which in turn uses a
 * ListParser over XRayBaseAction.Parser. At each level, both parse entry points trace their work
 * and a per-call Builder collects fields in whatever order they appear. A field that fails to
 * parse is logged and skipped. nextUrl and actionsList must be non-null before build runs.
 */
package com.amazon.avod.xray;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;

public class XRayActionsCollection {

    /**
     * Required: the constructor null-checks it.
     */
    public final String nextUrl;
    /**
     * Required as well, and immutable once built.
     */
    public final ImmutableList<XRayActions> actionsList;

    /**
     * Absent when the JSON omitted nextPath or set it to null. The field itself is never null,
     * because the constructor wraps the builder value with Optional.fromNullable.
     */
    public final Optional<String> nextPath;

    /**
     * Duration (in milliseconds) that the client should wait before requesting the next batch of XRay actions.
     */
    public final long pollingIntervalMillis;

    /**
     * Only nextPath tolerates a null builder value. A null nextUrl or actionsList throws
     * NullPointerException naming the field.
     */
    private XRayActionsCollection(@Nonnull final Builder builder) {
        nextUrl = Preconditions.checkNotNull(builder.nextUrl, "Unexpected null field: nextUrl");
        actionsList = Preconditions.checkNotNull(builder.actionsList, "Unexpected null field: actionsList");
        nextPath = Optional.fromNullable(builder.nextPath);
        // This is a primitive long, so it is copied without a check, and an interval that was
        // never set arrives here as 0.
        pollingIntervalMillis = builder.pollingIntervalMillis;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof XRayActionsCollection)) {
            return false;
        }

        final XRayActionsCollection other = (XRayActionsCollection) obj;
        // Compares all four fields, and nextPath is compared as an Optional, so an absent nextPath
        // differs from any present one. Keep this list in step with hashCode.
        return Objects.equal(nextUrl, other.nextUrl) && Objects.equal(actionsList, other.actionsList) && Objects.equal(nextPath, other.nextPath) && Objects.equal(pollingIntervalMillis, other.pollingIntervalMillis);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(nextUrl, actionsList, nextPath, pollingIntervalMillis);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("nextUrl", nextUrl)
                .add("actionsList", actionsList)
                .add("nextPath", nextPath)
                .add("pollingIntervalMillis", pollingIntervalMillis)
                .toString();
    }

    /** Parses JSON into an instance of {@code XRayActionsCollection}. This class is thread-safe. */
    public static class Parser extends JacksonJsonParserBase<XRayActionsCollection> {

        /**
         * Created once per Parser and reused for every parse call, like the string parser below.
         */
        private final ListParser<XRayActions> mActionsListParser;

        private final SimpleParsers.StringParser mStringParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            // Each XRayActions.Parser built here creates its own list parser for actions, and all
            // of them share this mapper.
            mActionsListParser = ListParser.newParser(new XRayActions.Parser(mapper));
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        @Nonnull
        public XRayActionsCollection parse(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The finally block below hands this token to endTrace even if parsing throws, so
            // every begun trace is ended.
            final Object token = proxy.beginTrace("XRayActionsCollection:ParseTree");

            try {
                return parseInternal(tree);
            } finally {
                proxy.endTrace(token);
            }

        }

        @Override
        @Nonnull
        public XRayActionsCollection parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object token = proxy.beginTrace("XRayActionsCollection:Parse");

            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(token);
            }

        }

        @Nonnull
        private XRayActionsCollection parseInternal(@Nonnull final JsonNode tree) throws IOException, JsonContractException {

            // Fails fast on a non-object node before any field is read.
            JsonParsingUtils.throwIfNotObject(tree, "XRayActionsCollection");

            // A new Builder per call keeps concurrent parses on one Parser from sharing mutable
            // state.
            final Builder builder = new Builder();

            for (Iterator<String> iter = tree.fieldNames(); iter.hasNext(); ) {
                final String fieldName = iter.next();
                final JsonNode node = tree.get(fieldName);

                try {
                    switch (fieldName) {
                        case "nextUrl":
                            builder.nextUrl = node.isNull() ? null : mStringParser.parse(node);
                            break;
                        case "actionsList":
                            // If any nested XRayActions fails its own checks and the list parser
                            // throws JsonContractException, actionsList stays null and the whole
                            // collection is rejected after the loop.
                            builder.actionsList = node.isNull() ? null : mActionsListParser.parse(node);
                            break;
                        case "nextPath":
                            // nextPath may be null without error. A JSON null simply leaves it
                            // absent in the built object.
                            builder.nextPath = node.isNull() ? null : mStringParser.parse(node);
                            break;
                        case "pollingIntervalMillis":
                            // A null interval is reported as a bad field and skipped, so
                            // pollingIntervalMillis keeps its earlier value. For example,
                            // "pollingIntervalMillis": null with no other occurrence yields an
                            // interval of 0.
                            if (node.isNull()) {
                                throw new JsonContractException("primitive field pollingIntervalMillis can't be null");
                            }

                            builder.pollingIntervalMillis = SimpleParsers.parsePrimitiveLong(node);
                            break;
                    }
                } catch (JsonContractException e) {
                    // Only JsonContractException is logged and skipped here. An IOException from a
                    // nested parser still propagates.
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing XRayActionsCollection so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // nextPath is not checked, so only nextUrl or actionsList can cause a rejection at
            // this point. A key repeated in the input keeps the last value that parsed.
            JsonParsingUtils.checkNotNull(builder.nextUrl, this, "nextUrl");
            JsonParsingUtils.checkNotNull(builder.actionsList, this, "actionsList");
            JsonParsingUtils.checkNotNull(builder.pollingIntervalMillis, this, "pollingIntervalMillis");

            return builder.build();

        }

        @Nonnull
        private XRayActionsCollection parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {

            final Builder builder = new Builder();

            // Precondition: the caller must have positioned the parser on this object's
            // START_OBJECT token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            JsonToken token;
            while (JsonValidator.isInsideObject(token = parser.nextToken())) {

                // Only a FIELD_NAME token starts a member, so any other token at this level is
                // passed over.
                if (token != JsonToken.FIELD_NAME)
                    continue;

                final String fieldName = parser.getCurrentName();
                parser.nextToken();
                // Now on the value, so fieldNameToken is the value's token, and it decides the
                // null handling below.
                final JsonToken fieldNameToken = parser.getCurrentToken();

                try {
                    switch (fieldName) {
                        case "nextUrl":
                            builder.nextUrl = fieldNameToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        case "actionsList":
                            // The streaming list parser starts from the current value token, so no
                            // extra advance happens before it.
                            builder.actionsList = fieldNameToken == JsonToken.VALUE_NULL ? null : mActionsListParser.parse(parser);
                            break;
                        case "nextPath":
                            builder.nextPath = fieldNameToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        case "pollingIntervalMillis":
                            // Mirrors the tree path: a null interval is logged via the catch and
                            // the Builder's 0 default remains.
                            if (fieldNameToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field pollingIntervalMillis can't be null");
                            }

                            builder.pollingIntervalMillis = SimpleParsers.parsePrimitiveLong(parser);
                            break;
                        default:
                            // Unknown members are skipped whole, so nested objects or arrays
                            // inside them cannot be mistaken for fields of this collection.
                            parser.skipChildren();
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing XRayActionsCollection so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Same required-field checks as the tree path, so both input forms accept and reject
            // the same objects.
            JsonParsingUtils.checkNotNull(builder.nextUrl, this, "nextUrl");
            JsonParsingUtils.checkNotNull(builder.actionsList, this, "actionsList");
            JsonParsingUtils.checkNotNull(builder.pollingIntervalMillis, this, "pollingIntervalMillis");

            return builder.build();

        }
    }

    /**
     * Parser sets the public fields directly and in any order. build is where the null checks take
     * effect.
     */
    public static class Builder {
        public String nextUrl;
        public ImmutableList<XRayActions> actionsList;

        /**
         * May stay null, and build turns it into an absent Optional.
         */
        public String nextPath;

        /**
         * Duration (in milliseconds) that the client should wait before requesting the next batch of XRay actions.
         */
        public long pollingIntervalMillis;

        @Nonnull
        public XRayActionsCollection build() {
            return new XRayActionsCollection(this);
        }
    }
}
