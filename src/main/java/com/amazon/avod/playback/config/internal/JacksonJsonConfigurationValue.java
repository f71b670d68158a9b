package com.amazon.avod.playback.config.internal;

import com.amazon.avod.playback.config.ConfigEditor;
import com.amazon.avod.playback.util.DLog;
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
 * A {@link ConfigurationValue} that is stored as a json string
 * and parsed into the class identified by {@link T}.
 *
 * @param <T> the type of the Java object this value is (loosely) tied to.
 */
public class JacksonJsonConfigurationValue<T> extends CachingConfigurationValue<T> {
    @Nonnull
    private final JacksonJsonParser<T> mJacksonJsonParser;
    
    /**
     * Constructor.
     * @param jacksonJsonParser parser used to turn the stored json into the value.
     * @deprecated use {@link #JacksonJsonConfigurationValue(String, Object, Class, ConfigEditor, JacksonJsonParser)}
     */
    @Deprecated
    public JacksonJsonConfigurationValue(@Nonnull final String key,
                                         @Nullable final T defaultValue,
                                         @Nonnull final ConfigEditor configEditor,
                                         @Nonnull final JacksonJsonParser<T> jacksonJsonParser) {
        // The class argument is passed as null, so this value carries no value class.
        this(key, defaultValue, null, configEditor, jacksonJsonParser);
    }

    /**
     * Constructor.
     *
     * @param jacksonJsonParser parser used to turn the stored json into the value.
     */
    public JacksonJsonConfigurationValue(@Nonnull final String key,
                                         @Nullable final T defaultValue,
                                         @Nullable final Class<T> clazz,
                                         @Nonnull final ConfigEditor configEditor,
                                         @Nonnull final JacksonJsonParser<T> jacksonJsonParser) {
        super(key, defaultValue, clazz, configEditor);
        // Fails fast with a NullPointerException naming "jacksonJsonParser" if no parser is given.
        mJacksonJsonParser = Preconditions.checkNotNull(jacksonJsonParser, "jacksonJsonParser");
    }

    /**
      * Update this configurationValue's string representation. Not supported.
     */
    @Override
    public void updateValueString(final String newValue) {
        // JSON values are read-only through this class: both update paths always throw.
        throw new UnsupportedOperationException("Illegal to update a json configuration value");
    }
    
    /**
     * Update this configurationValue's object representation. Not supported.
     */
    @Override
    public void updateValue(final T newValue) {
        throw new UnsupportedOperationException("Illegal to update a json configuration value");
    }

    @Nullable
    @Override
    protected T parse(@Nonnull final String source) {
        try {
            // A fresh Jackson parser has no current token until nextToken() is called, so it is
            // advanced once here and the shared parser receives it already positioned on the first
            // token.
            @SuppressWarnings("resource")
            final JsonParser parser = FactoryHolder.JSON_FACTORY.createJsonParser(source);
            parser.nextToken();
            return mJacksonJsonParser.parse(parser);
        } catch (JsonParseException ex) {
            return handleParsingExceptionAndReturnNull(ex, source);
        } catch (IOException ex) {
            return handleParsingExceptionAndReturnNull(ex, source);
        } catch (JsonContractException ex) {
            return handleParsingExceptionAndReturnNull(ex, source);
        }
    }
    
    @Nullable
    private T handleParsingExceptionAndReturnNull(@Nonnull final Exception ex, @Nonnull final String source) {
        // The log includes both the key and the full source string.
        DLog.exceptionf(ex, "Exception parsing JSON (key = %s, source = %s)", mKey, source);
        return null;
    }
    
    @Nonnull
    @Override
    protected String asString(@Nonnull final T object) {
        // Serialising back to a string is never supported, which matches the rejected updates.
        throw new UnsupportedOperationException();
    }
    
    /**
     * Lazily holds the single shared JsonFactory used by this class.
     */
    private static class FactoryHolder {
        /**
         * Holder idiom: the factory is created on first use of FactoryHolder, under the JVM's
         * thread-safe class initialisation, and is shared by every instance.
         */
        static final JsonFactory JSON_FACTORY = new JsonFactory();
    }
}
