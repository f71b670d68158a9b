/*
 * Reads a JSON object into a DebugAttribute whose only value is an optional debug level, and gives
 * it value equality. Parser accepts a Jackson tree node or a streaming parser on the object's
 * opening brace. It routes the debugLevel key to an enum parser and fills a Builder that build()
 * turns into the result. No field is required, so an empty object yields an instance with
 * debugLevel absent. A failed enum parse is logged and leaves the level unset instead of failing
 * the object.
 */
package com.amazon.atv.discovery;

import static com.amazon.avod.util.json.JsonParsingUtils.throwIfNotObject;
import static com.amazon.avod.util.json.JsonValidator.checkEqual;
import static com.amazon.avod.util.json.JsonValidator.isInsideObject;
import static com.fasterxml.jackson.core.JsonToken.FIELD_NAME;
import static com.fasterxml.jackson.core.JsonToken.VALUE_NULL;
import static com.google.common.base.Optional.fromNullable;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.fasterxml.jackson.core.JsonParseException;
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
import javax.annotation.Nullable;

/**
 * Holds the optional debug level of a response.
 */
public class DebugAttribute {
    /**
     * Absent both when the key is missing and when it is JSON null.
     */
    public final Optional<DebugLevel> debugLevel;

    /**
     * Private, so it is built only through Builder.build(), with fromNullable turning a null level
     * into absent.
     */
    private DebugAttribute(@Nonnull final DebugAttribute.Builder builder) {
        this.debugLevel = fromNullable(builder.debugLevel);
    }

    @Override
    public boolean equals(@Nullable final Object o) {
        if (o == this)
          return true;
        if (!(o instanceof DebugAttribute))
          return false;
        @Nonnull final DebugAttribute other = (DebugAttribute)o;
        // Equality rests on the Optional alone, so two instances with absent levels are equal.
        return Objects.equal(debugLevel, other.debugLevel);
      }

    @Override
    public int hashCode() {
        return Objects.hashCode(debugLevel);
      }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("debugLevel", debugLevel)
            .toString();
      }

    public static class Parser extends JacksonJsonParserBase<DebugAttribute> {
        /**
         * EnumParser needs only the enum class, not the mapper, so it is created at field
         * initialisation.
         */
        private final EnumParser<DebugLevel> mDebugLevelParser = EnumParser.newParser(DebugLevel.class);

        /**
         * The mapper goes only to the base class; this parser builds no mapper-dependent nested
         * parsers.
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
          }

        /**
         * Opens a trace before parsing and ends it in finally, so the trace closes even if parsing
         * throws.
         */
        @Nonnull
        public DebugAttribute parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy _proxy = ServiceTypesProxy.getInstance();
            final Object _trace = _proxy.beginTrace("DebugAttribute:ParseTree");
            try {
              return parseInternal(node);
            } finally {
              _proxy.endTrace(_trace);
            }
          }

        @Nonnull
        public DebugAttribute parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy _proxy = ServiceTypesProxy.getInstance();
            final Object _trace = _proxy.beginTrace("DebugAttribute:Parse");
            try {
              return parseInternal(parser);
            } finally {
              _proxy.endTrace(_trace);
            }
          }

        /**
         * Keys other than debugLevel are ignored; with a tree there is nothing to skip.
         */
        @Nonnull
        private DebugAttribute parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            throwIfNotObject(node, "DebugAttribute");
            final DebugAttribute.Builder collector = new DebugAttribute.Builder();
                  for (Iterator<String> it = node.fieldNames();
                       it.hasNext();) {
                    @Nonnull
                    final String name = it.next();
                    @Nonnull
                    final JsonNode value = node.get(name);
                    try {
                        switch (name) {
                          case "debugLevel":
                            if (value.isNull()) {
                              collector.debugLevel = null;
                            } else {
                              collector.debugLevel = this.mDebugLevelParser.parse(value);
                            }
                            break;
                        }
                    } catch (final JsonContractException jce) {
                        // Logged and swallowed so the object still builds; debugLevel keeps its
                        // earlier value.
                        ServiceTypesProxy.getInstance().exception(jce, name + " failed to parse when parsing DebugAttribute so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                  }
            return collector.build();
          }

        /**
         * Requires the parser on START_OBJECT and must consume every field value, known or not, to
         * stay aligned with the token stream.
         */
        @Nonnull
        private DebugAttribute parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final DebugAttribute.Builder collector = new DebugAttribute.Builder();
                  checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
                  for(@Nonnull JsonToken token = parser.nextToken();
                      isInsideObject(token);
                      token = parser.nextToken()) {
                    if (token == FIELD_NAME) {
                      @Nonnull
                      final String name = parser.getCurrentName();
                      // Steps from the field name onto its value before the null test.
                      parser.nextToken();
                      final JsonToken value = parser.getCurrentToken();
                      try {
                          switch (name) {
                            case "debugLevel":
                              if (value == VALUE_NULL) {
                                collector.debugLevel = null;
                              } else {
                                collector.debugLevel = this.mDebugLevelParser.parse(parser);
                              }
                              break;
                            default:
                                // Unknown object or array values are skipped whole; scalars are
                                // stepped over by the loop's next nextToken.
                                parser.skipChildren();
                          }
                      } catch (final JsonContractException jce) {
                        ServiceTypesProxy.getInstance().exception(jce, name + " failed to parse when parsing DebugAttribute so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                  }
                  }
            // Built even when nothing was read, since no field is required here.
            return collector.build();
          }
      }

    /**
     * Public mutable holder that the parser fills directly; a null level means absent after
     * build().
     */
    public static class Builder {
        @Nullable
        public DebugLevel debugLevel;

        @Nonnull
        public DebugAttribute build() {
            return new DebugAttribute(this);
          }
      }
  }
