/*
 * Names a title by its id together with an owning application, and both reads it from JSON and
 * writes it as JSON. Parser fills a Builder from a Jackson tree or token stream, and Builder.build
 * wraps each field in a Guava Optional, so a missing, null or unparsable field is absent.
 * Generator writes a built object back out as one JSON object and leaves out the fields that are
 * absent.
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
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonGenerator;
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
 * A title whose download rights are to be released.
 */
public class OnDeviceDownloadToRemove {
    /**
     * Never null. Each is absent when the field was missing, null or failed to parse, or when it
     * was left unset on the Builder.
     */
    public final Optional<String> titleId;
    public final Optional<OwnerApplicationType> ownerApplication;

    /**
     * Takes the builder's two values once. Setting them again on the builder does not change this
     * object.
     */
    private OnDeviceDownloadToRemove(@Nonnull final Builder builder) {
        titleId = Optional.fromNullable(builder.titleId);
        ownerApplication = Optional.fromNullable(builder.ownerApplication);
    }

    /**
     * Equal when both titleId and ownerApplication match, where absent equals absent.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof OnDeviceDownloadToRemove)) {
            return false;
        }
        final OnDeviceDownloadToRemove other = (OnDeviceDownloadToRemove) obj;
        return Objects.equal(titleId, other.titleId)
            && Objects.equal(ownerApplication, other.ownerApplication);
    }

    /**
     * Uses the same two fields as equals, so equal objects hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(titleId, ownerApplication);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("titleId", titleId)
            .add("ownerApplication", ownerApplication)
            .toString();
    }

    /**
     * JSON parser for {@link OnDeviceDownloadToRemove}. A field that fails to parse is reported and left out;
     * a missing required field fails the whole object.
     */
    public static class Parser extends JacksonJsonParserBase<OnDeviceDownloadToRemove> {
        /**
         * The string parser is a static INSTANCE. The enum parser is built once per Parser and
         * reused.
         */
        private final SimpleParsers.StringParser mtitleIdParser;
        private final EnumParser<OwnerApplicationType> mownerApplicationParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            mtitleIdParser = SimpleParsers.StringParser.INSTANCE;
            mownerApplicationParser = EnumParser.newParser(OwnerApplicationType.class);
        }

        @Override
        @Nonnull
        public OnDeviceDownloadToRemove parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // The trace is ended in finally, even when parseInternal throws.
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("OnDeviceDownloadToRemove:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public OnDeviceDownloadToRemove parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The stream path has its own trace name, apart from the "ParseTree" path.
            final Object trace = proxy.beginTrace("OnDeviceDownloadToRemove:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private OnDeviceDownloadToRemove parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // The node must be a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "OnDeviceDownloadToRemove");
            final Builder builder = new Builder();
            // A tree keeps one value per field name, so each field is set at most once, and any
            // other name is ignored.
            for (final Iterator<String> names = node.fieldNames(); names.hasNext();) {
                final String currentName = names.next();
                final JsonNode value = node.get(currentName);
                try {
                    switch (currentName) {
                        case "titleId":
                            // A JSON null is never parsed. It leaves the field null, so it becomes
                            // absent. Example: {"titleId":"t1","ownerApplication":null} gives
                            // titleId "t1" and ownerApplication absent.
                            builder.titleId = value.isNull() ? null : mtitleIdParser.parse(value);
                            break;
                        case "ownerApplication":
                            builder.ownerApplication = value.isNull() ? null : mownerApplicationParser.parse(value);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // A rejected value is reported, and its field keeps its earlier value, null
                    // here. The loop goes on with the next name, while an IOException still ends
                    // the parse.
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing OnDeviceDownloadToRemove so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Nonnull
        private OnDeviceDownloadToRemove parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            // Precondition: the stream must be on this object's START_OBJECT token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            final Builder builder = new Builder();
            // Reads tokens until JsonValidator.isInsideObject says the object has closed. Only
            // field names are acted on.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentName = parser.getCurrentName();
                // Steps onto the value, so the sub-parser starts on its first token, and a JSON
                // null is found without calling it.
                final boolean isNull = parser.nextToken() == JsonToken.VALUE_NULL;
                try {
                    // Names are applied in stream order, so when a name repeats, the last value
                    // that parsed wins.
                    switch (currentName) {
                        case "titleId":
                            builder.titleId = isNull ? null : mtitleIdParser.parse(parser);
                            break;
                        case "ownerApplication":
                            builder.ownerApplication = isNull ? null : mownerApplicationParser.parse(parser);
                            break;
                        default:
                            // Skips a whole nested object or array under an unknown name, so names
                            // inside it are not read as fields of this object.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    // The failure is reported and the loop goes on with the next token. The field
                    // keeps its earlier value, which is null unless a repeated name already set
                    // it.
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing OnDeviceDownloadToRemove so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }
    }

    /**
     * Writes a {@link OnDeviceDownloadToRemove} as JSON; absent fields are left out.
     */
    public static class Generator implements JacksonJsonGenerator<OnDeviceDownloadToRemove> {
        /**
         * Writes exactly one complete object, from its start to its end, so it can sit as a value
         * inside a larger document. Example: titleId "t1" with ownerApplication absent writes
         * {"titleId":"t1"}; with both fields absent it writes {}.
         */
        @Override
        public void generate(@Nonnull final OnDeviceDownloadToRemove value, @Nonnull final JsonGenerator generator) throws IOException {
            generator.writeStartObject();
            // An absent field is left out entirely rather than written as null.
            if (value.titleId.isPresent()) {
                generator.writeFieldName("titleId");
                generator.writeString(value.titleId.get());
            }
            if (value.ownerApplication.isPresent()) {
                generator.writeFieldName("ownerApplication");
                // A new enum generator is made on each call in which ownerApplication is present.
                EnumGenerator.newGenerator(OwnerApplicationType.class).generate(value.ownerApplication.get(), generator);
            }
            generator.writeEndObject();
        }
    }

    /**
     * Builder class to help create a {@link OnDeviceDownloadToRemove}.
     */
    public static class Builder {
        /**
         * Public fields that start as null. Set the wanted ones and call build(); any field left
         * null is absent and Generator leaves it out.
         */
        public String titleId;
        public OwnerApplicationType ownerApplication;

        @Nonnull
        public OnDeviceDownloadToRemove build() {
            return new OnDeviceDownloadToRemove(this);
        }
    }
}
