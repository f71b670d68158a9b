package com.amazon.atvplaybackresource;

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

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Encapsulates the playback configuration settings for the device.
 */
public class DevicePlaybackConfiguration {

    /** The updateStatusCallbackInterval value of the device's perspective. */
    public final int updateStatusCallbackInterval;

    /**
     * Constructor for DevicePlaybackConfiguration. Builds a DevicePlaybackConfiguration object based on an Builder instance.
     */
    private DevicePlaybackConfiguration(@Nonnull final Builder builder) {
        // Copies the primitive value. It is 0 if the builder field was never assigned.
        this.updateStatusCallbackInterval = builder.updateStatusCallbackInterval;
    }

    /**
     * @return Whether this object equals the provided object.
     * @param o Object to the compared to 'this'.
     */
    @Override
    public boolean equals(final Object o) {
        //First the trivial case
        if (o == this) {
            return true;
        }
        if (!(o instanceof DevicePlaybackConfiguration)) {
            return false;
        }
        final DevicePlaybackConfiguration oPlaybackConfiguration = (DevicePlaybackConfiguration) o;
        // Objects.equal boxes both ints, so this is true only when the two values are equal.
        return Objects.equal(this.updateStatusCallbackInterval, oPlaybackConfiguration.updateStatusCallbackInterval);
    }

    /**
     * @return A hash ID for this object.
     */
    @Override
    public int hashCode() {
        // Guava hashes the single value as a one-element array. For example, an interval of 5
        // hashes to 31 * 1 + 5 = 36.
        return Objects.hashCode(updateStatusCallbackInterval);
    }

    /**
     * @return String representation of the object.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("updateStatusCallbackInterval", updateStatusCallbackInterval)
                .toString();
    }

    /**
     * Builder class for DevicePlaybackConfiguration.
     */
    public static class Builder {
        /**
         * Primitive, so an absent, null or unparsable value all leave it at 0. The built object
         * cannot tell any of these apart from an explicit 0.
         */
        public int updateStatusCallbackInterval;

        public DevicePlaybackConfiguration build() {
            return new DevicePlaybackConfiguration(this);
        }
    }

    /**
     * Parser for the DevicePlaybackConfiguration object.
     */
    public static class Parser extends JacksonJsonParserBase<DevicePlaybackConfiguration> {
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }
        
        @Nonnull
        @Override
        public DevicePlaybackConfiguration parse(@Nonnull final JsonNode topNode)
                throws IOException, JsonContractException
        {
            final ServiceTypesProxy sTProxy = ServiceTypesProxy.getInstance();
            final Object token = sTProxy.beginTrace("DevicePlaybackConfiguration:ParseTree");
            try {
                return parseInternal(topNode);
            } finally {
                sTProxy.endTrace(token);
            }
        }

        @Nonnull
        @Override
        public DevicePlaybackConfiguration parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy sTProxy = ServiceTypesProxy.getInstance();
            final Object token = sTProxy.beginTrace("DevicePlaybackConfiguration:Parse");
            try {
                return parseInternal(parser);
            } finally {
                sTProxy.endTrace(token);
            }
        }

          @Nonnull
          private DevicePlaybackConfiguration parseInternal(@Nonnull final JsonNode topNode)
                  throws IOException, JsonContractException
          {
              // A root that is not an object is rejected before the field is read.
              JsonParsingUtils.throwIfNotObject(topNode, "DevicePlaybackConfiguration");
          
              final DevicePlaybackConfiguration.Builder builder =
                  new DevicePlaybackConfiguration.Builder();
              Iterator<String> fieldNames = topNode.fieldNames();
              final ServiceTypesProxy sTProxy = ServiceTypesProxy.getInstance();
              while (fieldNames.hasNext()) {
                  final String fieldName = fieldNames.next();
                  final JsonNode field = topNode.get(fieldName);
                  try {
                      switch (fieldName) {
                      case "updateStatusCallbackInterval":
                          // JSON null cannot be stored in an int, so it is raised as a contract
                          // error. The catch below reports it and the value stays 0.
                          if(field.isNull()) {
                              throw new JsonContractException("primitive field updateStatusCallbackInterval can't be null");
                          }
                          builder.updateStatusCallbackInterval = SimpleParsers.parsePrimitiveInt(field);
                          break;
                      // Other field names are ignored.
                      default:
                      }
                  }
                  catch (JsonContractException ex) {
                      // The failure is only reported, so a bad or null interval still produces an
                      // object, with the interval left at 0.
                      sTProxy.exception(ex,
                                        fieldName + " failed to parse when" +
                                            " parsing DevicePlaybackConfiguration so we may drop this from" +
                                            " the response (if field was required). Will" +
                                            " try to continue parsing.");
                  }
              }
              return builder.build();
          }
        /**
         * This does the actual parsing of the DevicePlaybackConfiguration object. This class provides two
         * different parse() methods so that it can support being used by other parsers to parse
         * the part of a response that corresponds to this object, and ALSO used to parse
         * the DevicePlaybackConfiguration object as its own entity.
         *
         * @param parser The JsonParser that contains all of the information for this object. This
         *               may be the main parser for a response, or a child parser that
         *               only contains the data for this object, depending on how this method
         *               was invoked.
         * @return A fully formed object.
         * @throws JsonContractException if the JSON fails schema validation.
         * @throws JsonParseException if improperly formed JSON is encountered.
         * @throws IOException if an IOException occurs.
         */
        @Nonnull
        private DevicePlaybackConfiguration parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException
        {
            final DevicePlaybackConfiguration.Builder builder = new DevicePlaybackConfiguration.Builder();

            // Precondition: the parser must be positioned on this object's START_OBJECT token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            final ServiceTypesProxy sTProxy = ServiceTypesProxy.getInstance();
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                if (parser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName = parser.getCurrentName();
                // parsePrimitiveInt reads from the value token, so the parser must move past the
                // field name first.
                parser.nextToken(); // Move forward to the value token
                final JsonToken token = parser.getCurrentToken(); // Store the value token for less method calls
                try {
                    switch (fieldName) {
                    case "updateStatusCallbackInterval":
                        // Null is turned into a contract error, so the previously held value is
                        // kept. That is 0, or an earlier value if the name appeared before in the
                        // stream.
                        if(token == JsonToken.VALUE_NULL) {
                            throw new JsonContractException("primitive field updateStatusCallbackInterval can't be null");
                        }
                        builder.updateStatusCallbackInterval = SimpleParsers.parsePrimitiveInt(parser);
                        break;
                    default:
                        // Skips an unknown object or array value whole, so the loop resumes at the
                        // next field name.
                        parser.skipChildren();
                    }
                }
                catch (JsonContractException ex) {
                    // The contract failure is reported and parsing continues. The interval keeps
                    // whatever value it held before this field.
                    sTProxy.exception(ex,
                                          fieldName + " failed to parse when" +
                                              " parsing DevicePlaybackConfiguration so we may drop this from" +
                                              " the response (if field was required). Will" +
                                              " try to continue parsing.");
                }
            }

            return builder.build();
        }
    }
}
