/*
 * Models a rating as an immutable pair of non-null strings, name and type, and reads it from JSON.
 * Callers fill the public fields of Builder and call build(), and the constructor rejects a null
 * in either field. Parser has two entry points, one for an already-read JsonNode tree and one for
 * a streaming JsonParser, and each wraps its parseInternal in a trace. Both paths ignore unknown
 * keys, report a field that fails to parse and keep reading, then check that both fields were set
 * before building.
 */
package com.amazon.atv.catalog.ratings;

import com.fasterxml.jackson.databind.JsonNode;

public class Rating {
    public final String name;
    public final String type;
    /**
     * Protected, so only Builder.build() or a subclass creates instances. Guava's checkNotNull
     * throws NullPointerException with the given message if name or type is null, so no Rating
     * ever holds a null.
     */
    protected Rating(Builder _builder) {
        this.name = com.google.common.base.Preconditions.checkNotNull(_builder.name, "Unexpected null field: name");
        this.type = com.google.common.base.Preconditions.checkNotNull(_builder.type, "Unexpected null field: type");
    }
    
    /**
     * Uses instanceof, so an instance of a subclass compares equal when both strings match.
     * hashCode below hashes the same two fields, so equal ratings share a hash.
     */
    public boolean equals(Object _other) {
        if (_other == this) return true;
        if (!(_other instanceof Rating)) return false;
        Rating _o = (Rating) _other;
        if (!com.google.common.base.Objects.equal(this.name, _o.name)) return false;
        if (!com.google.common.base.Objects.equal(this.type, _o.type)) return false;
        return true;
    }
    
    public int hashCode() {
        return com.google.common.base.Objects.hashCode(name, type);
    }

    /**
     * Produces Guava's ClassName{name=..., type=...} form.
     */
    public String toString() {
        return com.google.common.base.MoreObjects.toStringHelper(this)
            .add("name", name)
            .add("type", type)
            .toString();
    }
    
    /**
     * Mutable holder with no synchronization. Fields may be set in any order, and each build()
     * call makes a new Rating from the current values.
     */
    public static class Builder {
        public String name;

        public String type;

        public Rating build() {
            return new Rating(this);
        }
    }
    
    public static class Parser extends com.amazon.avod.util.json.JacksonJsonParserBase<Rating> {
        /**
         * A single shared string parser, used for both fields in both parse paths.
         */
        private final com.amazon.avod.util.json.SimpleParsers.StringParser mbasicStringParser;
        public Parser(@javax.annotation.Nonnull com.fasterxml.jackson.databind.ObjectMapper _objectMapper) {
            super(_objectMapper);
            this.mbasicStringParser = com.amazon.avod.util.json.SimpleParsers.StringParser.INSTANCE;
        }
        
        /**
         * Tree entry point. endTrace runs in finally, so the trace opened under the ParseTree
         * label is closed even when parseInternal throws.
         */
        @javax.annotation.Nonnull
        @java.lang.Override
        public Rating parse(@javax.annotation.Nonnull com.fasterxml.jackson.databind.JsonNode _node) throws java.io.IOException, com.amazon.avod.util.json.JsonContractException {
            com.amazon.avod.servicetypes.ServiceTypesProxy instance = com.amazon.avod.servicetypes.ServiceTypesProxy.getInstance();
            Object trace = instance.beginTrace("Rating:ParseTree");
            try {
                return parseInternal(_node);
            } finally {
                instance.endTrace(trace);
            }
        }
        
        /**
         * Streaming entry point, traced under a separate label. The parser must already be
         * positioned on the object's START_OBJECT token.
         */
        @javax.annotation.Nonnull
        @java.lang.Override
        public Rating parse(@javax.annotation.Nonnull com.fasterxml.jackson.core.JsonParser _parser) throws java.io.IOException, com.fasterxml.jackson.core.JsonParseException, com.amazon.avod.util.json.JsonContractException {
            com.amazon.avod.servicetypes.ServiceTypesProxy instance = com.amazon.avod.servicetypes.ServiceTypesProxy.getInstance();
            Object trace = instance.beginTrace("Rating:Parse");
            try {
                return parseInternal(_parser);
            } finally {
                instance.endTrace(trace);
            }
        }
        
        @SuppressWarnings("fallthrough")
        @javax.annotation.Nonnull
        private Rating parseInternal(@javax.annotation.Nonnull com.fasterxml.jackson.databind.JsonNode _node) throws java.io.IOException, com.amazon.avod.util.json.JsonContractException {
            // Rejects a node that is not an object before any field is read.
            com.amazon.avod.util.json.JsonParsingUtils.throwIfNotObject(_node, "Rating");

            final com.amazon.atv.catalog.ratings.Rating.Builder _builder = new com.amazon.atv.catalog.ratings.Rating.Builder();
            final java.util.Iterator<String> _nodeFields = _node.fieldNames();
            while (_nodeFields.hasNext()) {
                final String _fieldName = _nodeFields.next();
                final JsonNode _fieldNode = _node.get(_fieldName);
                try {
                    switch (_fieldName) {
                    case "name": {
                        // An explicit JSON null leaves the field null, and the required-field
                        // check after the loop then catches it.
                        _builder.name = _fieldNode.isNull() ? null : mbasicStringParser.parse(_fieldNode);
                        break;
                    }
                    case "type": {
                        _builder.type = _fieldNode.isNull() ? null : mbasicStringParser.parse(_fieldNode);
                        break;
                    }
                    default: {
                        break;
                    }
                    }
                } catch (com.amazon.avod.util.json.JsonContractException _e) {
                    com.amazon.avod.servicetypes.ServiceTypesProxy.getInstance().exception(_e, _fieldName + " failed to parse when parsing Rating so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Both fields are required. For example, {"name":"x"} reaches here with type still
            // null and fails this check instead of building.
            com.amazon.avod.util.json.JsonParsingUtils.checkNotNull(_builder.name, this, "name"); 
            com.amazon.avod.util.json.JsonParsingUtils.checkNotNull(_builder.type, this, "type"); 
            return _builder.build();
        }
        
        @SuppressWarnings({ "fallthrough", "incomplete-switch" })
        @javax.annotation.Nonnull
        private Rating parseInternal(@javax.annotation.Nonnull
                                     final com.fasterxml.jackson.core.JsonParser _parser) throws java.io.IOException, com.fasterxml.jackson.core.JsonParseException, com.amazon.avod.util.json.JsonContractException {
            final com.amazon.atv.catalog.ratings.Rating.Builder _builder = new com.amazon.atv.catalog.ratings.Rating.Builder();
            
            // Entry precondition: the current token must be START_OBJECT. Nothing is consumed
            // before this check.
            com.amazon.avod.util.json.JsonValidator.checkEqual(com.fasterxml.jackson.core.JsonToken.START_OBJECT, _parser.getCurrentToken(), _parser);
            
            while (true) {
                final com.fasterxml.jackson.core.JsonToken _token = _parser.nextToken();
                // Stops as soon as isInsideObject rejects the token just read, and the parser
                // stays on that token.
                if (!com.amazon.avod.util.json.JsonValidator.isInsideObject(_token)) {
                    break;
                }
            
                // Only FIELD_NAME tokens are acted on. Any other token inside the object falls
                // through the switch, and the loop reads the next one.
                switch (_token) {
                case FIELD_NAME: {
                    final String _fieldName = _parser.getCurrentName();
                    _parser.nextToken(); // Move to the field value
                    final com.fasterxml.jackson.core.JsonToken currentToken = _parser.getCurrentToken();
                    try {
                        switch (_fieldName) { 
                        case "name": {
                            // The string is read from the value token reached by the nextToken
                            // call above. A repeated key overwrites the earlier value.
                            _builder.name = currentToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null : mbasicStringParser.parse(_parser);
                            break;
                        }
                        case "type": {
                            _builder.type = currentToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null : mbasicStringParser.parse(_parser);
                            break;
                        }
                        default: {
                            // For a scalar value, skipChildren does nothing, and the next
                            // nextToken call moves past it.
                            _parser.skipChildren(); // Skips the whole value if it is an object or array
                            break;
                        }
                        }
                    } catch (com.amazon.avod.util.json.JsonContractException _e) {
                        com.amazon.avod.servicetypes.ServiceTypesProxy.getInstance().exception(_e, _fieldName + " failed to parse when parsing Rating so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                }
            }

            // The same required-field checks as the tree path, applied once the whole object has
            // been read.
            com.amazon.avod.util.json.JsonParsingUtils.checkNotNull(_builder.name, this, "name"); 
            com.amazon.avod.util.json.JsonParsingUtils.checkNotNull(_builder.type, this, "type"); 

            return _builder.build();
        }
    }
}
