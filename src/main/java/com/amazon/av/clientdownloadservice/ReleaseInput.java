/*
 * Holds the optional list of titles sent in a release request and converts it to and from JSON.
 * Parser reads either a tree node or a streaming parser into a Builder, one field at a time.
 * Builder.build wraps each field in an Optional, so a missing key and an explicit null both end up
 * absent. Unknown keys are ignored, and a field whose value breaks the JSON contract is reported
 * and keeps whatever it held before. Generator writes the object back and leaves out absent
 * fields.
 */
package com.amazon.av.clientdownloadservice;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonGenerator;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Body of a release call: the titles to release.
 */
public class ReleaseInput {
    /**
     * Absent when the key was missing, null or failed to parse, so callers check isPresent before
     * reading the list.
     */
    public final Optional<ImmutableList<OnDeviceDownloadToRemove>> titles;

    private ReleaseInput(@Nonnull final Builder builder) {
        // fromNullable turns the builder's null into absent, so this field itself is never null.
        titles = Optional.fromNullable(builder.titles);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ReleaseInput)) {
            return false;
        }
        final ReleaseInput other = (ReleaseInput) obj;
        // Compares the Optionals. Two inputs with absent titles are equal, and present lists are
        // compared element by element.
        return Objects.equal(titles, other.titles);
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, so equal inputs give equal hash
        // codes.
        return Objects.hashCode(titles);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("titles", titles)
            .toString();
    }

    /**
     * JSON parser for {@link ReleaseInput}. A field that fails to parse is reported and left out;
     * a missing required field fails the whole object.
     */
    public static class Parser extends JacksonJsonParserBase<ReleaseInput> {
        private final ListParser<OnDeviceDownloadToRemove> mtitlesParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            // Built once per Parser and reused for every parse; each element of the titles array
            // is handed to the OnDeviceDownloadToRemove parser.
            mtitlesParser = ListParser.newParser(new OnDeviceDownloadToRemove.Parser(mapper));
        }

        @Override
        @Nonnull
        public ReleaseInput parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The trace is ended in finally, so it closes even when parsing throws.
            final Object trace = proxy.beginTrace("ReleaseInput:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public ReleaseInput parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("ReleaseInput:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private ReleaseInput parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // A node that is not a JSON object fails here before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "ReleaseInput");
            final Builder builder = new Builder();
            for (final Iterator<String> names = node.fieldNames(); names.hasNext();) {
                final String currentName = names.next();
                final JsonNode value = node.get(currentName);
                try {
                    switch (currentName) {
                        case "titles":
                            // An explicit null leaves titles null, which build turns into absent.
                            // Any other value goes to the list parser.
                            builder.titles = value.isNull() ? null : mtitlesParser.parse(value);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Only contract errors are caught. The failing field keeps its earlier value
                    // and the loop moves on to the next name. An IOException still leaves the
                    // method.
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing ReleaseInput so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Nonnull
        private ReleaseInput parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            // The parser must already sit on the object's opening brace. The loop's first
            // nextToken then moves to the first field name or to the closing brace.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            final Builder builder = new Builder();
            // Runs until isInsideObject reports the token that ends this object. Tokens other than
            // field names are passed over.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentName = parser.getCurrentName();
                // Advances from the name to its value token and records whether it is a JSON null
                // before any sub-parser sees it.
                final boolean isNull = parser.nextToken() == JsonToken.VALUE_NULL;
                try {
                    switch (currentName) {
                        case "titles":
                            // With a repeated key, the last value that parses wins:
                            // {"titles":[…],"titles":null} ends with titles absent.
                            builder.titles = isNull ? null : mtitlesParser.parse(parser);
                            break;
                        default:
                            // skipChildren jumps over a nested object or array and does nothing on
                            // a scalar, so the next nextToken lands past the unknown value.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing ReleaseInput so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }
    }

    /**
     * Writes a {@link ReleaseInput} as JSON; absent fields are left out.
     */
    public static class Generator implements JacksonJsonGenerator<ReleaseInput> {
        @Override
        public void generate(@Nonnull final ReleaseInput value, @Nonnull final JsonGenerator generator) throws IOException {
            generator.writeStartObject();
            // Absent titles write no key at all rather than a null.
            if (value.titles.isPresent()) {
                generator.writeFieldName("titles");
                generator.writeStartArray();
                for (final OnDeviceDownloadToRemove title : value.titles.get()) {
                    // Writes each title as one element of the same open array, creating a fresh
                    // element generator per title.
                    new OnDeviceDownloadToRemove.Generator().generate(title, generator);
                }
                generator.writeEndArray();
            }
            generator.writeEndObject();
        }
    }

    /**
     * Builder class to help create a {@link ReleaseInput}.
     */
    public static class Builder {
        /**
         * Left null unless set. build wraps the reference it holds at that moment, so reassigning
         * this field afterwards does not change an input already built.
         */
        public ImmutableList<OnDeviceDownloadToRemove> titles;

        @Nonnull
        public ReleaseInput build() {
            return new ReleaseInput(this);
        }
    }
}
