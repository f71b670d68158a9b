/*
 * Reads the treatments returned by a weblab treatment call from JSON into an immutable value.
 * Parser turns a streaming JsonParser into a tree, then reads the TreatmentList key with a list
 * parser built once per Parser from Treatment.Parser.
 */
package com.amazon.atv.datacollection;

import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.ListParser;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Answer of the weblab treatment call: the treatments of the weblabs asked for.
 */
public class WeblabTreatmentResponse {
    public final Optional<ImmutableList<Treatment>> TreatmentList;

    private WeblabTreatmentResponse(@Nonnull final Optional<ImmutableList<Treatment>> treatmentList) {
        TreatmentList = treatmentList;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("TreatmentList", TreatmentList).toString();
    }

    /**
     * JSON parser for {@link WeblabTreatmentResponse}; a missing or null TreatmentList is absent.
     */
    public static class Parser extends JacksonJsonParserBase<WeblabTreatmentResponse> {
        private final ListParser<Treatment> mTreatmentListParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            // Built once here so every parse call reuses the same list parser over the same
            // mapper.
            mTreatmentListParser = ListParser.newParser(new Treatment.Parser(mapper));
        }

        @Nonnull
        @Override
        public WeblabTreatmentResponse parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "WeblabTreatmentResponse");
            final JsonNode list = node.get("TreatmentList");
            // A missing key and an explicit JSON null both become absent. Any other value goes to
            // the list parser, and an exception it throws is not caught here, so it fails the
            // whole response.
            return new WeblabTreatmentResponse(list == null || list.isNull()
                    ? Optional.<ImmutableList<Treatment>>absent()
                    : Optional.of(mTreatmentListParser.parse(list)));
        }

        @Nonnull
        @Override
        public WeblabTreatmentResponse parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            // The whole value is read into a tree first, so both entry points share the node path
            // above.
            return parse(mObjectMapper.<JsonNode>readTree(parser));
        }
    }
}
