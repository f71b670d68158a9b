/*
 * Builds a widget value from a JSON object and adds four optional string-keyed maps to the fields
 * inherited from Widget. Parser reads either a Jackson tree node or a streaming parser positioned
 * on the object's opening brace. Both routes walk the fields, hand each recognised value to a
 * nested parser, store the result in one Builder, and finish with build(). A contract exception in
 * one field is logged and that field is skipped, so the rest of the object still parses; version
 * and type are checked only after the loop. Builder fields are public and mutable, and the private
 * constructor turns each null map into an absent Optional.
 */
package com.amazon.atv.discovery;

import static com.amazon.avod.util.json.JsonParsingUtils.checkNotNull;
import static com.amazon.avod.util.json.JsonParsingUtils.throwIfNotObject;
import static com.amazon.avod.util.json.JsonValidator.checkEqual;
import static com.amazon.avod.util.json.JsonValidator.isInsideObject;
import static com.fasterxml.jackson.core.JsonToken.FIELD_NAME;
import static com.fasterxml.jackson.core.JsonToken.VALUE_NULL;
import static com.google.common.base.Optional.fromNullable;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link Widget} carrying optional accessibility, image, link action and text maps.
 */
public class DataWidget extends Widget {
    /**
     * Absent when the JSON had no accessibilityMap key or gave it as null, since both cases leave
     * the builder field null.
     */
    public final Optional<ImmutableMap<String, String>> accessibilityMap;

    /**
     * Image values come from Image.Parser and are keyed by the JSON object's own field names.
     */
    public final Optional<ImmutableMap<String, Image>> imageMap;

    /**
     * Each value is parsed by NavigationalActionBase.Parser under its JSON key.
     */
    public final Optional<ImmutableMap<String, NavigationalActionBase>> linkActionMap;

    /**
     * Parsed by the same string-to-string map parser as accessibilityMap.
     */
    public final Optional<ImmutableMap<String, String>> textMap;

    /**
     * Private, so instances come only from Builder.build(). The same builder is handed to super
     * for the inherited fields before the four maps are wrapped.
     */
    private DataWidget(@Nonnull final Builder builder) {
        super(builder);
        // fromNullable maps null to Optional.absent(), so a missing key and an explicit JSON null
        // end up the same.
        this.accessibilityMap = fromNullable(builder.accessibilityMap);
        this.imageMap = fromNullable(builder.imageMap);
        this.linkActionMap = fromNullable(builder.linkActionMap);
        this.textMap = fromNullable(builder.textMap);
    }

    @Override
    public boolean equals(@Nullable final Object o) {
        if (o == this)
          return true;
        // instanceof rejects null and any object that is not a DataWidget, but it accepts
        // subclasses of DataWidget.
        if (!(o instanceof DataWidget))
          return false;
        @Nonnull final DataWidget other = (DataWidget)o;
        // Inherited state is compared through super.equals first, then each Optional map. Two
        // absent maps are equal, and an absent map never equals a present empty one.
        return super.equals(o) && Objects.equal(accessibilityMap, other.accessibilityMap) && Objects.equal(imageMap, other.imageMap) && Objects.equal(linkActionMap, other.linkActionMap) && Objects.equal(textMap, other.textMap);
      }

    @Override
    public int hashCode() {
        // Folds the inherited hash in with the four maps, so objects that are equal under equals
        // hash the same.
        return Objects.hashCode(super.hashCode(), accessibilityMap, imageMap, linkActionMap, textMap);
      }

    @Override
    public String toString() {
        // Prints only the four maps added here; fields held by Widget do not appear.
        return MoreObjects.toStringHelper(this)
            .add("accessibilityMap", accessibilityMap)
            .add("imageMap", imageMap)
            .add("linkActionMap", linkActionMap)
            .add("textMap", textMap)
            .toString();
      }

    /**
     * Holds one nested parser per complex field type, built once per Parser and reused for every
     * object it parses.
     */
    public static class Parser extends JacksonJsonParserBase<DataWidget> {
        /**
         * Needs no mapper, so it is created at field initialisation; it serves both
         * accessibilityMap and textMap.
         */
        private final MapParser<String, String> mTextMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);

        private final MapParser<String, Image> mImageMapParser;

        private final MapParser<String, NavigationalActionBase> mLinkActionMapParser;

        private final Analytics.Parser mAnalyticsParser;

        private final SimpleParsers.StringParser mStringParser;

        private final Blueprint.Parser mBlueprintParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            // The image and link-action map parsers share the string key parser, but their value
            // parsers need the mapper, so they are built in the constructor.
            this.mImageMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, new Image.Parser(mapper));
            this.mLinkActionMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, new NavigationalActionBase.Parser(mapper));
            this.mAnalyticsParser = new Analytics.Parser(mapper);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
            this.mBlueprintParser = new Blueprint.Parser(mapper);
          }

        /**
         * Tree entry point. The trace is opened before parsing and closed in finally, so it ends
         * even when parseInternal throws.
         */
        @Nonnull
        public DataWidget parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy _proxy = ServiceTypesProxy.getInstance();
            final Object _trace = _proxy.beginTrace("DataWidget:ParseTree");
            try {
              return parseInternal(node);
            } finally {
              _proxy.endTrace(_trace);
            }
          }

        /**
         * Streaming entry point, traced under a separate label from the tree form. The parser must
         * already sit on the object's START_OBJECT token.
         */
        @Nonnull
        public DataWidget parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy _proxy = ServiceTypesProxy.getInstance();
            final Object _trace = _proxy.beginTrace("DataWidget:Parse");
            try {
              return parseInternal(parser);
            } finally {
              _proxy.endTrace(_trace);
            }
          }

        /**
         * Walks the object's field names in the node's order and dispatches on each. Keys not
         * listed in the switch fall through untouched, since a tree needs nothing skipped.
         */
        @Nonnull
        private DataWidget parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Rejects a non-object node up front, before any builder state exists.
            throwIfNotObject(node, "DataWidget");
            final DataWidget.Builder collector = new DataWidget.Builder();
                  for (Iterator<String> it = node.fieldNames();
                       it.hasNext();) {
                    @Nonnull
                    final String name = it.next();
                    @Nonnull
                    final JsonNode value = node.get(name);
                    try {
                        // analytics, version, blueprint, debugAttributes, id and type are fields
                        // of Widget.Builder; only the four map cases fill fields declared in this
                        // class.
                        switch (name) {
                          case "analytics":
                            if (value.isNull()) {
                              collector.analytics = null;
                            } else {
                              collector.analytics = this.mAnalyticsParser.parse(value);
                            }
                            break;
                          // version is primitive, so null here is a contract violation. Because it
                          // is thrown inside the try, it is logged like any other field failure
                          // rather than ending the parse.
                          case "version":
                            if (value.isNull()) {
                              throw new JsonContractException("primitive field version can't be null");
                            }
                            collector.version = SimpleParsers.parsePrimitiveInt(value);
                            break;
                          case "accessibilityMap":
                            if (value.isNull()) {
                              collector.accessibilityMap = null;
                            } else {
                              collector.accessibilityMap = this.mTextMapParser.parse(value);
                            }
                            break;
                          case "imageMap":
                            if (value.isNull()) {
                              collector.imageMap = null;
                            } else {
                              collector.imageMap = this.mImageMapParser.parse(value);
                            }
                            break;
                          case "blueprint":
                            if (value.isNull()) {
                              collector.blueprint = null;
                            } else {
                              collector.blueprint = this.mBlueprintParser.parse(value);
                            }
                            break;
                          case "debugAttributes":
                            if (value.isNull()) {
                              collector.debugAttributes = null;
                            } else {
                              collector.debugAttributes = this.mStringParser.parse(value);
                            }
                            break;
                          case "linkActionMap":
                            if (value.isNull()) {
                              collector.linkActionMap = null;
                            } else {
                              collector.linkActionMap = this.mLinkActionMapParser.parse(value);
                            }
                            break;
                          case "id":
                            if (value.isNull()) {
                              collector.id = null;
                            } else {
                              collector.id = this.mStringParser.parse(value);
                            }
                            break;
                          case "textMap":
                            if (value.isNull()) {
                              collector.textMap = null;
                            } else {
                              collector.textMap = this.mTextMapParser.parse(value);
                            }
                            break;
                          // A null type only clears the builder field here; the missing value is
                          // checked after the loop.
                          case "type":
                            if (value.isNull()) {
                              collector.type = null;
                            } else {
                              collector.type = this.mStringParser.parse(value);
                            }
                            break;
                        }
                    } catch (final JsonContractException jce) {
                        // Catching per field keeps one bad value from losing the whole widget. The
                        // builder field keeps its prior value, normally null.
                        ServiceTypesProxy.getInstance().exception(jce, name + " failed to parse when parsing DataWidget so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                  }
            // Required fields are checked only after every key has been seen, so their position in
            // the object does not matter.
            checkNotNull(collector.version, this, "version");
            checkNotNull(collector.type, this, "type");
            return collector.build();
          }

        /**
         * Streams tokens without building a tree. Unlike the tree form, it must consume every
         * value, including unknown ones, to keep the parser aligned with the next field name.
         */
        @Nonnull
        private DataWidget parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final DataWidget.Builder collector = new DataWidget.Builder();
                  // Fails unless the caller left the parser on START_OBJECT; the loop below starts
                  // from the token after it.
                  checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
                  for(@Nonnull JsonToken token = parser.nextToken();
                      isInsideObject(token);
                      token = parser.nextToken()) {
                    // Only FIELD_NAME tokens start a field, and the name must be read before
                    // nextToken moves onto its value.
                    if (token == FIELD_NAME) {
                      @Nonnull
                      final String name = parser.getCurrentName();
                      // Moves onto the value token so the VALUE_NULL checks and nested parsers see
                      // the value, not the name.
                      parser.nextToken();
                      final JsonToken value = parser.getCurrentToken();
                      try {
                          switch (name) {
                            case "analytics":
                              if (value == VALUE_NULL) {
                                collector.analytics = null;
                              } else {
                                collector.analytics = this.mAnalyticsParser.parse(parser);
                              }
                              break;
                            case "version":
                              if (value == VALUE_NULL) {
                                throw new JsonContractException("primitive field version can't be null");
                              }
                              // Raises the same contract exception for null as the tree path; here
                              // the int is read from the parser's current token.
                              collector.version = SimpleParsers.parsePrimitiveInt(parser);
                              break;
                            case "accessibilityMap":
                              if (value == VALUE_NULL) {
                                collector.accessibilityMap = null;
                              } else {
                                collector.accessibilityMap = this.mTextMapParser.parse(parser);
                              }
                              break;
                            case "imageMap":
                              if (value == VALUE_NULL) {
                                collector.imageMap = null;
                              } else {
                                collector.imageMap = this.mImageMapParser.parse(parser);
                              }
                              break;
                            case "blueprint":
                              if (value == VALUE_NULL) {
                                collector.blueprint = null;
                              } else {
                                collector.blueprint = this.mBlueprintParser.parse(parser);
                              }
                              break;
                            case "debugAttributes":
                              if (value == VALUE_NULL) {
                                collector.debugAttributes = null;
                              } else {
                                collector.debugAttributes = this.mStringParser.parse(parser);
                              }
                              break;
                            case "linkActionMap":
                              if (value == VALUE_NULL) {
                                collector.linkActionMap = null;
                              } else {
                                collector.linkActionMap = this.mLinkActionMapParser.parse(parser);
                              }
                              break;
                            case "id":
                              if (value == VALUE_NULL) {
                                collector.id = null;
                              } else {
                                collector.id = this.mStringParser.parse(parser);
                              }
                              break;
                            case "textMap":
                              if (value == VALUE_NULL) {
                                collector.textMap = null;
                              } else {
                                collector.textMap = this.mTextMapParser.parse(parser);
                              }
                              break;
                            case "type":
                              if (value == VALUE_NULL) {
                                collector.type = null;
                              } else {
                                collector.type = this.mStringParser.parse(parser);
                              }
                              break;
                            default:
                                // skipChildren moves past an unknown object or array as a whole.
                                // For a scalar it leaves the parser in place, and the loop's
                                // nextToken then steps past it.
                                parser.skipChildren();
                          }
                      } catch (final JsonContractException jce) {
                        // Same recovery as the tree path. In the streaming form a repeated key
                        // simply overwrites, so the last successful occurrence wins.
                        ServiceTypesProxy.getInstance().exception(jce, name + " failed to parse when parsing DataWidget so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                  }
                  }
            checkNotNull(collector.version, this, "version");
            checkNotNull(collector.type, this, "type");
            return collector.build();
          }
      }

    /**
     * Adds the four nullable maps to Widget.Builder's fields. The parser assigns them directly,
     * and null means absent in the built widget.
     */
    public static class Builder extends Widget.Builder {
        @Nullable
        public ImmutableMap<String, String> accessibilityMap;

        @Nullable
        public ImmutableMap<String, Image> imageMap;

        @Nullable
        public ImmutableMap<String, NavigationalActionBase> linkActionMap;

        @Nullable
        public ImmutableMap<String, String> textMap;

        /**
         * Each call creates a new DataWidget from the builder's current values, so one builder can
         * produce several widgets.
         */
        @Nonnull
        public DataWidget build() {
            return new DataWidget(this);
          }
      }
  }
