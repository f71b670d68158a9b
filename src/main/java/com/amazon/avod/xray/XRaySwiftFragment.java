/*
 * Models an X-Ray fragment that carries a string-to-string parameter map, and converts it to and
 * from JSON. Parser reads either a JsonNode tree or a streaming JsonParser into a Builder. It
 * fills parameters and the inherited version, reports a field whose value breaks the contract and
 * moves on, then requires both fields before calling build. Generator writes the parameter map
 * and, when the value is an XRayLiveSwiftFragment, appends that subclass's fields through a
 * generator created on first use. The constructor rejects a null map, so every built instance has
 * one.
 */
package com.amazon.avod.xray;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.MapGenerator;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleGenerators;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;

public class XRaySwiftFragment extends XRayFragmentBase {
    /**
     * Never null once constructed, because the constructor checks it.
     */
    public final ImmutableMap<String, String> parameters;

    /**
     * Protected so subclasses such as XRayLiveSwiftFragment can chain to it; Guava's checkNotNull
     * throws NullPointerException with the given message when the builder's map is null.
     */
    protected XRaySwiftFragment(@Nonnull final Builder builder) {
        super(builder);
        this.parameters = Preconditions.checkNotNull(builder.parameters, "Unexpected null field: parameters");
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        } else if (!(other instanceof XRaySwiftFragment)) {
            return false;
        }

        XRaySwiftFragment that = (XRaySwiftFragment) other;
        // The base-class state is compared first, and the parameter maps only when that matches.
        return super.equals(other) && Objects.equal(this.parameters, that.parameters);
    }

    @Override
    public int hashCode() {
        // Combines the base hash with the map hash, so objects that are equal under equals get
        // equal hashes.
        return Objects.hashCode(super.hashCode(), parameters);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("parameters", this.parameters).toString();
    }

    public static class Parser extends JacksonJsonParserBase<XRaySwiftFragment> {
        /**
         * Reads a JSON object whose keys and values are both strings into the parameters map.
         */
        private final MapParser<String, String> mXRayParameterMapParser;
        /**
         * Maps the JSON version value onto a FragmentVersion constant.
         */
        private final EnumParser<FragmentVersion> mFragmentVersionParser;

        // Constructor
        public Parser(@Nonnull ObjectMapper objectMapper) {
            super(objectMapper);
            this.mXRayParameterMapParser = MapParser.newParser(
                    SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
            this.mFragmentVersionParser = EnumParser.newParser(FragmentVersion.class);
        }

        @Nonnull
        @Override
        public XRaySwiftFragment parse(@Nonnull JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // Wraps the tree parse in a trace span; the finally block ends the span whether
            // parsing returns or throws.
            final Object parseTree = serviceTypesProxy.beginTrace("XRaySwiftFragment:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                serviceTypesProxy.endTrace(parseTree);
            }
        }

        @Nonnull
        @Override
        public XRaySwiftFragment parse(@Nonnull JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // Same tracing as the tree path, under its own label, so the two parse paths can be
            // told apart.
            final Object parse = serviceTypesProxy.beginTrace("XRaySwiftFragment:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                serviceTypesProxy.endTrace(parse);
            }
        }

        @Nonnull
        private XRaySwiftFragment parseInternal(@Nonnull JsonNode node) throws IOException, JsonContractException {
            // Rejects anything but a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "XRaySwiftFragment");
            XRaySwiftFragment.Builder builder = new XRaySwiftFragment.Builder();
            Iterator<String> it = node.fieldNames();
            while (it.hasNext()) {
                String fieldName = it.next();
                JsonNode fieldNode = node.get(fieldName);
                try {
                    // Field names other than the two known ones fall to the default branch and are
                    // ignored, so extra fields in the input do not stop parsing.
                    switch (fieldName) {
                        case "parameters": {
                            builder.parameters =
                                    !fieldNode.isNull() ? mXRayParameterMapParser.parse(fieldNode) : null;
                            break;
                        }
                        case "version": {
                            builder.version =
                                    !fieldNode.isNull() ? mFragmentVersionParser.parse(fieldNode) : null;
                            break;
                        }
                        default: break;
                    }
                } catch (JsonContractException jce) {
                    // A contract failure in one field is reported and the loop continues, so the
                    // remaining fields are still read; the unset field is left to the required
                    // checks below.
                    ServiceTypesProxy.getInstance().exception(jce, fieldName + " failed to parse when parsing XRaySwiftFragment so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Both fields are required and are checked only after every field has been read, so
            // the order of fields in the input does not matter.
            JsonParsingUtils.checkNotNull(builder.parameters, this, "parameters");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            return builder.build();
        }

        @Nonnull
        private XRaySwiftFragment parseInternal(@Nonnull JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            XRaySwiftFragment.Builder builder = new XRaySwiftFragment.Builder();
            // The parser must already be positioned on START_OBJECT when this method is called.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Steps token by token until the object's end, acting only on field-name tokens.
            for (JsonToken jsonToken = parser.nextToken(); JsonValidator.isInsideObject(jsonToken); jsonToken = parser.nextToken()) {
                if (jsonToken == JsonToken.FIELD_NAME) {
                    String currentName = parser.getCurrentName();
                    // Moves to the value token, so the null test and the sub-parsers see the value
                    // and not the name.
                    parser.nextToken();
                    jsonToken = parser.getCurrentToken();
                    try {
                        switch (currentName) {
                            case "parameters": {
                                builder.parameters =
                                        jsonToken != JsonToken.VALUE_NULL ? mXRayParameterMapParser.parse(parser) : null;
                                break;
                            }
                            case "version": {
                                builder.version =
                                        jsonToken != JsonToken.VALUE_NULL ? mFragmentVersionParser.parse(parser) : null;
                                break;
                            }
                            default: {
                                // Skips an unknown value, including a whole nested object or
                                // array, so the next loop step lands on the next field name.
                                parser.skipChildren();
                            }
                        }
                    } catch (JsonContractException jce) {
                        ServiceTypesProxy.getInstance().exception(jce, currentName + " failed to parse when parsing XRaySwiftFragment so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            JsonParsingUtils.checkNotNull(builder.parameters, this, "parameters");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            return builder.build();
        }
    }

    public static class Generator extends XRayFragmentBase.Generator {
        private final MapGenerator<String, String> mXRayParameterMapGenerator;
        /**
         * Memoized, so the live-fragment generator is created once, on first use, and only if a
         * live fragment is ever written.
         */
        private final Supplier<XRayLiveSwiftFragment.Generator> mXRayLiveSwiftFragmentGenerator;

        // Constructor
        public Generator() {
            this.mXRayParameterMapGenerator = MapGenerator.newGenerator(String.class,
                    SimpleGenerators.StringGenerator.INSTANCE);
            this.mXRayLiveSwiftFragmentGenerator = Suppliers.memoize(new Supplier<XRayLiveSwiftFragment.Generator>() {
                @Override
                public XRayLiveSwiftFragment.Generator get() {
                    return new XRayLiveSwiftFragment.Generator();
                }
            });
        }

        /**
         * Writes only the field declared here, the name followed by the map as its value, so it
         * must be called while a JSON object is open on the generator.
         */
        public void writeFields(@Nonnull final XRaySwiftFragment value, @Nonnull final JsonGenerator generator) throws IOException {
            generator.writeFieldName("parameters");
            mXRayParameterMapGenerator.generate(value.parameters, generator);
            // When the runtime type is XRayLiveSwiftFragment, its extra fields are appended to the
            // same object after parameters.
            if (value instanceof XRayLiveSwiftFragment) {
                mXRayLiveSwiftFragmentGenerator.get().writeFields((XRayLiveSwiftFragment) value, generator);
            }
        }
    }

    public static class Builder extends XRayFragmentBase.Builder {
        /**
         * Filled by the parsers; build fails if it is still null.
         */
        public ImmutableMap<String, String> parameters;

        /**
         * Passes this builder to the constructor, which throws NullPointerException when
         * parameters is null.
         */
        public XRaySwiftFragment build() {
            return new XRaySwiftFragment(this);
        }
    }
}
