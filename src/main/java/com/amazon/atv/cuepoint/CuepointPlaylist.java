/*
 * Models a cue-point playlist as three required values, parsed from JSON: a nested
 * CuepointPlaylistMetadata, an encoded manifest string and a ManifestFormat enum. The private
 * constructor rejects a null in any field, so every instance comes from a fully filled Builder.
 * Parser combines a nested metadata parser, an enum parser for ManifestFormat and the shared
 * string parser. It has tree and streaming entry points, each running under a trace. Both paths
 * ignore unknown keys, report per-field contract failures and keep reading, then check all three
 * fields before building.
 */
package com.amazon.atv.cuepoint;

import com.fasterxml.jackson.databind.JsonNode;

public class CuepointPlaylist {
    public final CuepointPlaylistMetadata additionalMetadata;
    public final String encodedManifest;
    public final ManifestFormat format;
    /**
     * Guava's checkNotNull throws NullPointerException for the first null field. Fields are
     * checked in the order additionalMetadata, encodedManifest, format.
     */
    private CuepointPlaylist(Builder _builder) {
        this.additionalMetadata = com.google.common.base.Preconditions.checkNotNull(_builder.additionalMetadata, "Unexpected null field: additionalMetadata");
        this.encodedManifest = com.google.common.base.Preconditions.checkNotNull(_builder.encodedManifest, "Unexpected null field: encodedManifest");
        this.format = com.google.common.base.Preconditions.checkNotNull(_builder.format, "Unexpected null field: format");
    }
    
    /**
     * Compares field by field. additionalMetadata uses CuepointPlaylistMetadata's own equals, and
     * the enum compares as a constant.
     */
    public boolean equals(Object _other) {
        if (_other == this) return true;
        if (!(_other instanceof CuepointPlaylist)) return false;
        CuepointPlaylist _o = (CuepointPlaylist) _other;
        if (!com.google.common.base.Objects.equal(this.additionalMetadata, _o.additionalMetadata)) return false;
        if (!com.google.common.base.Objects.equal(this.encodedManifest, _o.encodedManifest)) return false;
        if (!com.google.common.base.Objects.equal(this.format, _o.format)) return false;
        return true;
    }
    
    /**
     * Combines the same three fields that equals compares, so equal playlists share a hash.
     */
    public int hashCode() {
        return com.google.common.base.Objects.hashCode(additionalMetadata, encodedManifest, format);
    }

    /**
     * The encoded manifest string is printed in full.
     */
    public String toString() {
        return com.google.common.base.MoreObjects.toStringHelper(this)
            .add("additionalMetadata", additionalMetadata)
            .add("encodedManifest", encodedManifest)
            .add("format", format)
            .toString();
    }
    
    /**
     * Fields start null and must all be set before build(), or the constructor throws.
     */
    public static class Builder {
        public CuepointPlaylistMetadata additionalMetadata;

        public String encodedManifest;

        public ManifestFormat format;

        public CuepointPlaylist build() {
            return new CuepointPlaylist(this);
        }
    }
    
    public static class Parser extends com.amazon.avod.util.json.JacksonJsonParserBase<CuepointPlaylist> {
        private final CuepointPlaylistMetadata.Parser mCuepointPlaylistMetadataParser;
        /**
         * An EnumParser created for ManifestFormat.class, reused for every parse made by this
         * Parser instance.
         */
        private final com.amazon.avod.util.json.EnumParser<ManifestFormat> mManifestFormatParser;
        private final com.amazon.avod.util.json.SimpleParsers.StringParser mStringParser;
        /**
         * Builds all child parsers once. The nested metadata parser gets the same ObjectMapper.
         */
        public Parser(@javax.annotation.Nonnull com.fasterxml.jackson.databind.ObjectMapper _objectMapper) {
            super(_objectMapper);
            this.mCuepointPlaylistMetadataParser = new CuepointPlaylistMetadata.Parser(_objectMapper);
            this.mManifestFormatParser = com.amazon.avod.util.json.EnumParser.newParser(ManifestFormat.class);
            this.mStringParser = com.amazon.avod.util.json.SimpleParsers.StringParser.INSTANCE;
        }
        
        /**
         * Tree entry point. The trace opened under the ParseTree label is closed in finally,
         * whether parseInternal returns or throws.
         */
        @javax.annotation.Nonnull
        @java.lang.Override
        public CuepointPlaylist parse(@javax.annotation.Nonnull com.fasterxml.jackson.databind.JsonNode _node) throws java.io.IOException, com.amazon.avod.util.json.JsonContractException {
            com.amazon.avod.servicetypes.ServiceTypesProxy instance = com.amazon.avod.servicetypes.ServiceTypesProxy.getInstance();
            Object trace = instance.beginTrace("CuepointPlaylist:ParseTree");
            try {
                return parseInternal(_node);
            } finally {
                instance.endTrace(trace);
            }
        }
        
        /**
         * Streaming entry point with its own trace label. It requires the parser to be on the
         * object's START_OBJECT token.
         */
        @javax.annotation.Nonnull
        @java.lang.Override
        public CuepointPlaylist parse(@javax.annotation.Nonnull com.fasterxml.jackson.core.JsonParser _parser) throws java.io.IOException, com.fasterxml.jackson.core.JsonParseException, com.amazon.avod.util.json.JsonContractException {
            com.amazon.avod.servicetypes.ServiceTypesProxy instance = com.amazon.avod.servicetypes.ServiceTypesProxy.getInstance();
            Object trace = instance.beginTrace("CuepointPlaylist:Parse");
            try {
                return parseInternal(_parser);
            } finally {
                instance.endTrace(trace);
            }
        }
        
        @SuppressWarnings("fallthrough")
        @javax.annotation.Nonnull
        private CuepointPlaylist parseInternal(@javax.annotation.Nonnull com.fasterxml.jackson.databind.JsonNode _node) throws java.io.IOException, com.amazon.avod.util.json.JsonContractException {
            // Rejects a node that is not an object before any field is read.
            com.amazon.avod.util.json.JsonParsingUtils.throwIfNotObject(_node, "CuepointPlaylist");

            final com.amazon.atv.cuepoint.CuepointPlaylist.Builder _builder = new com.amazon.atv.cuepoint.CuepointPlaylist.Builder();
            final java.util.Iterator<String> _nodeFields = _node.fieldNames();
            while (_nodeFields.hasNext()) {
                final String _fieldName = _nodeFields.next();
                final JsonNode _fieldNode = _node.get(_fieldName);
                try {
                    switch (_fieldName) {
                    case "additionalMetadata": {
                        // Hands the nested object to the JsonNode overload of
                        // CuepointPlaylistMetadata.Parser. JSON null leaves the field null for the
                        // required check below.
                        _builder.additionalMetadata = _fieldNode.isNull() ? null : mCuepointPlaylistMetadataParser.parse(_fieldNode);
                        break;
                    }
                    case "encodedManifest": {
                        _builder.encodedManifest = _fieldNode.isNull() ? null : mStringParser.parse(_fieldNode);
                        break;
                    }
                    case "format": {
                        // format goes through the enum parser. JSON null leaves it null, which the
                        // check after the loop rejects.
                        _builder.format = _fieldNode.isNull() ? null : mManifestFormatParser.parse(_fieldNode);
                        break;
                    }
                    default: {
                        break;
                    }
                    }
                } catch (com.amazon.avod.util.json.JsonContractException _e) {
                    com.amazon.avod.servicetypes.ServiceTypesProxy.getInstance().exception(_e, _fieldName + " failed to parse when parsing CuepointPlaylist so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // All three fields are required and checked in this order. For example,
            // {"encodedManifest":"x","format":null} reaches here with additionalMetadata and
            // format both null and fails at the first check.
            com.amazon.avod.util.json.JsonParsingUtils.checkNotNull(_builder.additionalMetadata, this, "additionalMetadata"); 
            com.amazon.avod.util.json.JsonParsingUtils.checkNotNull(_builder.encodedManifest, this, "encodedManifest"); 
            com.amazon.avod.util.json.JsonParsingUtils.checkNotNull(_builder.format, this, "format"); 
            return _builder.build();
        }
        
        @SuppressWarnings({ "fallthrough", "incomplete-switch" })
        @javax.annotation.Nonnull
        private CuepointPlaylist parseInternal(@javax.annotation.Nonnull
                                               final com.fasterxml.jackson.core.JsonParser _parser) throws java.io.IOException, com.fasterxml.jackson.core.JsonParseException, com.amazon.avod.util.json.JsonContractException {
            final com.amazon.atv.cuepoint.CuepointPlaylist.Builder _builder = new com.amazon.atv.cuepoint.CuepointPlaylist.Builder();
            
            // Precondition: the current token is START_OBJECT.
            com.amazon.avod.util.json.JsonValidator.checkEqual(com.fasterxml.jackson.core.JsonToken.START_OBJECT, _parser.getCurrentToken(), _parser);
            
            while (true) {
                final com.fasterxml.jackson.core.JsonToken _token = _parser.nextToken();
                // Stops when isInsideObject rejects the token just read, and the parser is left on
                // that token.
                if (!com.amazon.avod.util.json.JsonValidator.isInsideObject(_token)) {
                    break;
                }
            
                // Only FIELD_NAME tokens are processed. Any other token is passed over.
                switch (_token) {
                case FIELD_NAME: {
                    final String _fieldName = _parser.getCurrentName();
                    _parser.nextToken(); // Move to the field value
                    final com.fasterxml.jackson.core.JsonToken currentToken = _parser.getCurrentToken();
                    try {
                        switch (_fieldName) { 
                        case "additionalMetadata": {
                            // The nested parser starts on the value token reached by the nextToken
                            // call above. A repeated key overwrites the earlier value.
                            _builder.additionalMetadata = currentToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null : mCuepointPlaylistMetadataParser.parse(_parser);
                            break;
                        }
                        case "encodedManifest": {
                            _builder.encodedManifest = currentToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null : mStringParser.parse(_parser);
                            break;
                        }
                        case "format": {
                            _builder.format = currentToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null : mManifestFormatParser.parse(_parser);
                            break;
                        }
                        default: {
                            _parser.skipChildren(); // Skips the whole value if it is an object or array
                            break;
                        }
                        }
                    } catch (com.amazon.avod.util.json.JsonContractException _e) {
                        // skipChildren skips a value whose START_OBJECT or START_ARRAY is still
                        // the current token. A nested value that failed before its parser moved is
                        // therefore passed over whole. On any other token the call does nothing.
                        _parser.skipChildren();
                        com.amazon.avod.servicetypes.ServiceTypesProxy.getInstance().exception(_e, _fieldName + " failed to parse when parsing CuepointPlaylist so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                }
            }

            // The same three required checks as the tree path, run only after the whole object has
            // been read.
            com.amazon.avod.util.json.JsonParsingUtils.checkNotNull(_builder.additionalMetadata, this, "additionalMetadata"); 
            com.amazon.avod.util.json.JsonParsingUtils.checkNotNull(_builder.encodedManifest, this, "encodedManifest"); 
            com.amazon.avod.util.json.JsonParsingUtils.checkNotNull(_builder.format, this, "format"); 

            return _builder.build();
        }
    }
}
