/*
 * Holds cue-point asset metadata with two optional fields, a list of MediaFileMetadata and an ad
 * id, and parses it from JSON. The private constructor wraps Builder's public fields in Guava
 * Optionals, so a null becomes absent and build() cannot fail on missing data. Parser reads either
 * a JsonNode tree or a streaming JsonParser. It hands the list to a ListParser built around a
 * MediaFileMetadata.Parser that shares the same ObjectMapper. Unknown keys are ignored, a field
 * that fails to parse is reported and left unset, and no field is required.
 */
package com.amazon.atv.cuepoint;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Optional;

public class AssetMetadata {
    /**
     * Absent when the key was missing, was JSON null or failed to parse; otherwise holds the list
     * the list parser returned.
     */
    public final Optional<com.google.common.collect.ImmutableList<MediaFileMetadata>> mediaFileMetadataList;
    public final Optional<String> adId;
    /**
     * Optional.fromNullable maps a null builder field to Optional.absent(), so neither field is
     * ever a null reference.
     */
    private AssetMetadata(Builder _builder) {
        this.mediaFileMetadataList = com.google.common.base.Optional.fromNullable(_builder.mediaFileMetadataList);
        this.adId = com.google.common.base.Optional.fromNullable(_builder.adId);
    }
    
    /**
     * Compares the Optional wrappers. Two absent values are equal, and two present lists are equal
     * when their elements match in order.
     */
    public boolean equals(Object _other) {
        if (_other == this) return true;
        if (!(_other instanceof AssetMetadata)) return false;
        AssetMetadata _o = (AssetMetadata) _other;
        if (!com.google.common.base.Objects.equal(this.mediaFileMetadataList, _o.mediaFileMetadataList)) return false;
        if (!com.google.common.base.Objects.equal(this.adId, _o.adId)) return false;
        return true;
    }
    
    /**
     * Hashes the same two Optionals that equals compares.
     */
    public int hashCode() {
        return com.google.common.base.Objects.hashCode(mediaFileMetadataList, adId);
    }

    public String toString() {
        return com.google.common.base.MoreObjects.toStringHelper(this)
            .add("mediaFileMetadataList", mediaFileMetadataList)
            .add("adId", adId)
            .toString();
    }
    
    /**
     * Both fields may be left null. For example, new Builder().build() yields an instance with
     * both fields absent.
     */
    public static class Builder {
        public com.google.common.collect.ImmutableList<MediaFileMetadata> mediaFileMetadataList;

        public String adId;

        public AssetMetadata build() {
            return new AssetMetadata(this);
        }
    }
    
    public static class Parser extends com.amazon.avod.util.json.JacksonJsonParserBase<AssetMetadata> {
        private final com.amazon.avod.util.json.ListParser<MediaFileMetadata> mMediaFileMetadataListParser;
        private final com.amazon.avod.util.json.SimpleParsers.StringParser mStringParser;
        public Parser(@javax.annotation.Nonnull com.fasterxml.jackson.databind.ObjectMapper _objectMapper) {
            super(_objectMapper);
            // Wraps a MediaFileMetadata.Parser created with the ObjectMapper passed to this
            // constructor.
            this.mMediaFileMetadataListParser = com.amazon.avod.util.json.ListParser.newParser(new MediaFileMetadata.Parser(_objectMapper));
            this.mStringParser = com.amazon.avod.util.json.SimpleParsers.StringParser.INSTANCE;
        }
        
        /**
         * Tree entry point under its own trace label. The finally block closes the trace both on
         * return and on exception.
         */
        @javax.annotation.Nonnull
        @java.lang.Override
        public AssetMetadata parse(@javax.annotation.Nonnull com.fasterxml.jackson.databind.JsonNode _node) throws java.io.IOException, com.amazon.avod.util.json.JsonContractException {
            com.amazon.avod.servicetypes.ServiceTypesProxy instance = com.amazon.avod.servicetypes.ServiceTypesProxy.getInstance();
            Object trace = instance.beginTrace("AssetMetadata:ParseTree");
            try {
                return parseInternal(_node);
            } finally {
                instance.endTrace(trace);
            }
        }
        
        /**
         * Streaming counterpart. It expects the parser to be positioned on the object's
         * START_OBJECT token.
         */
        @javax.annotation.Nonnull
        @java.lang.Override
        public AssetMetadata parse(@javax.annotation.Nonnull com.fasterxml.jackson.core.JsonParser _parser) throws java.io.IOException, com.fasterxml.jackson.core.JsonParseException, com.amazon.avod.util.json.JsonContractException {
            com.amazon.avod.servicetypes.ServiceTypesProxy instance = com.amazon.avod.servicetypes.ServiceTypesProxy.getInstance();
            Object trace = instance.beginTrace("AssetMetadata:Parse");
            try {
                return parseInternal(_parser);
            } finally {
                instance.endTrace(trace);
            }
        }
        
        @SuppressWarnings("fallthrough")
        @javax.annotation.Nonnull
        private AssetMetadata parseInternal(@javax.annotation.Nonnull com.fasterxml.jackson.databind.JsonNode _node) throws java.io.IOException, com.amazon.avod.util.json.JsonContractException {
            // A node that is not an object is rejected here, before the builder is created.
            com.amazon.avod.util.json.JsonParsingUtils.throwIfNotObject(_node, "AssetMetadata");

            final com.amazon.atv.cuepoint.AssetMetadata.Builder _builder = new com.amazon.atv.cuepoint.AssetMetadata.Builder();
            final java.util.Iterator<String> _nodeFields = _node.fieldNames();
            while (_nodeFields.hasNext()) {
                final String _fieldName = _nodeFields.next();
                final JsonNode _fieldNode = _node.get(_fieldName);
                try {
                    switch (_fieldName) {
                    case "mediaFileMetadataList": {
                        // JSON null leaves the builder field null, which the constructor turns
                        // into absent.
                        _builder.mediaFileMetadataList = _fieldNode.isNull() ? null : mMediaFileMetadataListParser.parse(_fieldNode);
                        break;
                    }
                    case "adId": {
                        _builder.adId = _fieldNode.isNull() ? null : mStringParser.parse(_fieldNode);
                        break;
                    }
                    default: {
                        break;
                    }
                    }
                } catch (com.amazon.avod.util.json.JsonContractException _e) {
                    com.amazon.avod.servicetypes.ServiceTypesProxy.getInstance().exception(_e, _fieldName + " failed to parse when parsing AssetMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // No required-field checks here. An empty object {} builds with both fields absent.
            return _builder.build();
        }
        
        @SuppressWarnings({ "fallthrough", "incomplete-switch" })
        @javax.annotation.Nonnull
        private AssetMetadata parseInternal(@javax.annotation.Nonnull
                                            final com.fasterxml.jackson.core.JsonParser _parser) throws java.io.IOException, com.fasterxml.jackson.core.JsonParseException, com.amazon.avod.util.json.JsonContractException {
            final com.amazon.atv.cuepoint.AssetMetadata.Builder _builder = new com.amazon.atv.cuepoint.AssetMetadata.Builder();
            
            // Fails unless the current token is START_OBJECT.
            com.amazon.avod.util.json.JsonValidator.checkEqual(com.fasterxml.jackson.core.JsonToken.START_OBJECT, _parser.getCurrentToken(), _parser);
            
            while (true) {
                final com.fasterxml.jackson.core.JsonToken _token = _parser.nextToken();
                // Leaves the loop when isInsideObject rejects the token just read, with the parser
                // still on that token.
                if (!com.amazon.avod.util.json.JsonValidator.isInsideObject(_token)) {
                    break;
                }
            
                // Only field names are handled. Any other token is passed over by reading the next
                // one.
                switch (_token) {
                case FIELD_NAME: {
                    final String _fieldName = _parser.getCurrentName();
                    _parser.nextToken(); // Move to the field value
                    final com.fasterxml.jackson.core.JsonToken currentToken = _parser.getCurrentToken();
                    try {
                        switch (_fieldName) { 
                        case "mediaFileMetadataList": {
                            // The list parser starts at the value token reached by the nextToken
                            // call above. A repeated key overwrites the earlier value.
                            _builder.mediaFileMetadataList = currentToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null : mMediaFileMetadataListParser.parse(_parser);
                            break;
                        }
                        case "adId": {
                            _builder.adId = currentToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null : mStringParser.parse(_parser);
                            break;
                        }
                        default: {
                            // An unknown scalar value is left in place for the next nextToken call
                            // to pass.
                            _parser.skipChildren(); // Skips the whole value if it is an object or array
                            break;
                        }
                        }
                    } catch (com.amazon.avod.util.json.JsonContractException _e) {
                        com.amazon.avod.servicetypes.ServiceTypesProxy.getInstance().exception(_e, _fieldName + " failed to parse when parsing AssetMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                }
            }

            // As in the tree path, nothing is required, so Optional.fromNullable in the
            // constructor lets build() succeed whatever was read.
            return _builder.build();
        }
    }
}
