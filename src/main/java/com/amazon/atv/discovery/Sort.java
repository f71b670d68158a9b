/*
 * Models a sort setting, its type and its list of sort options, on top of the fields held by
 * SortBase, and turns JSON into that model. Parser reads a JsonNode tree or a streaming
 * JsonParser, writes each known field into a Builder and then calls build(). Build's private
 * constructor requires type and sortOptionList to be non-null. Errors on single fields are logged
 * through ServiceTypesProxy and parsing continues, so a required field that failed reaches the
 * post-loop checks and the constructor with a null value.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.avod.util.json.SimpleParsers.StringParser;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
  *  Model class that represents data regarding sort
  * 
  * NOTE : No setter methods are provided in this class. This class
  * is immutable.
  * 
  */
public class Sort extends SortBase {

    /**
     * Type of the sort
     */
    public final String type;

    /**
     * Sort options objects that contain info about various sort options
     */
    public final ImmutableList<SortOption> sortOptionList;


    /**
     * Guava's checkNotNull throws NullPointerException with the given message, so build() fails
     * when type or sortOptionList was never set or was given a JSON null. The SortBase constructor
     * handles the inherited fields first.
     */
    private Sort(@Nonnull final Sort.Builder builder) {
        super(builder);


        this.type = Preconditions.checkNotNull(builder.type, "Unexpected null field: type");
        this.sortOptionList = Preconditions.checkNotNull(builder.sortOptionList, "Unexpected null field: sortOptionList");
    }

    /**
     * Equal only if the SortBase part matches and both type and sortOptionList are equal. The list
     * comparison goes element by element through SortOption.equals.
     */
    @Override
    public boolean equals(@Nullable final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Sort)) {
            return false;
        }
        if (!super.equals(obj)) {
            return false;
        }
        final Sort other = (Sort) obj;
        return  Objects.equal(this.type, other.type) &&
                Objects.equal(this.sortOptionList, other.sortOptionList);
    }

    @Override
    public int hashCode() {
        // Combines the base hash with both local fields, keeping hashCode consistent with equals.
        return Objects.hashCode(super.hashCode(),
                this.type,
                this.sortOptionList);
    }

    @Override
    public String toString() {
        // Shows only type and sortOptionList; fields from SortBase are left out.
        return MoreObjects.toStringHelper(this)
                .add("type", this.type)
                .add("sortOptionList", this.sortOptionList)
                .toString();
    }

    /**
     * Parses Jackson JsonNode tree or JsonParser stream data into a Sort object
     * 
     */
    public static class Parser extends JacksonJsonParserBase<Sort> {
        private final ListParser<SortOption> mSortOptionListParser;
        private final StringParser mStringParser;

        /**
         * Sub-parsers are made once per Parser: a list parser wrapping SortOption.Parser for
         * sortOptionList, and the shared StringParser for type and text.
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);

            mSortOptionListParser = ListParser.newParser(new SortOption.Parser(mapper));
            mStringParser = StringParser.INSTANCE;
        }

        @Override
        @Nonnull
        public Sort parse(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            Object _trace = proxy.beginTrace("Sort:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(_trace);
            }
        }

        /**
         * Takes the node's fields in order and routes the four known names to their parsers; any
         * other name is ignored.
         */
        @Nonnull
        private Sort parseInternal(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "Sort");

            final Sort.Builder builder = new Sort.Builder();
            final Iterator<String> fieldNameIterator = node.fieldNames();
            while (fieldNameIterator.hasNext()) {
                final String fieldName = fieldNameIterator.next();
                final JsonNode fieldValue = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "type": {
                            final String value = !fieldValue.isNull() ? mStringParser.parse(fieldValue) : null;
                            builder.type = value;
                            break;
                        }
                        case "sortOptionList": {
                            final ImmutableList<SortOption> value = !fieldValue.isNull() ? mSortOptionListParser.parse(fieldValue) : null;
                            builder.sortOptionList = value;
                            break;
                        }
                        case "version": {
                            // version is read as a primitive, so a JSON null becomes a contract
                            // error that the catch below logs before the loop goes on.
                            if (fieldValue.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }

                            final int value = SimpleParsers.parsePrimitiveInt(fieldValue);
                            builder.version = value;
                            break;
                        }
                        // text is set on the Builder here but belongs to SortBase, since this
                        // class declares no text field of its own.
                        case "text": {
                            final String value = !fieldValue.isNull() ? mStringParser.parse(fieldValue) : null;
                            builder.text = value;
                            break;
                        }
                        default:
                            break;
                    }
                } catch(JsonContractException exception) {
                    // The error stays local to this field: it is logged with the field name and
                    // not rethrown.
                    ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
                    proxy.exception(exception, fieldName + " failed to parse when parsing Sort so we may drop this from the response "
                            + "(if field was required). Will try to continue parsing.");
                }
            }

            // Three fields are passed to the check after the loop: type, sortOptionList and text;
            // version is not among them. For input {"type": "x", "text": "y"} sortOptionList is
            // still null here, and if this check lets it through, the constructor's Preconditions
            // call throws.
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.sortOptionList, this, "sortOptionList");
            JsonParsingUtils.checkNotNull(builder.text, this, "text");

            return builder.build();
        }

        /**
         * Streaming entry point, traced separately from the tree path; the parser must be on this
         * object's START_OBJECT token.
         */
        @Override
        @Nonnull
        public Sort parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            Object _trace = proxy.beginTrace("Sort:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(_trace);
            }
        }

        @Nonnull
        private Sort parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {

            final Sort.Builder builder = new Sort.Builder();

            // Rejects the call unless the current token is START_OBJECT.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = parser.getCurrentName();
                // Advances from the name to the value token, which the null checks and sub-parsers
                // read next.
                token = parser.nextToken();
                try {
                    switch (fieldName) {
                        case "type": {
                            final String value = token != JsonToken.VALUE_NULL ? mStringParser.parse(parser) : null;
                            builder.type = value;
                            break;
                        }
                        case "sortOptionList": {
                            final ImmutableList<SortOption> value = token != JsonToken.VALUE_NULL ? mSortOptionListParser.parse(parser) : null;
                            builder.sortOptionList = value;
                            break;
                        }
                        case "version": {
                            if (token == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field version can't be null");
                            }

                            final int value = SimpleParsers.parsePrimitiveInt(parser);
                            builder.version = value;
                            break;
                        }
                        case "text": {
                            final String value = token != JsonToken.VALUE_NULL ? mStringParser.parse(parser) : null;
                            builder.text = value;
                            break;
                        }
                        default:
                            // skipChildren moves past a whole unknown object or array, so its
                            // inner field names are not mistaken for Sort fields; a scalar value
                            // needs no skipping.
                            parser.skipChildren();
                            break;
                    }
                } catch(JsonContractException exception) {
                    ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
                    proxy.exception(exception, fieldName + " failed to parse when parsing Sort so we may drop this from the response "
                            + "(if field was required). Will try to continue parsing.");
                }
            }

            // Same checks as the tree path, so both routes treat a missing type, sortOptionList or
            // text the same way.
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.sortOptionList, this, "sortOptionList");
            JsonParsingUtils.checkNotNull(builder.text, this, "text");

            return builder.build();
        }
    }

    /**
     * Builder for {@link Sort}, use {@link Builder#build} to
     * create the immutable {@link Sort} object.
     * 
     */
    public static class Builder extends SortBase.Builder {
        /**
         * Both fields start null, and build() throws NullPointerException if either is still null.
         */
        public String type;
        public ImmutableList<SortOption> sortOptionList;

        /**
         * Returns an immutable {@link Sort} based on the current
         * values in the Builder
         */
        public Sort build() {
            // Returns a new Sort on each call, validated by the constructor.
            return new Sort(this);
        }
    }

}
