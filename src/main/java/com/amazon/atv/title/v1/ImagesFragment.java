/*
 * Abstract base for images fragments whose JSON parser reads the whole object into a tree and
 * passes it to a table keyed on the "version" value. Callers get an ImagesFragment, and the
 * table's entry decides which concrete class is built. Equality, hashing and toString use only the
 * inherited Fragment state, and subclasses add their own fields through a Builder whose build()
 * returns them.
 */
package com.amazon.atv.title.v1;

import com.amazon.atv.title.v1.fragment.images.v1.ImagesFragmentV1;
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
 * Images fragment of a decorated title.
 */
public abstract class ImagesFragment extends Fragment {
    protected ImagesFragment(@Nonnull final Builder builder) {
        super(builder);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        // The instanceof test stops an images fragment from equalling another Fragment kind whose
        // inherited fields happen to match.
        if (!(obj instanceof ImagesFragment)) {
            return false;
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Guava hashes the single boxed value as 31 + super.hashCode(), so a parent hash of 0
        // gives 31.
        return Objects.hashCode(super.hashCode());
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("version", version)
            .add("validUntil", validUntil)
            .toString();
    }

    /**
     * JSON parser for {@link ImagesFragment}: picks the subtype from the object's "version" field.
     */
    public static class Parser extends JacksonJsonParserBase<ImagesFragment> {
        /**
         * Only version "1" is registered, mapped to the V1 parser. The table is static, so every
         * Parser instance shares it.
         */
        private static final ParserMapFunction<ImagesFragment> SUBTYPES = ParserMapFunction.Builder.<ImagesFragment>newBuilder()
                .addMatch(ImagesFragmentV1.Parser.class, "version", "1")
                .build();

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }

        @Override
        @Nonnull
        public ImagesFragment parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("ImagesFragment:ParseTree");
            // The finally block closes the trace even when subtype parsing throws.
            try {
                return SUBTYPES.parse(mObjectMapper, node, "ImagesFragment");
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public ImagesFragment parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("ImagesFragment:Parse");
            try {
                // The stream must already be on the object's opening brace. The whole object is
                // read into a tree because "version" may come after other keys, and the table
                // needs it before choosing a parser.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
                final JsonNode node = mObjectMapper.readTree(parser);
                return SUBTYPES.parse(mObjectMapper, node, "ImagesFragment");
            } finally {
                proxy.endTrace(trace);
            }
        }
    }

    /**
     * Builder class to help create a {@link ImagesFragment}.
     */
    public abstract static class Builder extends Fragment.Builder {

        /**
         * Subclass builders narrow this return type to their concrete fragment.
         */
        @Nonnull
        public abstract ImagesFragment build();
    }
}
