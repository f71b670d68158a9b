/*
 * Reads a JSON object into a DebugContext that holds an optional nested autobot debug context and
 * an optional debug level, and gives it value equality. Parser works on either a Jackson tree node
 * or a streaming parser on the object's opening brace. The nested object goes to
 * AutobotDebugContext.Parser and the level to an enum parser, and both results are stored in a
 * Builder before build(). Neither field is required, so an empty object gives an instance with
 * both absent. A contract failure in either field is logged and that field left unset, while the
 * other still parses.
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
 * Debug properties parsed from the response.
 */
public class DebugContext {
    /**
     * Autobot specific debugging context.
     */
    public final Optional<AutobotDebugContext> autobotDebugContext;

    /**
     * Absent for a missing key or an explicit JSON null, and read by this class's own EnumParser
     * instance.
     */
    public final Optional<DebugLevel> debugLevel;

    /**
     * Private; fromNullable maps each null builder field to an absent Optional.
     */
    private DebugContext(@Nonnull final DebugContext.Builder builder) {
        this.autobotDebugContext = fromNullable(builder.autobotDebugContext);
        this.debugLevel = fromNullable(builder.debugLevel);
    }

    @Override
    public boolean equals(@Nullable final Object o) {
        if (o == this)
          return true;
        if (!(o instanceof DebugContext))
          return false;
        @Nonnull final DebugContext other = (DebugContext)o;
        // Both Optionals must match, and absent equals only absent.
        return Objects.equal(autobotDebugContext, other.autobotDebugContext) && Objects.equal(debugLevel, other.debugLevel);
      }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, keeping the two consistent.
        return Objects.hashCode(autobotDebugContext, debugLevel);
      }

    @Override
    public String toString() {
        // Prints both Optionals, including absent ones.
        return MoreObjects.toStringHelper(this)
            .add("autobotDebugContext", autobotDebugContext)
            .add("debugLevel", debugLevel)
            .toString();
      }

    public static class Parser extends JacksonJsonParserBase<DebugContext> {
        /**
         * Created at field initialisation, since it needs only the enum class.
         */
        private final EnumParser<DebugLevel> mDebugLevelParser = EnumParser.newParser(DebugLevel.class);

        /**
         * Depends on the mapper, so it is built in the constructor and reused for every object
         * this parser reads.
         */
        private final AutobotDebugContext.Parser mAutobotDebugContextParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            this.mAutobotDebugContextParser = new AutobotDebugContext.Parser(mapper);
          }

        /**
         * Tree entry point; the trace ends in finally whether or not parseInternal throws.
         */
        @Nonnull
        public DebugContext parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy _proxy = ServiceTypesProxy.getInstance();
            final Object _trace = _proxy.beginTrace("DebugContext:ParseTree");
            try {
              return parseInternal(node);
            } finally {
              _proxy.endTrace(_trace);
            }
          }

        /**
         * Streaming entry point under its own trace label; the parser must already be on
         * START_OBJECT.
         */
        @Nonnull
        public DebugContext parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy _proxy = ServiceTypesProxy.getInstance();
            final Object _trace = _proxy.beginTrace("DebugContext:Parse");
            try {
              return parseInternal(parser);
            } finally {
              _proxy.endTrace(_trace);
            }
          }

        /**
         * Fails fast on a non-object node, then handles each key in the node's order; keys outside
         * the switch are ignored.
         */
        @Nonnull
        private DebugContext parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            throwIfNotObject(node, "DebugContext");
            final DebugContext.Builder collector = new DebugContext.Builder();
                  for (Iterator<String> it = node.fieldNames();
                       it.hasNext();) {
                    @Nonnull
                    final String name = it.next();
                    @Nonnull
                    final JsonNode value = node.get(name);
                    try {
                        switch (name) {
                          case "autobotDebugContext":
                            if (value.isNull()) {
                              collector.autobotDebugContext = null;
                            } else {
                              // The nested object is parsed in full by its own parser, and a
                              // contract exception from it drops only this field.
                              collector.autobotDebugContext = this.mAutobotDebugContextParser.parse(value);
                            }
                            break;
                          case "debugLevel":
                            if (value.isNull()) {
                              collector.debugLevel = null;
                            } else {
                              collector.debugLevel = this.mDebugLevelParser.parse(value);
                            }
                            break;
                        }
                    } catch (final JsonContractException jce) {
                        // Logged and swallowed so debugLevel can still be read; the failed field
                        // stays as it was, normally null.
                        ServiceTypesProxy.getInstance().exception(jce, name + " failed to parse when parsing DebugContext so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                  }
            return collector.build();
          }

        /**
         * Must consume every value, including unknown ones, so the token stream stays on field
         * boundaries.
         */
        @Nonnull
        private DebugContext parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final DebugContext.Builder collector = new DebugContext.Builder();
                  checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
                  for(@Nonnull JsonToken token = parser.nextToken();
                      isInsideObject(token);
                      token = parser.nextToken()) {
                    if (token == FIELD_NAME) {
                      @Nonnull
                      final String name = parser.getCurrentName();
                      // Moves from the field name onto its value; the null check and the nested
                      // parsers read from here.
                      parser.nextToken();
                      final JsonToken value = parser.getCurrentToken();
                      try {
                          switch (name) {
                            case "autobotDebugContext":
                              if (value == VALUE_NULL) {
                                collector.autobotDebugContext = null;
                              } else {
                                // The nested parser receives the parser positioned on the value's
                                // first token.
                                collector.autobotDebugContext = this.mAutobotDebugContextParser.parse(parser);
                              }
                              break;
                            case "debugLevel":
                              if (value == VALUE_NULL) {
                                collector.debugLevel = null;
                              } else {
                                collector.debugLevel = this.mDebugLevelParser.parse(parser);
                              }
                              break;
                            default:
                                // Skips an unknown object or array whole; a scalar is passed by
                                // the loop's next nextToken.
                                parser.skipChildren();
                          }
                      } catch (final JsonContractException jce) {
                        // In the streaming form a repeated key overwrites, so the last successful
                        // value wins.
                        ServiceTypesProxy.getInstance().exception(jce, name + " failed to parse when parsing DebugContext so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                  }
                  }
            // Built even if no keys matched, since no required checks exist here.
            return collector.build();
          }
      }

    /**
     * Public mutable fields that the parser assigns directly; each null becomes absent in the
     * built object.
     */
    public static class Builder {
        @Nullable
        public AutobotDebugContext autobotDebugContext;

        @Nullable
        public DebugLevel debugLevel;

        /**
         * Each call yields a new DebugContext from the builder's current values.
         */
        @Nonnull
        public DebugContext build() {
            return new DebugContext(this);
          }
      }
  }
