/*
 * Models one live fragment map entry with a required path and domain, an optional url and a long
 * pollingInterval. Parser reads a JsonNode tree or a streaming JsonParser into a Builder,
 * reporting and skipping any field that fails to parse, then checks path and domain and builds.
 * Generator writes an instance back out as a JSON object in a fixed field order. Because
 * pollingInterval is a primitive, an absent, null or unparseable value leaves it at 0 rather than
 * failing the entry. Generator omits url when it is absent, and the parser reads a missing url as
 * absent, so absence survives a write and re-read.
 */
package com.amazon.avod.xray;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonGenerator;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleGenerators;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * XrayLiveFragmentMapEntry
 */
public class XrayLiveFragmentMapEntry  {
    /**
     * Builder for XrayLiveFragmentMapEntry.
     */
    public static class Builder {
        /**
         * Null means "not given"; path and domain must be set before build, and url may stay null.
         */
        public String path;
        public String url;
        /**
         * Primitive, so it starts at 0 and stays 0 unless a pollingInterval value parses. Nothing
         * marks it as unset, so 0 from the input and 0 from a missing key look the same.
         */
        public long pollingInterval;
        public String domain;

        /**
         * @return A new instance of XrayLiveFragmentMapEntry.
         */
        public XrayLiveFragmentMapEntry build() {
            // Creates a fresh instance each call and throws NullPointerException naming path or
            // domain if either is still null.
            return new XrayLiveFragmentMapEntry(this);
        }
    }

    /**
     * Private constructor.
     */
    private XrayLiveFragmentMapEntry(final Builder builder) {
        // path and domain are checked for null, and url is wrapped so null becomes absent.
        // pollingInterval is copied as is, with no range check, so 0 or a negative value is kept.
        path = Preconditions.checkNotNull(builder.path, "Unexpected null field: path");
        url = Optional.fromNullable(builder.url);
        pollingInterval = builder.pollingInterval;
        domain = Preconditions.checkNotNull(builder.domain, "Unexpected null field: domain");
    }

    /**
     * Value equality over all four fields. Objects.equal boxes pollingInterval, so two entries
     * with interval 5 compare equal by value, not by reference.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof XrayLiveFragmentMapEntry)) {
            return false;
        }

        final XrayLiveFragmentMapEntry other = (XrayLiveFragmentMapEntry)o;
        return Objects.equal(path, other.path)
            && Objects.equal(url, other.url)
            && Objects.equal(pollingInterval, other.pollingInterval)
            && Objects.equal(domain, other.domain);
    }

    /**
     * Uses the same four fields as equals, keeping hash codes consistent with equality.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(path, url, pollingInterval, domain);
    }

    /**
     * Prints all four fields, with url shown as an Optional.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("path", path)
            .add("url", url)
            .add("pollingInterval", pollingInterval)
            .add("domain", domain)
            .toString();
    }

    /**
     * Parser for XrayLiveFragmentMapEntry.
     */
    public static class Parser extends JacksonJsonParserBase<XrayLiveFragmentMapEntry> {
        // Parsers for concrete types
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

        /**
         * The ObjectMapper is only handed to JacksonJsonParserBase.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        /**
         * Traces the tree parse as "XrayLiveFragmentMapEntry:ParseTree" and ends the trace in
         * finally, even on failure.
         */
        @Override
        @Nonnull
        public XrayLiveFragmentMapEntry parse(@Nonnull final JsonNode rootNode) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            Object traceToken = proxy.beginTrace("XrayLiveFragmentMapEntry:ParseTree");
            try {
                return parseInternal(rootNode);
            } finally {
                proxy.endTrace(traceToken);
            }
        }

        /**
         * Traced as "XrayLiveFragmentMapEntry:Parse". The parser must already be positioned on
         * START_OBJECT.
         */
        @Override
        @Nonnull
        public XrayLiveFragmentMapEntry parse(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            Object traceToken = proxy.beginTrace("XrayLiveFragmentMapEntry:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                proxy.endTrace(traceToken);
            }
        }

        @Nonnull
        private XrayLiveFragmentMapEntry parseInternal(@Nonnull final JsonNode rootNode) throws IOException, JsonContractException {
            // A non-object node is rejected before any field is read.
            JsonParsingUtils.throwIfNotObject(rootNode, "XrayLiveFragmentMapEntry");

            final Builder builder = new Builder();

            // Unmatched field names have no case and are ignored.
            for (final Iterator<String> fieldNameIterator = rootNode.fieldNames(); fieldNameIterator.hasNext();) {
                final String fieldName = fieldNameIterator.next();
                final JsonNode fieldNode = rootNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "path":
                            builder.path = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "url":
                            builder.url = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "pollingInterval":
                            // A null interval is turned into a JsonContractException, which the
                            // catch below reports, and the builder keeps 0. For example,
                            // {"path":"p","domain":"d","pollingInterval":null} still builds, with
                            // pollingInterval 0.
                            if (fieldNode.isNull()) {
                                throw new JsonContractException("primitive field pollingInterval can't be null");
                            }
                            builder.pollingInterval = SimpleParsers.parsePrimitiveLong(fieldNode);
                            break;
                        case "domain":
                            builder.domain = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                    }
                } catch (final JsonContractException ex) {
                    // The failing field is reported and left at its earlier value, and the loop
                    // moves on to the next key.
                    ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing XrayLiveFragmentMapEntry so we may drop this from the response (if field was required). Will try to continue parsing." );
                }
            }
            // path and domain are checked only after all keys are read, since they can appear
            // anywhere in the object.
            JsonParsingUtils.checkNotNull(builder.path, this, "path");
            JsonParsingUtils.checkNotNull(builder.domain, this, "domain");

            return builder.build();
        }

        @Nonnull
        private XrayLiveFragmentMapEntry parseInternal(@Nonnull final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // Any current token other than START_OBJECT fails before a Builder field is touched.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);

            // Steps through tokens until isInsideObject rejects one, acting only on FIELD_NAME
            // tokens.
            for (JsonToken token = jsonParser.nextToken(); JsonValidator.isInsideObject(token); token = jsonParser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName = jsonParser.getCurrentName();
                // Moves onto the value so that fieldToken and the parse calls below see the value,
                // not the name.
                jsonParser.nextToken();
                final JsonToken fieldToken = jsonParser.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "path":
                            builder.path = fieldToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jsonParser);
                            break;
                        case "url":
                            builder.url = fieldToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jsonParser);
                            break;
                        case "pollingInterval":
                            // Same null rule as the tree path: the exception is caught below and
                            // pollingInterval stays 0.
                            if (fieldToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field pollingInterval can't be null");
                            }
                            builder.pollingInterval = SimpleParsers.parsePrimitiveLong(jsonParser);
                            break;
                        case "domain":
                            builder.domain = fieldToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jsonParser);
                            break;


                        default:
                            // Consumes an unknown field's whole value, so tokens nested inside it
                            // are not read as fields of this entry.
                            jsonParser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException ex) {
                    ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing XrayLiveFragmentMapEntry so we may drop this from the response (if field was required). Will try to continue parsing." );
                }
            }

            // Same required checks as the tree path; a missing path or domain fails either way.
            JsonParsingUtils.checkNotNull(builder.path, this, "path");
            JsonParsingUtils.checkNotNull(builder.domain, this, "domain");

            return builder.build();
        }
    }

    /**
     * Generator for XrayLiveFragmentMapEntry.
     */
    public static class Generator implements JacksonJsonGenerator<XrayLiveFragmentMapEntry> {
        private final SimpleGenerators.StringGenerator mStringGenerator = SimpleGenerators.StringGenerator.INSTANCE;

        /**
         * Writes path, url, pollingInterval and domain in that order. path, pollingInterval and
         * domain are always written, because a built entry cannot hold a null path or domain.
         */
        @Override
        public void generate(@Nonnull final XrayLiveFragmentMapEntry value, @Nonnull final JsonGenerator generator) throws IOException {
            generator.writeStartObject();
            generator.writeFieldName("path");
            mStringGenerator.generate(value.path, generator);
            // url is written only when present, so an absent url produces no key at all rather
            // than a JSON null.
            if (value.url.isPresent()) {
                generator.writeFieldName("url");
                mStringGenerator.generate(value.url.get(), generator);
            }
            generator.writeFieldName("pollingInterval");
            // Written even when it is 0, so output always carries an interval.
            SimpleGenerators.LongGenerator.INSTANCE.generate(value.pollingInterval, generator);
            generator.writeFieldName("domain");
            mStringGenerator.generate(value.domain, generator);
            generator.writeEndObject();
        }
    }

    public final String path;

    public final Optional<String> url;

    /**
     * 0 when the input lacked a usable value; see the Builder field.
     */
    public final long pollingInterval;

    public final String domain;

}
