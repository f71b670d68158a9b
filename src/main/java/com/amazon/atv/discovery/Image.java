/*
 * Turns JSON into immutable Image values holding a version, optional alternate text, a required
 * URL, an optional ImageSize and a gradient flag. Parser reads either a Jackson tree node or a
 * streaming JsonParser and fills a mutable Builder field by field. It then checks version and url
 * and calls build. The private constructor wraps the nullable fields in Guava Optional and rejects
 * a null URL. equals, hashCode and toString all cover the same five fields.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Defines an image asset.
 */
public class Image {

  /**
   * Schema compatibility version
   */
  public final int version;

  /**
   * Alternate text for this image
   */
  public final Optional<String> alternateText;

  /**
   * URL to an asset
   */
  @Nonnull
  public final String url;

  /**
   * Image's dimensions.
   */
  public final Optional<ImageSize> size;

  /**
   * If true, indicates that this image should be given a gradient.
   */
  public final boolean gradientRequired;

  /**
   * Builder values are copied into final fields; the primitives keep the builder defaults of 0 and
   * false when their keys were missing or failed to parse.
   */
  private Image(final Builder builder) {
    this.version = builder.version;
    // Optional.fromNullable turns a null from the builder into an absent Optional, so readers test
    // isPresent rather than null; size follows the same rule.
    this.alternateText = Optional.fromNullable(builder.alternateText);
    // Guava's checkNotNull throws NullPointerException with this message when url is null, so no
    // Image is built without a URL, even by code that uses Builder directly.
    this.url = com.google.common.base.Preconditions.checkNotNull(builder.url, "Unexpected null field: url");
    this.size = Optional.fromNullable(builder.size);
    this.gradientRequired = builder.gradientRequired;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof Image)) {
      return false;
    }
    final Image other = (Image)obj;
    // Reads as: false if any of the five fields differs, otherwise true; primitives are boxed for
    // Objects.equal, and the Optional fields compare by their contents.
    return !com.google.common.base.Objects.equal(this.version, other.version)
        || !com.google.common.base.Objects.equal(this.alternateText, other.alternateText)
        || !com.google.common.base.Objects.equal(this.url, other.url)
        || !com.google.common.base.Objects.equal(this.size, other.size)
        || !com.google.common.base.Objects.equal(this.gradientRequired, other.gradientRequired)
        ? false
        : true;
  }

  @Override
  public int hashCode() {
    // Hashes the same five fields that equals compares, so equal images get equal hashes.
    return com.google.common.base.Objects.hashCode(this.version, this.alternateText, this.url, this.size, this.gradientRequired);
  }

  @Override
  public String toString() {
    return com.google.common.base.MoreObjects.toStringHelper(this)
        .add("version", this.version)
        .add("alternateText", this.alternateText)
        .add("url", this.url)
        .add("size", this.size)
        .add("gradientRequired", this.gradientRequired)
        .toString();
  }

  /**
   * Builder type class for {@link Image} to help with immutability.
   */
  public static class Builder {

    /**
     * Schema compatibility version
     */
    public int version;

    /**
     * Alternate text for this image
     */
    public String alternateText;

    /**
     * URL to an asset
     */
    public String url;

    /**
     * Image's dimensions.
     */
    public ImageSize size;

    /**
     * If true, indicates that this image should be given a gradient.
     */
    public boolean gradientRequired;

    /**
     * @return a {@link Image} object.
     */
    @Nonnull
    public Image build() {
      return new Image(this);
    }
  }

  /**
   * Parser type class for {@link Image}.
   */
  public static class Parser extends JacksonJsonParserBase<Image> {

    /**
     * One string parser instance serves both alternateText and url.
     */
    private final com.amazon.avod.util.json.SimpleParsers.StringParser mStringParser;

    private final com.amazon.atv.discovery.ImageSize.Parser mImageSizeParser;

    public Parser(@Nonnull final ObjectMapper jsonObjectMapper) {
      super(jsonObjectMapper);
      mStringParser = com.amazon.avod.util.json.SimpleParsers.StringParser.INSTANCE;
      mImageSizeParser = new com.amazon.atv.discovery.ImageSize.Parser(jsonObjectMapper);
    }

    /**
     * Tree entry point traced as Image:ParseTree; finally closes the trace even when parsing
     * throws.
     */
    @Nonnull
    public Image parse(@Nonnull final JsonNode node) throws
        IOException, JsonContractException {
      final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
      final Object token = serviceTypesProxy.beginTrace("Image:ParseTree");
      try {
        return parseInternal(node);
      } finally {
        serviceTypesProxy.endTrace(token);
      }
    }

    /**
     * Streaming entry point traced as Image:Parse; the parser must sit on the image object's
     * START_OBJECT token.
     */
    @Nonnull
    public Image parse(@Nonnull final JsonParser parser) throws IOException,
        JsonParseException, JsonContractException {
      final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
      final Object token = serviceTypesProxy.beginTrace("Image:Parse");
      try {
        return parseInternal(parser);
      } finally {
        serviceTypesProxy.endTrace(token);
      }
    }

    @Nonnull
    private Image parseInternal(@Nonnull final JsonNode node) throws IOException,
        JsonContractException {
      // Rejects a node that is not an object before reading any field.
      com.amazon.avod.util.json.JsonParsingUtils.throwIfNotObject(node, "Image");
      final Builder builder = new Builder();
      final Iterator<String> fieldNames = node.fieldNames();
      while (fieldNames.hasNext()) {
        final String fieldName = fieldNames.next();
        final JsonNode fieldNode = node.get(fieldName);
        try {
          switch (fieldName) {
            case "version":
              // field is a primitive so it can't be null
              if (fieldNode.isNull()) {
                // Caught below, so a null version is only logged and the builder keeps its default
                // of 0; for example, {"version":null,"url":"u"} ends the loop with version 0 and
                // url u.
                throw new JsonContractException("primitive field version can't be null");
              } else {
                builder.version = com.amazon.avod.util.json.SimpleParsers.parsePrimitiveInt(fieldNode);
              }
              break;
            case "alternateText":
              final String alternateText;
              if (!fieldNode.isNull()) {
                alternateText = mStringParser.parse(fieldNode);
              } else {
                alternateText = null;
              }
              builder.alternateText = alternateText;
              break;
            case "url":
              final String url;
              // A null or missing url leaves builder.url null; that is not rejected here but by
              // the url check after the loop and by the constructor.
              if (!fieldNode.isNull()) {
                url = mStringParser.parse(fieldNode);
              } else {
                url = null;
              }
              builder.url = url;
              break;
            case "size":
              final ImageSize size;
              if (!fieldNode.isNull()) {
                size = mImageSizeParser.parse(fieldNode);
              } else {
                size = null;
              }
              builder.size = size;
              break;
            case "gradientRequired":
              // field is a primitive so it can't be null
              if (fieldNode.isNull()) {
                // A null flag is logged and leaves gradientRequired false, the same as leaving the
                // key out.
                throw new JsonContractException("primitive field gradientRequired can't be null");
              } else {
                builder.gradientRequired = com.amazon.avod.util.json.SimpleParsers.parsePrimitiveBoolean(fieldNode);
              }
              break;
            // Unknown keys are ignored; the tree already holds their values, so nothing has to be
            // skipped.
            default:
          }
        } catch (final JsonContractException e) {
          // Reports the failing field by name and goes on to the next one; only
          // JsonContractException is absorbed, and IOException still propagates.
          ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing Image so we may drop this from the response (if field was required). Will try to continue parsing.");
        }
      }
      // Runs after all keys are read, so it sees the last value set for version and url.
      com.amazon.avod.util.json.JsonParsingUtils.checkNotNull(builder.version, this, "version");
      com.amazon.avod.util.json.JsonParsingUtils.checkNotNull(builder.url, this, "url");
      return builder.build();
    }

    @Nonnull
    private Image parseInternal(@Nonnull final JsonParser parser) throws IOException,
        JsonParseException, JsonContractException {
      final Builder builder = new Builder();
      // Fails unless the parser is on START_OBJECT, so callers must pass the parser positioned on
      // the image object itself, not on its field name.
      com.amazon.avod.util.json.JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
      JsonToken currentToken;
      while (com.amazon.avod.util.json.JsonValidator.isInsideObject(currentToken = parser.nextToken())) {
        if (currentToken != JsonToken.FIELD_NAME) {
          continue;
        }
        final String fieldName = parser.getCurrentName();
        // Steps from the field name to its value; each case and sub-parser reads from that value
        // token.
        parser.nextToken();
        currentToken = parser.getCurrentToken();
        try {
          switch (fieldName) {
            case "version":
              if (currentToken == JsonToken.VALUE_NULL) {
                throw new JsonContractException("primitive field version can't be null");
              } else {
                builder.version = com.amazon.avod.util.json.SimpleParsers.parsePrimitiveInt(parser);
              }
              break;
            case "alternateText":
              final String alternateText;
              if (currentToken != JsonToken.VALUE_NULL) {
                alternateText = mStringParser.parse(parser);
              } else {
                alternateText = null;
              }
              builder.alternateText = alternateText;
              break;
            case "url":
              final String url;
              if (currentToken != JsonToken.VALUE_NULL) {
                url = mStringParser.parse(parser);
              } else {
                url = null;
              }
              builder.url = url;
              break;
            case "size":
              final ImageSize size;
              if (currentToken != JsonToken.VALUE_NULL) {
                size = mImageSizeParser.parse(parser);
              } else {
                size = null;
              }
              builder.size = size;
              break;
            case "gradientRequired":
              if (currentToken == JsonToken.VALUE_NULL) {
                throw new JsonContractException("primitive field gradientRequired can't be null");
              } else {
                builder.gradientRequired = com.amazon.avod.util.json.SimpleParsers.parsePrimitiveBoolean(parser);
              }
              break;
            default:
              // skipChildren jumps past the nested object or array of an unknown key and leaves a
              // scalar as is, so the next nextToken reaches the following field.
              parser.skipChildren();
              break;
          }
        } catch (final JsonContractException e) {
          ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing Image so we may drop this from the response (if field was required). Will try to continue parsing.");
        }
      }
      // Same required-field checks as the tree path; a url that was JSON null or absent reaches
      // this check as null.
      com.amazon.avod.util.json.JsonParsingUtils.checkNotNull(builder.version, this, "version");
      com.amazon.avod.util.json.JsonParsingUtils.checkNotNull(builder.url, this, "url");
      return builder.build();
    }
  }
}
