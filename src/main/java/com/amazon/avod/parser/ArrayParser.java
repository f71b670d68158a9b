package com.amazon.avod.parser;

import com.amazon.avod.util.json.JacksonJsonStreamParser;
import com.amazon.avod.util.json.JsonContractException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * This implementation is for consuming json arrays of similarly structured objects.
 *
 * @param <T> {@link T} is consumed by the delegation parser and is also the array's underlying type.
 */
public class ArrayParser<T> implements JacksonJsonStreamParser<ImmutableList<T>> {

    /**
     * Delegate parser used to parse individual elements of the array.
     */
    private final JacksonJsonStreamParser<T> mDelegateParser;

    /**
     * Convenience method used to instantiate ArrayParser when the compiler is unable to compute the generic type.
     *
     * @param delegateParser {@link P} is the type exposed by the given delegate parser
     * @param <P> the generic type exposed by the given parser
     * @return ArrayParser of type exposed by the given parser
     */
    public static <P> ArrayParser<P> forDelegate(@Nonnull final JacksonJsonStreamParser<P> delegateParser) {
        return new ArrayParser<P>(delegateParser);
    }

    /**
     * @param delegateParser used to consume array elements. The same parser is used to parse all elements.
     */
    public ArrayParser(@Nonnull final JacksonJsonStreamParser<T> delegateParser) {
        mDelegateParser = Preconditions.checkNotNull(delegateParser, "delegateParser");
    }

    @Override
    public ImmutableList<T> parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
        // A parser that has not been advanced yet is moved to its first token. Otherwise the
        // caller must already have it on the array's opening token.
        final JsonToken currentToken = parser.getCurrentToken() == null ? parser.nextToken() :  parser.getCurrentToken();

        // Any other starting token throws IllegalArgumentException before anything is consumed.
        Preconditions.checkArgument(currentToken == JsonToken.START_ARRAY, "This parser is only valid for json arrays");

        final ImmutableList.Builder<T> arrayBuilder = ImmutableList.builder();

        // Each pass advances onto the first token of the next element. An empty array ends
        // immediately with an empty list.
        while (parser.nextToken() != JsonToken.END_ARRAY) {
            // This is read before the delegate runs, because the delegate moves the parser past
            // the element's first token.
            final JsonToken expectedEndToken = JsonUtils.getExpectedEndToken(parser.getCurrentToken());
            arrayBuilder.add(mDelegateParser.parse(parser));

            // The delegate must stop on the element's final token, not past it, or the next loop
            // advance would skip a token. A null current token is also accepted.
            Preconditions.checkState(
                    parser.getCurrentToken() == null || parser.getCurrentToken() == expectedEndToken,
                    "Malformed Json or implementing class did not correctly handle element.  Expected = %s, Current = %s)",
                    expectedEndToken,
                    parser.getCurrentToken());
        }

        return arrayBuilder.build();
    }
}
