/*
 * Holds an immutable live X-ray fragment that adds an optional map of live fragment entries, a URL
 * and a polling interval to the fields inherited from XRaySwiftFragment, and converts it to and
 * from JSON. Parser reads either a JsonNode tree or a streaming JsonParser and fills a mutable
 * Builder one field at a time. A field that fails to parse is reported through ServiceTypesProxy
 * and left unset, so parsing goes on. Only after the whole object has been read are parameters,
 * url, pollingInterval and version passed to JsonParsingUtils.checkNotNull. Builder.build hands
 * the builder to the private constructor, which wraps the map in an Optional and rejects a null
 * url, and Generator writes the added fields back out.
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
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 *  X-ray Live Swift Fragment Java POJO (Immutable)
 */
public class XRayLiveSwiftFragment extends XRaySwiftFragment {
    
    /**
     * Absent when the builder's map was null, either because the JSON omitted the field or sent an
     * explicit null; the generator then leaves the field out entirely.
     */
    public final Optional<ImmutableMap<String, XrayLiveFragmentMapEntry>> liveFragmentMap;
    public final String url;
    /**
     * Taken as-is from the JSON number, and stays 0 when the JSON has no pollingInterval field,
     * since the builder's long defaults to 0.
     */
    public final long pollingInterval;
    
    private XRayLiveSwiftFragment(final Builder builder) {
        // Fills the inherited fields, such as parameters and version, from the same builder before
        // the added fields are set.
        super(builder);
        this.liveFragmentMap = Optional.fromNullable(builder.liveFragmentMap);
        // A builder without a url makes build throw NullPointerException here.
        this.url = Preconditions.checkNotNull(builder.url, "Unexpected null field: url");
        this.pollingInterval = builder.pollingInterval;
    }
    
    @Override
    public boolean equals(final Object object) {
        if (object == this) { return true; }
        // Rejects anything that is not this class or a subclass before the cast below.
        if (!(object instanceof XRayLiveSwiftFragment)) { return false; }
        
        final XRayLiveSwiftFragment that = (XRayLiveSwiftFragment) object;
        // Optional compares by contents, so two absent maps are equal; pollingInterval is
        // autoboxed for Objects.equal, and the base fields must match too.
        return super.equals(object)
                && Objects.equal(this.liveFragmentMap, that.liveFragmentMap)
                && Objects.equal(this.url, that.url)
                && Objects.equal(this.pollingInterval, that.pollingInterval);
    }
    
    @Override
    public int hashCode() {
        // Mixes the base hash with the three added fields, so fragments that are equal under
        // equals hash alike.
        return Objects.hashCode(super.hashCode(),
                this.liveFragmentMap,
                this.url,
                this.pollingInterval);
    }
    
    @Override
    public String toString() {
        // Lists only the added fields; inherited values such as parameters and version do not
        // appear in the output.
        return MoreObjects.toStringHelper(this)
            .add("liveFragmentMap", this.liveFragmentMap)
            .add("url", this.url)
            .add("pollingInterval", this.pollingInterval)
            .toString();
    }
    
    public static class Parser extends JacksonJsonParserBase<XRayLiveSwiftFragment> {
        
        private final SimpleParsers.StringParser mStringParser;
        private final MapParser<String, String> mXRayParameterMapParser;
        private final EnumParser<FragmentVersion> mFragmentVersionParser;
        private final MapParser<String, XrayLiveFragmentMapEntry> mXRayLiveFragmentMapParser;
        
        /**
         * The sub-parsers are built once here and reused for every field of every fragment this
         * parser reads.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
            this.mXRayParameterMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
            this.mFragmentVersionParser = EnumParser.newParser(FragmentVersion.class);
            // The entry map parser gets the same ObjectMapper, so nested XrayLiveFragmentMapEntry
            // values are read with it.
            this.mXRayLiveFragmentMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, new XrayLiveFragmentMapEntry.Parser(objectMapper));
        }
        
        @Override
        @Nonnull
        public XRayLiveSwiftFragment parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The timer is ended in the finally block, so it closes even when parseInternal
            // throws.
            final Object timer = proxy.beginTrace("XRayLiveSwiftFragment:ParseTree");
            
            try {
                return this.parseInternal(node);
            } finally {
                proxy.endTrace(timer);
            }
        }
        
        @Override
        @Nonnull
        public XRayLiveSwiftFragment parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // Same tracing as the tree overload but under its own trace name, so stream and tree
            // parses are timed apart.
            final Object timer = proxy.beginTrace("XRayLiveSwiftFragment:Parse");
            
            try {
                return this.parseInternal(parser);
            } finally {
                proxy.endTrace(timer);
            }
        }
        
        @Nonnull
        private XRayLiveSwiftFragment parseInternal(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {

            // Rejects a non-object node before any field is read.
            JsonParsingUtils.throwIfNotObject(jsonNode, "XRayLiveSwiftFragment");
            final Builder builder = new Builder();
            
            // Fields are handled in the order the node yields them; with no default case, unknown
            // names fall through the switch and are ignored.
            for (final Iterator<String> nameIter = jsonNode.fieldNames(); nameIter.hasNext();) {
                final String name = nameIter.next();
                final JsonNode subNode = jsonNode.get(name);

                try {
                    switch (name) {
                        case "liveFragmentMap":
                            // An explicit JSON null is stored as null rather than parsed, which
                            // becomes an absent Optional in the built fragment.
                            builder.liveFragmentMap = subNode.isNull() ? null : this.mXRayLiveFragmentMapParser.parse(subNode);
                            break;
                            
                        case "parameters":
                            builder.parameters = subNode.isNull() ? null : this.mXRayParameterMapParser.parse(subNode);
                            break;
                            
                        case "url":
                            builder.url = subNode.isNull() ? null : this.mStringParser.parse(subNode);
                            break;
                            
                        case "pollingInterval":
                            // A long cannot hold null, so a null pollingInterval is raised as a
                            // contract error; the catch below logs it and the builder keeps 0.
                            if (subNode.isNull()) {
                                throw new JsonContractException("primitive field pollingInterval can't be null");
                            }
                            builder.pollingInterval = SimpleParsers.parsePrimitiveLong(subNode);
                            break;
                            
                        case "version":
                            builder.version = subNode.isNull() ? null : this.mFragmentVersionParser.parse(subNode);
                            break;

                    }
                } catch (final JsonContractException e) {
                    // One bad field is logged and the loop moves on to the next name, so it does
                    // not abort the whole fragment; the failed field keeps whatever the builder
                    // held before.
                    ServiceTypesProxy.getInstance().exception(e, name + " failed to parse when parsing XRayLiveSwiftFragment so we may drop this from the response (if field was required). "
                            + "Will try to continue parsing.");
                }
            }
            
            // These run only after every field has been read, so all per-field failures are
            // already logged when they are reached.
            JsonParsingUtils.checkNotNull(builder.parameters, this, "parameters");
            JsonParsingUtils.checkNotNull(builder.url, this, "url");
            JsonParsingUtils.checkNotNull(builder.pollingInterval, this, "pollingInterval");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            
            return builder.build();
        }
        
        @Nonnull
        private XRayLiveSwiftFragment parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {

            final Builder builder = new Builder();
            // Precondition: the parser must already sit on the object's START_OBJECT token; the
            // loop then advances one token at a time until it leaves the object.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            
            for (JsonToken token; JsonValidator.isInsideObject(token = parser.nextToken());) {
                
                // Only FIELD_NAME tokens start a field; any other token inside the object is
                // passed over.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                
                final String name = parser.getCurrentName();
                // Steps onto the value, so the VALUE_NULL checks and the sub-parsers below see the
                // value's first token rather than the name.
                token = parser.nextToken();

                try {
                    switch (name) {
                        case "liveFragmentMap":
                            builder.liveFragmentMap = token == JsonToken.VALUE_NULL ? null : this.mXRayLiveFragmentMapParser.parse(parser);
                            break;
                            
                        case "parameters":
                            builder.parameters = token == JsonToken.VALUE_NULL ? null : this.mXRayParameterMapParser.parse(parser);
                            break;
                            
                        case "url":
                            builder.url = token == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(parser);
                            break;
                            
                        case "pollingInterval":
                            if (token == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field pollingInterval can't be null");
                            }
                            builder.pollingInterval = SimpleParsers.parsePrimitiveLong(parser);
                            break;
                            
                        case "version":
                            builder.version = token == JsonToken.VALUE_NULL ? null : this.mFragmentVersionParser.parse(parser);
                            break;

                        default:
                            // Unknown fields must be skipped whole so that a nested object or
                            // array value is passed over; otherwise its inner field names would be
                            // read as this object's fields. For a scalar value, skipChildren does
                            // nothing.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e, name + " failed to parse when parsing XRayLiveSwiftFragment so we may drop this from the response (if field was required). "
                            + "Will try to continue parsing.");
                }
            }
            
            JsonParsingUtils.checkNotNull(builder.parameters, this, "parameters");
            JsonParsingUtils.checkNotNull(builder.url, this, "url");
            JsonParsingUtils.checkNotNull(builder.pollingInterval, this, "pollingInterval");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            
            return builder.build();
        }
    }
    
    public static class Generator extends XRaySwiftFragment.Generator {
        /**
         * Built once per generator and reused for every fragment written.
         */
        private final MapGenerator<String, XrayLiveFragmentMapEntry> mXRayLiveFragmentMapGenerator =
                MapGenerator.newGenerator(String.class, new XrayLiveFragmentMapEntry.Generator());

        public void writeFields(@Nonnull final XRayLiveSwiftFragment value, @Nonnull final JsonGenerator generator) throws IOException {
            // Writes only this class's fields; the inherited ones are written by the base generators.
            if (value.liveFragmentMap.isPresent()) {
                // The name is written only together with the map, so an absent map produces no
                // liveFragmentMap key at all rather than a null value.
                generator.writeFieldName("liveFragmentMap");
                mXRayLiveFragmentMapGenerator.generate(value.liveFragmentMap.get(), generator);
            }
            // Written unconditionally, which relies on the constructor having rejected a null url.
            generator.writeFieldName("url");
            SimpleGenerators.StringGenerator.INSTANCE.generate(value.url, generator);
            generator.writeFieldName("pollingInterval");
            SimpleGenerators.LongGenerator.INSTANCE.generate(value.pollingInterval, generator);
        }
    }
    
    public static class Builder extends XRaySwiftFragment.Builder {
        /**
         * Public mutable fields that the parser fills; they stay null or 0 until set, and the
         * inherited fields come from XRaySwiftFragment.Builder.
         */
        public ImmutableMap<String, XrayLiveFragmentMapEntry> liveFragmentMap;
        public String url;
        public long pollingInterval;

        @Override
        public XRayLiveSwiftFragment build() {
            // Each call builds a new fragment from the builder's current values, so one builder
            // can produce several fragments.
            return new XRayLiveSwiftFragment(this);
        }
    }
}
