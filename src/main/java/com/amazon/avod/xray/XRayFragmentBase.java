/*
 * Base for X-Ray fragments keyed by a FragmentVersion, with a parser that picks the subclass from
 * the JSON "version" field and a generator that writes a fragment back out. Parsing matches
 * "swiftV1" to the XRaySwiftFragment parser and "liveSwiftV1" to the XRayLiveSwiftFragment parser,
 * taking both strings from the enum so they stay in step with it. Generation opens an object,
 * writes the version through an enum generator, lets the swift generator add that subclass's
 * fields and closes the object.
 */
package com.amazon.avod.xray;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumGenerator;
import com.amazon.avod.util.json.JacksonJsonGenerator;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ParserMapFunction;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * An X-Ray fragment of a playback resources response. Its concrete type is chosen by its version.
 */
public abstract class XRayFragmentBase {
    /**
     * Shared by every Parser; supporting a new FragmentVersion needs a match here as well as the
     * enum constant.
     */
    private static final ParserMapFunction<XRayFragmentBase> FRAGMENT_PARSER_MAP_FUNCTION =
            ParserMapFunction.Builder.<XRayFragmentBase>newBuilder()
                    .addMatch(XRaySwiftFragment.Parser.class, "version", FragmentVersion.SWIFT_V1.getValue())
                    .addMatch(XRayLiveSwiftFragment.Parser.class, "version", FragmentVersion.LIVE_SWIFT_V1.getValue())
                    .build();

    @Nonnull
    public final FragmentVersion version;

    protected XRayFragmentBase(@Nonnull final Builder builder) {
        // A null version throws NullPointerException at construction, which keeps the Nonnull on
        // the field true.
        version = Preconditions.checkNotNull(builder.version, "Unexpected null field: version");
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof XRayFragmentBase)) {
            return false;
        }
        // Version is the only field compared, so subclass fields play no part at this level;
        // hashCode uses the same field.
        return Objects.equal(version, ((XRayFragmentBase) obj).version);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(version);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("version", version).toString();
    }

    /**
     * JSON parser for {@link XRayFragmentBase}: picks the fragment type by its version.
     */
    public static class Parser extends JacksonJsonParserBase<XRayFragmentBase> {
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }

        @Override
        @Nonnull
        public XRayFragmentBase parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("XRayFragmentBase:ParseTree");
            try {
                return FRAGMENT_PARSER_MAP_FUNCTION.parse(mObjectMapper, node, "XRayFragmentBase");
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public XRayFragmentBase parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("XRayFragmentBase:Parse");
            try {
                // The streaming path requires a current START_OBJECT token and reads that object
                // into a tree, so it ends in the same version match as the tree path.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
                final JsonNode node = mObjectMapper.readTree(parser);
                return FRAGMENT_PARSER_MAP_FUNCTION.parse(mObjectMapper, node, "XRayFragmentBase");
            } finally {
                proxy.endTrace(trace);
            }
        }
    }

    /**
     * Writes a fragment as one JSON object: the base fields, then those of its known subclass.
     */
    public static class Generator implements JacksonJsonGenerator<XRayFragmentBase> {
        /**
         * One enum generator per Generator, built from the FragmentVersion class and reused for
         * every fragment written.
         */
        private final EnumGenerator<FragmentVersion> mVersionGenerator = EnumGenerator.newGenerator(FragmentVersion.class);
        // Created lazily: a subclass Generator is itself an XRayFragmentBase.Generator.
        private final Supplier<XRaySwiftFragment.Generator> mSwiftFragmentGenerator =
                Suppliers.memoize(new Supplier<XRaySwiftFragment.Generator>() {
                    @Override
                    public XRaySwiftFragment.Generator get() {
                        // memoize runs this at most once per outer Generator and returns the same
                        // swift generator on every later get.
                        return new XRaySwiftFragment.Generator();
                    }
                });

        @Override
        public void generate(final XRayFragmentBase value, @Nonnull final JsonGenerator generator) throws IOException {
            // writeFields is kept apart from the start and end calls so that it can add members to
            // an object another caller has already opened.
            generator.writeStartObject();
            writeFields(value, generator);
            generator.writeEndObject();
        }

        public void writeFields(@Nonnull final XRayFragmentBase value, @Nonnull final JsonGenerator generator) throws IOException {
            // The version is written first, before any subclass fields.
            generator.writeFieldName("version");
            mVersionGenerator.generate(value.version, generator);
            // Only XRaySwiftFragment gets extra fields here; a fragment of any other class, such
            // as XRayLiveSwiftFragment, is written with its version alone.
            if (value instanceof XRaySwiftFragment) {
                mSwiftFragmentGenerator.get().writeFields((XRaySwiftFragment) value, generator);
            }
        }
    }

    /**
     * Builder class to help create a {@link XRayFragmentBase}.
     */
    public abstract static class Builder {
        /**
         * Null until it is set; build fails in the constructor if it is never set.
         */
        public FragmentVersion version;

        @Nonnull
        public abstract XRayFragmentBase build();
    }
}
