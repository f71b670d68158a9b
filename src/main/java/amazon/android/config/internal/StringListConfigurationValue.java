/*
 * Holds a list of strings stored as one delimited string. splitStringToList turns stored text,
 * including the constructor's initial string that becomes the default, into trimmed, non-empty
 * entries. asString joins a list back together with the same splitter.
 */
package amazon.android.config.internal;

import amazon.android.config.ConfigEditor;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link CachingConfigurationValue} that houses a list of Strings that are
 * stored in a single String value and delimited by a character or pattern.
 */
public class StringListConfigurationValue extends CachingConfigurationValue<List<String>> {
    /**
     * The double cast yields a class token for List<String>, which cannot be written directly; the
     * token carries only the raw List type.
     */
    private static final Class<List<String>> VALUE_CLAZZ
        = (Class<List<String>>) ((Class<?>) List.class);

    private final String mSplitter;
    private final Joiner mJoiner;

    public StringListConfigurationValue(final String key,
                                        final String listAsString,
                                        final ConfigEditor appConfig,
                                        final String splitter) {
        super(key, splitStringToList(listAsString, splitter), VALUE_CLAZZ, appConfig);
        this.mSplitter = splitter;
        this.mJoiner = Joiner.on(splitter);
    }

    @Override
    @Nullable
    protected List<String> parse(@Nonnull final String source) {
        return splitStringToList(source, mSplitter);
    }

    @Nonnull
    @Override
    protected String asString(@Nonnull final List<String> value) {
        return mJoiner.join(value);
    }

    protected static final List<String> splitStringToList(final String listAsString,
                                                          final String splitter) {
        // A null string gives a null list, so a null initial string leaves the default null.
        if (listAsString == null) {
            return null;
        }
        final List<String> result = Lists.newLinkedList();
        // split treats splitter as a regular expression. For example, "a, b,,c" split on "," gives
        // "a", " b", "", "c", and the loop reduces this to [a, b, c].
        final String[] splitAttempt = listAsString.split(splitter);
        for (final String entry : splitAttempt) {
            final String trimmedEntry = entry.trim();
            if (!"".equals(trimmedEntry)) {
                result.add(trimmedEntry);
            }
        }
        return result;
    }
}
