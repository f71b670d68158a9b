/*
 * Holds an immutable link to a retail detail page: a required url plus a flag telling whether to
 * warn before leaving for it. Parser turns JSON into this object in two ways, one over an already
 * built JsonNode tree and one over a streaming JsonParser. Each way wraps its work in a trace
 * begun and ended on ServiceTypesProxy and fills a Builder field by field. A field whose value
 * breaks its contract is reported to ServiceTypesProxy and skipped, so parsing goes on. Only after
 * every field is read is url checked, and Builder.build then hands off to the private constructor,
 * which again rejects a null url.
 */
package com.amazon.avod.xray;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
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
 * A base url that points to a detail page for a product in Amazon's Retail website.
 */
public class AmazonRetailDetailPageLink {
    /**
     * Url
     */
    public final String url;
    /**
     * If true, the mobile app should display a warning dialog before opening
     * this URL in another application.
     */
    public final boolean shouldShowExitWarning;

    /**
     * Reached only through Builder.build; Preconditions.checkNotNull throws NullPointerException
     * with the given message when url is null, so no instance holds a null url, while the flag is
     * copied as is and stays false if the builder never set it.
     */
    private AmazonRetailDetailPageLink(@Nonnull final Builder builder) {
        url = Preconditions.checkNotNull(builder.url, "Unexpected null field: url");
        shouldShowExitWarning = builder.shouldShowExitWarning;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof AmazonRetailDetailPageLink)) {
            return false;
        }
        final AmazonRetailDetailPageLink rhs = (AmazonRetailDetailPageLink) obj;
        // Two links are equal only when both url and flag match; hashCode below hashes the same
        // two fields, so equal links always hash alike.
        return Objects.equal(url, rhs.url) && 
                Objects.equal(shouldShowExitWarning, rhs.shouldShowExitWarning);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(url, shouldShowExitWarning);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
        .add("url", url)
        .add("shouldShowExitWarning", shouldShowExitWarning)
        .toString();
    }

    /**
     * Parser that handles parsing into a AmazonRetailDetailPageLink object
     */
    public static class Parser extends JacksonJsonParserBase<AmazonRetailDetailPageLink> {
        /**
         * One shared string parser instance, reused by both parse paths for the url value.
         */
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Nonnull
        @Override
        public AmazonRetailDetailPageLink parse(@Nonnull final JsonNode rootNode) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The finally block ends the trace even when parsing throws, so each beginTrace is
            // paired with exactly one endTrace.
            final Object _trace = proxy.beginTrace("AmazonRetailDetailPageLink:ParseTree");
            try {
                return parseInternal(rootNode);
            } finally {
                proxy.endTrace(_trace);
            }
        }

        @Nonnull
        @Override
        public AmazonRetailDetailPageLink parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // Same pairing as the tree path, under its own trace label.
            final Object _trace = proxy.beginTrace("AmazonRetailDetailPageLink:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(_trace);
            }
        }

        @Nonnull
        private AmazonRetailDetailPageLink parseInternal(@Nonnull final JsonNode rootNode) throws IOException, JsonContractException {
            // Rejects a root that is not a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(rootNode, "AmazonRetailDetailPageLink");
            final Builder builder = new Builder();
            final Iterator<String> fieldNames = rootNode.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode node = rootNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "url":
                            // A JSON null leaves url null, which the required check after the loop
                            // then reports; a value the string parser rejects with
                            // JsonContractException is logged by the catch below.
                            builder.url = node.isNull() ? null : mStringParser.parse(node);
                            break;
                        case "shouldShowExitWarning":
                            // A boolean primitive can't hold null, so null becomes a contract
                            // error; the catch logs it and the builder keeps its default of false.
                            if (node.isNull()) {
                                throw new JsonContractException("primitive field shouldShowExitWarning can't be null");
                            }
                            builder.shouldShowExitWarning = SimpleParsers.parsePrimitiveBoolean(node);
                            break;
                        // Unknown fields are ignored; the tree already holds their values, so
                        // nothing has to be skipped.
                        default:
                            break;
                    }
                } catch (JsonContractException ex) {
                    // Logging instead of rethrowing lets the remaining fields parse:
                    // {"shouldShowExitWarning": null, "url": "x"} still yields a link with url "x"
                    // and flag false.
                    ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse " + "when parsing AmazonRetailDetailPageLink so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Checked after the loop because JSON fields may come in any order; a missing or null
            // url fails here.
            JsonParsingUtils.checkNotNull(builder.url, this, "url");
            return builder.build();
        }

        @Nonnull
        private AmazonRetailDetailPageLink parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            JsonToken token;
            
            // The caller must already have moved the parser onto START_OBJECT; this method does
            // not read the opening brace itself.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            
            // Each pass reads one token; the loop stops once isInsideObject rejects the token just
            // read.
            while (JsonValidator.isInsideObject(token = parser.nextToken())) {
                // Only a field name starts an entry; any other token at this level is stepped
                // over.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName = parser.getCurrentName();
                // Moves onto the value, so token describes it and the value parsers read from this
                // current position.
                token = parser.nextToken();

                try {
                    switch (fieldName) {
                        case "url":
                            builder.url = token == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        case "shouldShowExitWarning":
                            // A VALUE_NULL token is a single scalar, so after the catch logs the
                            // error the next nextToken moves cleanly past it.
                            if (token == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field shouldShowExitWarning can't be null");
                            }
                            builder.shouldShowExitWarning = SimpleParsers.parsePrimitiveBoolean(parser);
                            break;
                        default:
                            // skipChildren jumps past a nested object or array so the loop resumes
                            // at the next field name; on a scalar it leaves the parser where it is
                            // and the next nextToken steps over it.
                            parser.skipChildren();
                            break;
                    }
                } catch (JsonContractException ex) {
                    ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse " + "when parsing AmazonRetailDetailPageLink so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Same required check as the tree path; a url that is absent, null or failed to parse
            // ends the parse here.
            JsonParsingUtils.checkNotNull(builder.url, this, "url");
            return builder.build();
        }
    }

    /**
     * Builder for constructing a AmazonRetailDetailPageLink
     */
    public static class Builder {
        /**
         * See {@link AmazonRetailDetailPageLink#url}
         */
        public String url;
        /**
         * See {@link AmazonRetailDetailPageLink#shouldShowExitWarning}
         */
        public boolean shouldShowExitWarning;

        /**
         * Builds the AmazonRetailDetailPageLink object
         * 
         * @return AmazonRetailDetailPageLink
         */
        public AmazonRetailDetailPageLink build() {
            // Each call makes a new instance from the builder's current fields; calling it with
            // url unset throws NullPointerException from the constructor.
            return new AmazonRetailDetailPageLink(this);
        }
    }

}
