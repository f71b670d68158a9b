/*
 * Parses a JSON object, from a Jackson tree or a streaming parser, into an immutable
 * PlaylistComponent holding a list of linear assets and an integer sequence. The Parser fills a
 * Builder's public nullable fields, and build() wraps each one in an Optional. A missing key, a
 * JSON null or a field that fails its contract therefore leaves that field absent. Contract
 * failures on a single field are reported through ServiceTypesProxy, and parsing continues with
 * the next member.
 */
package com.amazon.urlvending;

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
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Instances cannot change once built, and the only way to get one is Builder.build().
 */
public class PlaylistComponent {
    @Nonnull
    public final Optional<ImmutableList<LinearAsset>> linearAssets;
    /**
     * Absent unless the "sequence" value was accepted by the integer parser; for example,
     * {"sequence": 3} gives Optional.of(3) and {"sequence": null} gives absent.
     */
    @Nonnull
    public final Optional<Integer> sequence;

    private PlaylistComponent(@Nonnull final Builder builder) {
        linearAssets = Optional.fromNullable(builder.linearAssets);
        sequence = Optional.fromNullable(builder.sequence);
    }

    /**
     * Both Optionals must match, so two components lacking linearAssets are equal only if their
     * sequences are also equal or both absent.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof PlaylistComponent)) {
            return false;
        }
        final PlaylistComponent other = (PlaylistComponent) obj;
        return Objects.equal(linearAssets, other.linearAssets)
            && Objects.equal(sequence, other.sequence);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(linearAssets,
                                sequence);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                          .add("linearAssets", linearAssets)
                          .add("sequence", sequence)
                          .toString();
    }

    /**
     * build() reads the fields at the moment it is called, so setting a field afterward does not
     * affect instances already made.
     */
    public static class Builder {
        public ImmutableList<LinearAsset> linearAssets;
        public Integer sequence;
        /**
         * Build new instance of PlaylistComponent.
         * @return new instance of PlaylistComponent.
         */
        public PlaylistComponent build() {
            return new PlaylistComponent(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<PlaylistComponent> {
        private final ListParser<LinearAsset> mLinearAssetListParser;
        private final SimpleParsers.IntegerParser mIntegerParser;

        /**
         * Parser Constructor.
         * @param objectMapper objectMapper.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            // Each element of the "linearAssets" array is handed to LinearAsset.Parser, built on
            // the same ObjectMapper as this parser.
            this.mLinearAssetListParser = ListParser.newParser(new LinearAsset.Parser(objectMapper));
            this.mIntegerParser = SimpleParsers.IntegerParser.INSTANCE;
        }

        @Nonnull
        @Override
        public PlaylistComponent parse(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            // endTrace sits in finally, so the trace opened here is closed on both normal return
            // and exception.
            final ServiceTypesProxy st = ServiceTypesProxy.getInstance();
            final Object id = st.beginTrace("PlaylistComponent:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                st.endTrace(id);
            }
        }

        @Nonnull
        @Override
        public PlaylistComponent parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy st = ServiceTypesProxy.getInstance();
            final Object id = st.beginTrace("PlaylistComponent:Parse");
            try {
                return parseInternal(jp);
            } finally {
                st.endTrace(id);
            }
        }

        @Nonnull
        private PlaylistComponent parseInternal(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            // A root that is not an object fails here, before any field is read, instead of being
            // reported per field.
            JsonParsingUtils.throwIfNotObject(tree, "PlaylistComponent");
            final PlaylistComponent.Builder builder = new PlaylistComponent.Builder();
            for (final Iterator<String> it = tree.fieldNames(); it.hasNext(); ) {
                final String name = it.next();
                final JsonNode node = tree.get(name);
                try {
                    switch (name) {
                    case "linearAssets": {
                        builder.linearAssets = node.isNull() ? null : mLinearAssetListParser.parse(node);
                        break;
                    }
                    case "sequence": {
                        builder.sequence = node.isNull() ? null : mIntegerParser.parse(node);
                        break;
                    }
                    // Unknown keys are ignored, so extra members in the input cause no failure.
                    default: {
                        break;
                    }
                    }
                } catch (final JsonContractException jce) {
                    // Only JsonContractException is caught; the field keeps its previous builder
                    // value and the loop continues with the next name.
                    ServiceTypesProxy.getInstance().exception(jce, name + " failed to parse when parsing " + "PlaylistComponent" + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Nonnull
        private PlaylistComponent parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final PlaylistComponent.Builder builder = new PlaylistComponent.Builder();
            // The caller must leave the parser on the START_OBJECT token of the object before
            // calling.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            while (JsonValidator.isInsideObject(jp.nextToken())) {
                if (jp.getCurrentToken() != JsonToken.FIELD_NAME) {
                    // Tokens other than FIELD_NAME are passed over without being read.
                    continue;
                }
                final String name = jp.getCurrentName();
                // Steps from the name to its value, so the null check and the chosen parser both
                // see the first token of the value.
                jp.nextToken();
                final JsonToken currentToken = jp.getCurrentToken();
                try {
                    switch (name) {
                    case "linearAssets": {
                        builder.linearAssets = currentToken == JsonToken.VALUE_NULL ? null : mLinearAssetListParser.parse(jp);
                        break;
                    }
                    case "sequence": {
                        builder.sequence = currentToken == JsonToken.VALUE_NULL ? null : mIntegerParser.parse(jp);
                        break;
                    }
                    default: {
                        // For an unknown key whose value is an object or array, jumps to the
                        // matching end token so its inner names are not taken as members here; a
                        // scalar value needs no skipping.
                        jp.skipChildren();
                    }
                    }
                } catch (final JsonContractException jce) {
                    ServiceTypesProxy.getInstance().exception(jce, name + " failed to parse when parsing " + "PlaylistComponent" + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // An empty object {} builds an instance with both fields absent.
            return builder.build();
        }
    }
}
