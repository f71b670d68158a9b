package amazon.android.config.internal;

import amazon.android.config.ConfigEditor;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link CachingConfigurationValue} that houses a map of Strings that are
 * stored in a single String value and delimited by a character or pattern.
 */
public class StringMapConfigurationValue extends CachingConfigurationValue<Map<String, String>> {
    private static final Class<Map<String, String>> VALUE_CLAZZ
        = (Class<Map<String, String>>) ((Class<?>) Map.class);

    private final String mElementSplitter;
    private final String mKeyValueSplitter;
    private final Joiner.MapJoiner mMapJoiner;

    /**
     * Constructor.
     * @param key The key
     * @param mapAsString The String value version referencing the map
     * @param appConfig The ConfigEditor from which to update the map
     * @param elementSplitter String for delimiting elements of the String to split into Map entries.
     * @param keyValueSplitter String for dividing each entry into key and value.
     */
    public StringMapConfigurationValue(final String key,
                                       final String mapAsString,
                                       final ConfigEditor appConfig,
                                       final String elementSplitter,
                                       final String keyValueSplitter) {
        // The default map is parsed at construction. The helper is static for the same reason as
        // in the list and set values, so a malformed mapAsString makes the constructor throw.
        super(key, splitStringToMap(mapAsString, elementSplitter, keyValueSplitter), VALUE_CLAZZ, appConfig);
        this.mElementSplitter = elementSplitter;
        this.mKeyValueSplitter = keyValueSplitter;
        // For example, {a=1, b=2} with ";" and "=" joins to "a=1;b=2", which splits back to the
        // same map.
        this.mMapJoiner = Joiner.on(elementSplitter).withKeyValueSeparator(keyValueSplitter);
    }

    @Override
    @Nullable
    protected Map<String, String> parse(@Nonnull final String source) {
        return splitStringToMap(source, mElementSplitter, mKeyValueSplitter);
    }

    @Override
    @Nonnull
    protected String asString(@Nonnull final Map<String, String> value) {
        return mMapJoiner.join(value);
    }

    protected static final Map<String, String> splitStringToMap(final String mapAsString,
                                                                final String elementSplitter,
                                                                final String keyValueSplitter) {
        // Null or "" gives an empty map, never null. Both separators are literal text and nothing
        // is trimmed. An entry without exactly one key-value separator, a trailing empty entry, or
        // a repeated key throws IllegalArgumentException. Entry order is kept.
        return Strings.isNullOrEmpty(mapAsString)
                ? ImmutableMap.<String, String>of()
                : ImmutableMap.copyOf(Splitter.on(elementSplitter).withKeyValueSeparator(keyValueSplitter).split(mapAsString));
    }
}
