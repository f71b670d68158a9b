/*
 * Holds the weblab names to send in a treatment request and writes them as a JSON object. A caller
 * fills the public Builder field, calls build, and hands the result to Generator, which writes the
 * list only when one was set.
 */
package com.amazon.atv.datacollection;

import com.amazon.avod.util.json.JacksonJsonGenerator;
import com.fasterxml.jackson.core.JsonGenerator;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Body of the weblab treatment call: the names of the weblabs whose treatments are wanted.
 */
public class WeblabTreatmentRequest {
    public final Optional<ImmutableList<String>> WeblabList;

    private WeblabTreatmentRequest(@Nonnull final Builder builder) {
        // A Builder left with a null list yields an absent Optional, which Generator then leaves
        // out.
        WeblabList = Optional.fromNullable(builder.WeblabList);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("WeblabList", WeblabList).toString();
    }

    /**
     * Builder of a {@link WeblabTreatmentRequest}.
     */
    public static class Builder {
        public ImmutableList<String> WeblabList;

        public WeblabTreatmentRequest build() {
            return new WeblabTreatmentRequest(this);
        }
    }

    /**
     * Writes a {@link WeblabTreatmentRequest} as JSON; an absent list is left out.
     */
    public static class Generator implements JacksonJsonGenerator<WeblabTreatmentRequest> {
        @Override
        public void generate(@Nonnull final WeblabTreatmentRequest value, @Nonnull final JsonGenerator generator) throws IOException {
            generator.writeStartObject();
            // An absent list gives just {}, while a present but empty list still writes
            // "WeblabList":[]. With names a and b the output is {"WeblabList":["a","b"]}.
            if (value.WeblabList.isPresent()) {
                generator.writeFieldName("WeblabList");
                generator.writeStartArray();
                for (final String name : value.WeblabList.get()) {
                    generator.writeString(name);
                }
                generator.writeEndArray();
            }
            generator.writeEndObject();
        }
    }
}
