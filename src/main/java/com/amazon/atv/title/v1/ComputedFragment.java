/*
 * Serves as the abstract computed (badges and flags) fragment of a decorated title, with no fields
 * beyond Fragment's. Its Parser chooses the concrete subtype by looking up the object's "version"
 * field in a ParserMapFunction table and delegating to that subtype's parser. For streaming input
 * the object is first read into a tree, after which both paths share one dispatch. equals and
 * hashCode build on Fragment's comparison of version and validUntil.
 */
package com.amazon.atv.title.v1;

import com.amazon.atv.title.v1.fragment.computed.v1.ComputedFragmentV1;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ParserMapFunction;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Computed (badges and flags) fragment of a decorated title.
 */
public abstract class ComputedFragment extends Fragment {
    protected ComputedFragment(@Nonnull final Builder builder) {
        super(builder);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        // Only another ComputedFragment can be equal; Fragment.equals then compares version and
        // validUntil.
        if (!(obj instanceof ComputedFragment)) {
            return false;
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Hashing a single value with Objects.hashCode yields 31 plus it, so a Fragment hash of
        // 100 becomes 131, consistent with equals.
        return Objects.hashCode(super.hashCode());
    }

    @Override
    public String toString() {
        // The helper names the runtime class, so a subtype's string shows its own name.
        return MoreObjects.toStringHelper(this)
            .add("version", version)
            .add("validUntil", validUntil)
            .toString();
    }

    /**
     * JSON parser for {@link ComputedFragment}: picks the subtype from the object's "version" field.
     */
    public static class Parser extends JacksonJsonParserBase<ComputedFragment> {
        /**
         * The one registered match sends objects with "version" equal to "1" to
         * ComputedFragmentV1.Parser.
         */
        private static final ParserMapFunction<ComputedFragment> SUBTYPES = ParserMapFunction.Builder.<ComputedFragment>newBuilder()
                .addMatch(ComputedFragmentV1.Parser.class, "version", "1")
                .build();

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }

        @Override
        @Nonnull
        public ComputedFragment parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("ComputedFragment:ParseTree");
            try {
                return SUBTYPES.parse(mObjectMapper, node, "ComputedFragment");
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public ComputedFragment parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("ComputedFragment:Parse");
            try {
                // Requires START_OBJECT as the current token, then reads the complete object into
                // a tree because "version" may come after other fields.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
                final JsonNode node = mObjectMapper.readTree(parser);
                return SUBTYPES.parse(mObjectMapper, node, "ComputedFragment");
            } finally {
                proxy.endTrace(trace);
            }
        }
    }

    /**
     * Builder class to help create a {@link ComputedFragment}.
     */
    public abstract static class Builder extends Fragment.Builder {

        /**
         * Ties concrete computed builders to returning a ComputedFragment.
         */
        @Nonnull
        public abstract ComputedFragment build();
    }
}
