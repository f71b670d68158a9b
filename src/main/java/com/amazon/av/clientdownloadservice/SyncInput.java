/*
 * Holds what a sync request reports, the downloads on the device, the owning app and the download
 * settings, and converts it to and from JSON. Each of the three is optional. Parser reads a tree
 * node or a streaming parser, sends each known key to its own sub-parser and stores the result on
 * a Builder. Builder.build wraps every field in an Optional, so missing, null and unparseable
 * fields all end absent. Keys may come in any order, unknown keys are ignored, and one bad field
 * does not stop the others from being read. Generator writes the present fields in a fixed order:
 * downloads, ownerApplication, downloadsSettings.
 */
package com.amazon.av.clientdownloadservice;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumGenerator;
import com.amazon.avod.util.json.EnumParser;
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
 * Body of a sync call: the downloads on the device.
 */
public class SyncInput {
    /**
     * Absent when the key was missing, null or failed to parse.
     */
    public final Optional<ImmutableList<OnDeviceDownload>> downloads;
    /**
     * Filled by the enum parser from the JSON value; absent under the same conditions as the other
     * fields.
     */
    public final Optional<OwnerApplicationType> ownerApplication;
    public final Optional<DownloadsSettings> downloadsSettings;

    private SyncInput(@Nonnull final Builder builder) {
        downloads = Optional.fromNullable(builder.downloads);
        ownerApplication = Optional.fromNullable(builder.ownerApplication);
        // Each field is wrapped on its own, so one absent field does not affect the other two.
        downloadsSettings = Optional.fromNullable(builder.downloadsSettings);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SyncInput)) {
            return false;
        }
        final SyncInput other = (SyncInput) obj;
        // All three fields must match. Two inputs that both lack ownerApplication can still be
        // equal if the other two fields match.
        return Objects.equal(downloads, other.downloads)
            && Objects.equal(ownerApplication, other.ownerApplication)
            && Objects.equal(downloadsSettings, other.downloadsSettings);
    }

    @Override
    public int hashCode() {
        // Built from the same three fields equals compares, keeping equal inputs' hash codes
        // equal.
        return Objects.hashCode(downloads, ownerApplication, downloadsSettings);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("downloads", downloads)
            .add("ownerApplication", ownerApplication)
            .add("downloadsSettings", downloadsSettings)
            .toString();
    }

    /**
     * JSON parser for {@link SyncInput}. A field that fails to parse is reported and left out;
     * a missing required field fails the whole object.
     */
    public static class Parser extends JacksonJsonParserBase<SyncInput> {
        private final ListParser<OnDeviceDownload> mdownloadsParser;
        private final EnumParser<OwnerApplicationType> mownerApplicationParser;
        private final DownloadsSettings.Parser mdownloadsSettingsParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            // All three sub-parsers are built once here from the same mapper and reused across
            // every parse call.
            mdownloadsParser = ListParser.newParser(new OnDeviceDownload.Parser(mapper));
            // Bound to OwnerApplicationType, so the value is matched against that enum's
            // constants.
            mownerApplicationParser = EnumParser.newParser(OwnerApplicationType.class);
            mdownloadsSettingsParser = new DownloadsSettings.Parser(mapper);
        }

        @Override
        @Nonnull
        public SyncInput parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The trace is closed in finally even when parsing throws.
            final Object trace = proxy.beginTrace("SyncInput:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public SyncInput parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("SyncInput:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private SyncInput parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Anything other than a JSON object fails here, before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "SyncInput");
            final Builder builder = new Builder();
            // Each key writes only its own builder field, so the order of keys in the node does
            // not change the result.
            for (final Iterator<String> names = node.fieldNames(); names.hasNext();) {
                final String currentName = names.next();
                final JsonNode value = node.get(currentName);
                try {
                    switch (currentName) {
                        case "downloads":
                            builder.downloads = value.isNull() ? null : mdownloadsParser.parse(value);
                            break;
                        case "ownerApplication":
                            // JSON null is kept as null, which build turns into an absent owner.
                            builder.ownerApplication = value.isNull() ? null : mownerApplicationParser.parse(value);
                            break;
                        case "downloadsSettings":
                            // A settings object is parsed by the DownloadsSettings parser; null
                            // leaves it absent.
                            builder.downloadsSettings = value.isNull() ? null : mdownloadsSettingsParser.parse(value);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // The failing field stays null and the loop continues, so the other fields
                    // still parse and build returns a SyncInput with that field absent.
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing SyncInput so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Nonnull
        private SyncInput parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            // The caller must leave the stream on this object's opening brace; the first nextToken
            // below then reaches the first key.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            final Builder builder = new Builder();
            // Stops at the token isInsideObject treats as the end of this object; non-name tokens
            // are passed over.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentName = parser.getCurrentName();
                // Steps onto the value and records a JSON null so no sub-parser is called for it.
                final boolean isNull = parser.nextToken() == JsonToken.VALUE_NULL;
                try {
                    switch (currentName) {
                        case "downloads":
                            // With a repeated key the later successful value replaces the earlier
                            // one, and a later null clears it.
                            builder.downloads = isNull ? null : mdownloadsParser.parse(parser);
                            break;
                        case "ownerApplication":
                            builder.ownerApplication = isNull ? null : mownerApplicationParser.parse(parser);
                            break;
                        case "downloadsSettings":
                            builder.downloadsSettings = isNull ? null : mdownloadsSettingsParser.parse(parser);
                            break;
                        default:
                            // Unknown keys are skipped; skipChildren passes a whole nested object
                            // or array and is a no-op on a scalar.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    // The field keeps whatever an earlier occurrence of the same key stored, or
                    // null, and parsing goes on with the next key.
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing SyncInput so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }
    }

    /**
     * Writes a {@link SyncInput} as JSON; absent fields are left out.
     */
    public static class Generator implements JacksonJsonGenerator<SyncInput> {
        @Override
        public void generate(@Nonnull final SyncInput value, @Nonnull final JsonGenerator generator) throws IOException {
            generator.writeStartObject();
            // Absent downloads write no key; a present list writes an array, one element per
            // download.
            if (value.downloads.isPresent()) {
                generator.writeFieldName("downloads");
                generator.writeStartArray();
                for (final OnDeviceDownload download : value.downloads.get()) {
                    new OnDeviceDownload.Generator().generate(download, generator);
                }
                generator.writeEndArray();
            }
            if (value.ownerApplication.isPresent()) {
                generator.writeFieldName("ownerApplication");
                // Writes the enum's string value using a generator created for this call.
                EnumGenerator.newGenerator(OwnerApplicationType.class).generate(value.ownerApplication.get(), generator);
            }
            if (value.downloadsSettings.isPresent()) {
                generator.writeFieldName("downloadsSettings");
                // Nested settings are written as an object by the DownloadsSettings generator.
                new DownloadsSettings.Generator().generate(value.downloadsSettings.get(), generator);
            }
            // Closes the object whether zero, one or all three fields were written.
            generator.writeEndObject();
        }
    }

    /**
     * Builder class to help create a {@link SyncInput}.
     */
    public static class Builder {
        /**
         * The three builder fields stay null until assigned; build wraps each one independently.
         */
        public ImmutableList<OnDeviceDownload> downloads;
        public OwnerApplicationType ownerApplication;
        public DownloadsSettings downloadsSettings;

        @Nonnull
        public SyncInput build() {
            return new SyncInput(this);
        }
    }
}
