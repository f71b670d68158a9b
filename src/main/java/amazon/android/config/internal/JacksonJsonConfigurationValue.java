package amazon.android.config.internal;

import amazon.android.config.ConfigEditor;

import com.amazon.avod.util.DLog;
import com.amazon.avod.util.json.JacksonJsonParser;
import com.amazon.avod.util.json.JsonContractException;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.google.common.base.Preconditions;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A CachingConfigurationValue that parses a JSON string into an object of type T. Calls
 * {@link com.amazon.avod.util.json.JacksonJsonParser#parse(com.fasterxml.jackson.core.JsonParser)}
 * to initiate the parsing.
 */
public class JacksonJsonConfigurationValue<T>
        extends CachingConfigurationValue<T> {
    // Lazy holder for the shared JsonFactory
    private static class FactoryHolder {
        static final JsonFactory JSON_FACTORY = new JsonFactory();
    }

    /**
     * JacksonJsonParser reference for parsing a single field of JSON into an object of type T.
     */
    @Nonnull
    private final JacksonJsonParser<T> mJacksonJsonParser;

    @Deprecated
    public JacksonJsonConfigurationValue(@Nonnull final String key,
                                         @Nullable final T defaultValue,
                                         @Nonnull final ConfigEditor configEditor,
                                         @Nonnull final JacksonJsonParser<T> parser) {
        this(key, defaultValue, null, configEditor, parser);
    }

    public JacksonJsonConfigurationValue(@Nonnull final String key,
                                         @Nullable final T defaultValue,
                                         @Nullable final Class<T> clazz,
                                         @Nonnull final ConfigEditor configEditor,
                                         @Nonnull final JacksonJsonParser<T> parser) {
        super(key, defaultValue, clazz, configEditor);

        this.mJacksonJsonParser = Preconditions.checkNotNull(parser, "jacksonJsonParser");
    }

    /**
     * This class should use defaultValue for construction instead of setting it.
     */
    @Override
    public void updateValueString(final String value) {
        throw new UnsupportedOperationException("Illegal to update a json configuration value");
    }

    /**
     * This class should use defaultValue for construction instead of setting it.
     */
    @Override
    public void updateValue(final T value) {
        throw new UnsupportedOperationException("Illegal to update a json configuration value");
    }

    @Nullable
    @Override
    protected T parse(@Nonnull final String source) {
        try {
            final JsonParser parser = FactoryHolder.JSON_FACTORY.createJsonParser(source);
            parser.nextToken();
            return mJacksonJsonParser.parse(parser);
        } catch (JsonParseException e) {
            return handleParsingExceptionAndReturnNull(e, source);
        } catch (IOException e) {
            return handleParsingExceptionAndReturnNull(e, source);
        } catch (JsonContractException e) {
            return handleParsingExceptionAndReturnNull(e, source);
        }
    }

    @Nullable
    private T handleParsingExceptionAndReturnNull(@Nonnull final Exception e,
                                                  @Nonnull final String source) {
        // Parsing failures are logged and swallowed so that the default value is used instead.
        DLog.exceptionf(e, "Exception parsing JSON (key = %s, source = %s)", mKey, source);
        return null;
    }

    @Nonnull
    @Override
    protected String asString(@Nonnull final T value) {
        throw new UnsupportedOperationException();
    }
}
