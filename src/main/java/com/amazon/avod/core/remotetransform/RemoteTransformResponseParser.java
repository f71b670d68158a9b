package com.amazon.avod.core.remotetransform;

import com.amazon.avod.json.JacksonCache;
import com.amazon.avod.json.ServiceResponseParser;
import com.amazon.avod.util.json.JacksonJsonStreamParser;
import com.amazon.avod.util.json.JsonContractException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.common.base.Preconditions;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Parses the answer of a remote transform into its model class with Jackson; the model's own
 * annotations describe its JSON. Subclasses may check the parsed model by overriding
 * {@link #parse(JsonParser)}.
 *
 * @param <T> the model
 */
public abstract class RemoteTransformResponseParser<T> extends ServiceResponseParser<T> implements JacksonJsonStreamParser<T> {
    private final Class<T> mModelClass;

    protected RemoteTransformResponseParser(@Nonnull final Class<T> modelClass) {
        this(modelClass, new Forwarder<T>());
    }

    private RemoteTransformResponseParser(@Nonnull final Class<T> modelClass, @Nonnull final Forwarder<T> forwarder) {
        super(forwarder);
        forwarder.mTarget = this;
        mModelClass = Preconditions.checkNotNull(modelClass, "modelClass");
    }

    @Override
    public T parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
        try {
            return JacksonCache.OBJECT_MAPPER.readValue(parser, mModelClass);
        } catch (final JsonMappingException e) {
            throw new JsonContractException(e.getOriginalMessage(), e, parser.getCurrentLocation());
        }
    }

    /**
     * Hands the stream parsing of the base class to the overridable {@link #parse(JsonParser)}.
     */
    private static final class Forwarder<T> implements JacksonJsonStreamParser<T> {
        private JacksonJsonStreamParser<T> mTarget;

        @Override
        public T parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            return mTarget.parse(parser);
        }
    }
}
