/*
 * Version 1 accessibility fragment that carries one optional title string on top of the inherited
 * version and validUntil. Its parser reads it from a JSON tree or a token stream. Both paths fill
 * a Builder by key, report any key whose string parser throws JsonContractException and keep
 * going, then require version before calling build(). The private constructor wraps title in an
 * Optional, so instances only come from Builder.build().
 */
package com.amazon.atv.title.v1.fragment.accessibility.v1;

import com.amazon.atv.title.v1.AccessibilityFragment;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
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
 * Version 1 of the accessibility fragment: the title's spoken description.
 */
public class AccessibilityFragmentV1 extends AccessibilityFragment {
    /**
     * Absent when "title" was missing, JSON null, or rejected by its parser.
     */
    public final Optional<String> title;

    private AccessibilityFragmentV1(@Nonnull final Builder builder) {
        super(builder);
        // A null builder title becomes Optional.absent().
        title = Optional.fromNullable(builder.title);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        // Only another AccessibilityFragmentV1 can be equal. The comparison covers the inherited
        // state through super.equals, plus title.
        if (!(obj instanceof AccessibilityFragmentV1)) {
            return false;
        }
        final AccessibilityFragmentV1 other = (AccessibilityFragmentV1) obj;
        return super.equals(obj)
            && Objects.equal(title, other.title);
    }

    @Override
    public int hashCode() {
        // Combines the parent hash with title, matching what equals compares.
        return Objects.hashCode(super.hashCode(), title);
    }

    @Override
    public String toString() {
        // Prints the inherited version and validUntil before title, which shows as absent or with
        // its value.
        return MoreObjects.toStringHelper(this)
            .add("version", version)
            .add("validUntil", validUntil)
            .add("title", title)
            .toString();
    }

    /**
     * JSON parser for {@link AccessibilityFragmentV1}. A field that fails to parse is reported and left out;
     * a missing required field fails the whole object.
     */
    public static class Parser extends JacksonJsonParserBase<AccessibilityFragmentV1> {
        private final SimpleParsers.StringParser mversionParser;
        private final SimpleParsers.StringParser mvalidUntilParser;
        private final SimpleParsers.StringParser mtitleParser;

        /**
         * All three fields hold the same StringParser singleton, with one field per JSON key.
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            mversionParser = SimpleParsers.StringParser.INSTANCE;
            mvalidUntilParser = SimpleParsers.StringParser.INSTANCE;
            mtitleParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        @Nonnull
        public AccessibilityFragmentV1 parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("AccessibilityFragmentV1:ParseTree");
            try {
                // The trace opens before the shared tree logic and closes in finally, even if it
                // throws.
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public AccessibilityFragmentV1 parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("AccessibilityFragmentV1:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private AccessibilityFragmentV1 parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Non-object nodes are rejected before any key is read.
            JsonParsingUtils.throwIfNotObject(node, "AccessibilityFragmentV1");
            final Builder builder = new Builder();
            for (final Iterator<String> names = node.fieldNames(); names.hasNext();) {
                final String currentName = names.next();
                final JsonNode value = node.get(currentName);
                try {
                    switch (currentName) {
                        case "version":
                            // version and validUntil go into inherited builder fields. A JSON null
                            // leaves the field null, the same as a missing key.
                            builder.version = value.isNull() ? null : mversionParser.parse(value);
                            break;
                        case "validUntil":
                            builder.validUntil = value.isNull() ? null : mvalidUntilParser.parse(value);
                            break;
                        case "title":
                            builder.title = value.isNull() ? null : mtitleParser.parse(value);
                            break;
                        default:
                            // Keys this fragment does not know are ignored.
                            break;
                    }
                } catch (final JsonContractException e) {
                    // A JsonContractException from one key is reported and that key stays null;
                    // later keys still parse.
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing AccessibilityFragmentV1 so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Only version is required. {"title":"x"} fails here, while {"version":"1"} builds a
            // fragment with title absent.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            return builder.build();
        }

        @Nonnull
        private AccessibilityFragmentV1 parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            final Builder builder = new Builder();
            // Visits each token until the object ends, acting only on field names.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentName = parser.getCurrentName();
                // Steps onto the value token, so a literal null is detected before any parser
                // runs.
                final boolean isNull = parser.nextToken() == JsonToken.VALUE_NULL;
                try {
                    switch (currentName) {
                        case "version":
                            builder.version = isNull ? null : mversionParser.parse(parser);
                            break;
                        case "validUntil":
                            builder.validUntil = isNull ? null : mvalidUntilParser.parse(parser);
                            break;
                        case "title":
                            builder.title = isNull ? null : mtitleParser.parse(parser);
                            break;
                        default:
                            // Skips a nested object or array under an unknown key, so the loop
                            // resumes at the next key.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing AccessibilityFragmentV1 so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Same required-version check as the tree path.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            return builder.build();
        }
    }

    /**
     * Builder class to help create a {@link AccessibilityFragmentV1}.
     */
    public static class Builder extends AccessibilityFragment.Builder {
        /**
         * Null until the parser sets it. build() turns it into the title Optional.
         */
        public String title;

        @Nonnull
        public AccessibilityFragmentV1 build() {
            return new AccessibilityFragmentV1(this);
        }
    }
}
