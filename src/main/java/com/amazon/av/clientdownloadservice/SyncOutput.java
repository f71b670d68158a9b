/*
 * Represents a sync response with three optional fields and builds it from JSON, either from a
 * Jackson tree or by streaming tokens. The Builder collects nullable raw values, and the private
 * constructor wraps each one in Optional. Parser holds one sub-parser per field. Each public parse
 * method wraps its matching parseInternal in a trace begin/end pair. A JsonContractException from
 * one field is reported and parsing goes on with the next field, while IOException still
 * propagates.
 */
package com.amazon.av.clientdownloadservice;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;

public class SyncOutput
{
    /**
     * Absent when the JSON lacked this field, held null for it, or its value failed to parse.
     */
    public final Optional<Integer> minutesToNextSync;

    public final Optional<ImmutableList<OnDeviceDownloadAction>> results;

    public final Optional<responseStatus> responseStatus;
     
    /**
     * Builder fields may be null, and Optional.fromNullable turns null into absent, so none of the
     * three fields of a built object is ever null.
     */
    private SyncOutput(final Builder builder) {
        minutesToNextSync = Optional.fromNullable(builder.minutesToNextSync);
        results = Optional.fromNullable(builder.results);
        responseStatus = Optional.fromNullable(builder.responseStatus);
    }
    
    @Override
    public boolean equals(final Object other)
    {
        if (other == this) return true;
        if (!(other instanceof SyncOutput)) return false;
        final SyncOutput o = (SyncOutput)other;
        // Returns false at the first field that differs. Optional equality compares contents, so
        // two absent fields count as equal.
        return (!Objects.equal(minutesToNextSync, o.minutesToNextSync)) ? false :
                   (!Objects.equal(results, o.results)) ? false :
                   (!Objects.equal(responseStatus, o.responseStatus)) ? false : true;
    }

    @Override
    public int hashCode()
    {
        // Hashes the same three fields that equals compares, which keeps the two consistent.
        return Objects.hashCode(minutesToNextSync, results, responseStatus);
    }

    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this)
                .add("minutesToNextSync", minutesToNextSync)
                .add("results", results)
                .add("responseStatus", responseStatus)
                .toString();
    }

    public static class Builder
    {
        public Integer minutesToNextSync;

        public ImmutableList<OnDeviceDownloadAction> results;

        public responseStatus responseStatus;
        
        /**
         * Any subset of fields may be set before building; for example, setting only results
         * yields absent minutesToNextSync and responseStatus.
         */
        public SyncOutput build()
        {
            return new SyncOutput(this);
        }
    }
    

    public static class Parser extends JacksonJsonParserBase<SyncOutput>
    {
        
        private final responseStatus.Parser mresponseStatusParser;
        
        /**
         * Parses a JSON array by handing each element to OnDeviceDownloadAction.Parser.
         */
        private final ListParser<OnDeviceDownloadAction> mOnDeviceDownloadActionListTypeParser;
                
        private final SimpleParsers.IntegerParser mintTypeParser;
        
       
        /**
         * All three sub-parsers are built once here and reused for every parse call.
         */
        public Parser(final @Nonnull ObjectMapper mapper)
        {
            super(mapper);

            mresponseStatusParser = new com.amazon.av.clientdownloadservice.responseStatus.Parser(mapper);
            
            mOnDeviceDownloadActionListTypeParser = ListParser.newParser(new OnDeviceDownloadAction.Parser(mapper));
            
            mintTypeParser = SimpleParsers.IntegerParser.INSTANCE;
        }

        @Override
        public @Nonnull SyncOutput parse(final @Nonnull JsonNode tree) throws IOException, JsonContractException
        {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object traceToken = serviceTypesProxy.beginTrace("SyncOutput:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                // endTrace runs in finally, so the trace is closed even when parsing throws.
                serviceTypesProxy.endTrace(traceToken);
            }
        }

        @Override
        public @Nonnull SyncOutput parse(final @Nonnull JsonParser parser)
            throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object traceToken = serviceTypesProxy.beginTrace("SyncOutput:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(traceToken);
            }
        }

        private @Nonnull SyncOutput parseInternal(final @Nonnull JsonNode tree)
            throws IOException, JsonContractException
        {
            // Rejects a non-object node before any field is read.
            JsonParsingUtils.throwIfNotObject(tree, "SyncOutput");
            
            final Builder target = new Builder();
            for (final Iterator<String> fields = tree.fieldNames(); fields.hasNext(); ) {
                final String fieldName = fields.next();
                final JsonNode value = tree.get(fieldName);
                try {
                    switch (fieldName) {
                        case "minutesToNextSync":
                            // A JSON null is stored as null and so becomes absent, instead of
                            // being handed to the integer parser.
                            target.minutesToNextSync = value.isNull() ? null : mintTypeParser.parse(value);
                            break;
                        case "results":
                            target.results = value.isNull() ? null : mOnDeviceDownloadActionListTypeParser.parse(value);
                            break;
                        case "responseStatus":
                            target.responseStatus = value.isNull() ? null : mresponseStatusParser.parse(value);
                            break;
                        // Unknown names are ignored, and no skipping is needed because the tree is
                        // already fully built.
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    // After the failure, the field keeps its earlier builder value, which is null
                    // unless the same name appeared before with a valid value.
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing SyncOutput so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return target.build();
        }

        private @Nonnull SyncOutput parseInternal(final @Nonnull JsonParser parser)
            throws IOException, JsonParseException, JsonContractException
        {
            final Builder target = new Builder();
            // The caller must leave the parser on START_OBJECT. The loop ends once
            // JsonValidator.isInsideObject rejects the current token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                // Only field-name tokens start a field, and any other token is passed over.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = parser.getCurrentName();
                // Note: This will move token forward along the grammar to its next position
                token = parser.nextToken();
                try {
                    switch (fieldName) {
                        case "minutesToNextSync":
                            // The token now is the value's first token, so comparing it with
                            // VALUE_NULL tests the value itself.
                            target.minutesToNextSync = token == JsonToken.VALUE_NULL ? null : mintTypeParser.parse(parser);
                            break;
                        case "results":
                            target.results = token == JsonToken.VALUE_NULL ? null : mOnDeviceDownloadActionListTypeParser.parse(parser);
                            break;
                        case "responseStatus":
                            target.responseStatus = token == JsonToken.VALUE_NULL ? null : mresponseStatusParser.parse(parser);
                            break;
                        default:
                            // Steps past the whole nested object or array of an unknown field, so
                            // its inner field names are not read as fields of this object. For a
                            // scalar value it does nothing.
                            parser.skipChildren();
                            break;
                    }
                } catch (JsonContractException e) {
                    // When the parser is still on the value's opening token, this passes over the
                    // rest of that value before logging and resuming the loop.
                    parser.skipChildren();
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing SyncOutput so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Fields not seen in the stream stay null in the builder and come out absent.
            return target.build();
        }
    }
}
