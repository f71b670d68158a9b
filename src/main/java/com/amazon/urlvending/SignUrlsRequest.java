/*
 * Parses a JSON object, from a Jackson tree or a streaming parser, into an immutable
 * SignUrlsRequest whose one field is the list of CdnUrlSet entries under "unsignedUrlSets". The
 * Parser stores the parsed list in a Builder, and build() wraps it in an Optional. A missing key,
 * a JSON null or a list that fails its contract therefore gives an absent value. Any other member
 * is ignored, and a contract failure is reported through ServiceTypesProxy instead of being
 * thrown.
 */
package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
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
 * Instances come only from Builder.build() and cannot change afterward.
 */
public class SignUrlsRequest {
    @Nonnull
    public final Optional<ImmutableList<CdnUrlSet>> unsignedUrlSets;

    /**
     * Optional.fromNullable turns a builder field left at null into absent.
     */
    private SignUrlsRequest(@Nonnull final Builder builder) {
        unsignedUrlSets = Optional.fromNullable(builder.unsignedUrlSets);
    }

    /**
     * Two requests are equal when their Optionals are equal, so two requests that both lack the
     * list are equal.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof SignUrlsRequest)) {
            return false;
        }
        final SignUrlsRequest other = (SignUrlsRequest) obj;
        return Objects.equal(unsignedUrlSets, other.unsignedUrlSets);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(unsignedUrlSets);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                          .add("unsignedUrlSets", unsignedUrlSets)
                          .toString();
    }

    /**
     * The single field is public and may be set directly before build().
     */
    public static class Builder {
        public ImmutableList<CdnUrlSet> unsignedUrlSets;
        /**
         * Build new instance of SignUrlsRequest.
         * @return new instance of SignUrlsRequest.
         */
        public SignUrlsRequest build() {
            return new SignUrlsRequest(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<SignUrlsRequest> {
        private final ListParser<CdnUrlSet> mCdnUrlSetsParser;

        /**
         * Parser Constructor.
         * @param objectMapper objectMapper.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            // The list parser hands each element to CdnUrlSet.Parser, which shares this parser's
            // ObjectMapper.
            this.mCdnUrlSetsParser = ListParser.newParser(new CdnUrlSet.Parser(objectMapper));
        }

        @Nonnull
        @Override
        public SignUrlsRequest parse(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            // The trace opened here is closed in finally, whether parseInternal returns or throws.
            final ServiceTypesProxy st = ServiceTypesProxy.getInstance();
            final Object id = st.beginTrace("SignUrlsRequest:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                st.endTrace(id);
            }
        }

        @Nonnull
        @Override
        public SignUrlsRequest parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy st = ServiceTypesProxy.getInstance();
            final Object id = st.beginTrace("SignUrlsRequest:Parse");
            try {
                return parseInternal(jp);
            } finally {
                st.endTrace(id);
            }
        }

        @Nonnull
        private SignUrlsRequest parseInternal(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            // A non-object root is rejected at once rather than producing an empty request.
            JsonParsingUtils.throwIfNotObject(tree, "SignUrlsRequest");
            final SignUrlsRequest.Builder builder = new SignUrlsRequest.Builder();
            for (final Iterator<String> it = tree.fieldNames(); it.hasNext(); ) {
                final String name = it.next();
                final JsonNode node = tree.get(name);
                try {
                    switch (name) {
                    case "unsignedUrlSets": {
                        // For example, {"unsignedUrlSets": null} and {} both lead to an absent
                        // unsignedUrlSets.
                        builder.unsignedUrlSets = node.isNull() ? null : mCdnUrlSetsParser.parse(node);
                        break;
                    }
                    default: {
                        break;
                    }
                    }
                } catch (final JsonContractException jce) {
                    // Only JsonContractException is caught here; the field stays null and the
                    // request is still built, while IOException propagates to the caller.
                    ServiceTypesProxy.getInstance().exception(jce, name + " failed to parse when parsing " + "SignUrlsRequest" + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Nonnull
        private SignUrlsRequest parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final SignUrlsRequest.Builder builder = new SignUrlsRequest.Builder();
            // Requires the parser to already be on the START_OBJECT token of the request.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            // Loops one token at a time while JsonValidator.isInsideObject accepts it, reading a
            // member only at FIELD_NAME tokens.
            while (JsonValidator.isInsideObject(jp.nextToken())) {
                if (jp.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String name = jp.getCurrentName();
                // Advances to the value, so the VALUE_NULL test and the list parser start at the
                // first token of the value.
                jp.nextToken();
                final JsonToken currentToken = jp.getCurrentToken();
                try {
                    switch (name) {
                    case "unsignedUrlSets": {
                        // If the key repeats, a later list that parses successfully overwrites the
                        // earlier one.
                        builder.unsignedUrlSets = currentToken == JsonToken.VALUE_NULL ? null : mCdnUrlSetsParser.parse(jp);
                        break;
                    }
                    default: {
                        // Skips the whole value of an unknown key if it is an object or array, so
                        // its nested names are not mistaken for members of this object.
                        jp.skipChildren();
                    }
                    }
                } catch (final JsonContractException jce) {
                    ServiceTypesProxy.getInstance().exception(jce, name + " failed to parse when parsing " + "SignUrlsRequest" + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Returns the request with whatever list was parsed, or with unsignedUrlSets absent.
            return builder.build();
        }
    }
}
