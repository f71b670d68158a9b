package com.amazon.avod.util.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Chooses the parser of a polymorphic model type's concrete subtype from the values of fields of
 * the JSON object, such as "type" and "version". Matches are tried in the order they were added;
 * the first one whose fields all hold the given string values wins.
 */
public class ParserMapFunction<T> {
    private final ImmutableList<Match<T>> mMatches;

    private ParserMapFunction(@Nonnull final ImmutableList<Match<T>> matches) {
        mMatches = matches;
    }

    /**
     * @return the parser class for the object, or null when no match holds.
     */
    @Nullable
    public Class<? extends JacksonJsonParser<? extends T>> getParserClass(@Nonnull final JsonNode node) {
        Preconditions.checkNotNull(node, "node");
        for (final Match<T> match : mMatches) {
            if (match.matches(node)) {
                return match.mParserClass;
            }
        }
        return null;
    }

    /**
     * Parses the object with the parser of its matching subtype.
     *
     * @throws JsonContractException when the object matches none of the subtypes
     */
    @Nonnull
    public T parse(@Nonnull final ObjectMapper mapper, @Nonnull final JsonNode node, @Nonnull final String typeName)
            throws java.io.IOException, JsonContractException {
        JsonParsingUtils.throwIfNotObject(node, typeName);
        final Class<? extends JacksonJsonParser<? extends T>> parserClass = getParserClass(node);
        if (parserClass == null) {
            throw new JsonContractException(String.format("No subtype of %s matches %s", typeName, node));
        }
        return newParser(parserClass, mapper).parse(node);
    }

    @Nonnull
    private static <T> JacksonJsonParser<? extends T> newParser(
            @Nonnull final Class<? extends JacksonJsonParser<? extends T>> parserClass, @Nonnull final ObjectMapper mapper)
            throws JsonContractException {
        try {
            return parserClass.getConstructor(ObjectMapper.class).newInstance(mapper);
        } catch (final NoSuchMethodException | InstantiationException | IllegalAccessException
                | InvocationTargetException e) {
            throw new JsonContractException("Cannot create " + parserClass.getName(), e);
        }
    }

    private static final class Match<T> {
        private final Class<? extends JacksonJsonParser<? extends T>> mParserClass;
        private final ImmutableMap<String, String> mFieldValues;

        Match(@Nonnull final Class<? extends JacksonJsonParser<? extends T>> parserClass,
                @Nonnull final ImmutableMap<String, String> fieldValues) {
            mParserClass = parserClass;
            mFieldValues = fieldValues;
        }

        boolean matches(@Nonnull final JsonNode node) {
            for (final Map.Entry<String, String> fieldValue : mFieldValues.entrySet()) {
                final JsonNode value = node.get(fieldValue.getKey());
                if (value == null || !value.isValueNode() || !fieldValue.getValue().equals(value.asText())) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Builder of a {@link ParserMapFunction}.
     */
    public static class Builder<T> {
        private final ImmutableList.Builder<Match<T>> mMatches = ImmutableList.builder();

        @Nonnull
        public static <T> Builder<T> newBuilder() {
            return new Builder<>();
        }

        /**
         * @param parserClass the parser to use when every field holds its value; it needs a public
         *                    constructor taking the {@link ObjectMapper}
         * @param field the first field to match
         * @param value its value
         * @param moreFieldValues further {field, value} pairs that must match too
         */
        @Nonnull
        public Builder<T> addMatch(@Nonnull final Class<? extends JacksonJsonParser<? extends T>> parserClass,
                @Nonnull final String field, @Nonnull final String value, @Nonnull final String[]... moreFieldValues) {
            final ImmutableMap.Builder<String, String> fieldValues = ImmutableMap.builder();
            fieldValues.put(field, value);
            for (final String[] pair : moreFieldValues) {
                Preconditions.checkArgument(pair.length == 2, "a field and its value expected");
                fieldValues.put(pair[0], pair[1]);
            }
            mMatches.add(new Match<>(Preconditions.checkNotNull(parserClass, "parserClass"), fieldValues.build()));
            return this;
        }

        @Nonnull
        public ParserMapFunction<T> build() {
            return new ParserMapFunction<>(mMatches.build());
        }
    }
}
