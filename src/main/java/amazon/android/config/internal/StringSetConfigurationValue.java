package amazon.android.config.internal;

import amazon.android.config.ConfigEditor;
import com.google.common.base.Joiner;

import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link CachingConfigurationValue} that houses a set of Strings that are
 * stored in a single String value and delimited by a character or pattern.
 */
public class StringSetConfigurationValue extends CachingConfigurationValue<Set<String>> {
    private static final Class<Set<String>> VALUE_CLAZZ = (Class<Set<String>>) ((Class<?>) Set.class);

    private final String mSplitter;
    private final Joiner mJoiner;

    /**
     * Constructor.
     *
     * @param key           The key
     * @param setAsString   The String value version referencing the Set
     * @param appConfig     The ConfigEditor from which to update the set
     * @param splitter      String for delimiting elements of the String to split into Set entries.
     */
    public StringSetConfigurationValue(final String key,
                                       final String setAsString,
                                       final ConfigEditor appConfig,
                                       final String splitter) {
        // The default set is parsed at construction. The helper is static because fields cannot be
        // used before super() returns.
        super(key, splitStringToSet(setAsString, splitter), VALUE_CLAZZ, appConfig);
        this.mSplitter = splitter;
        this.mJoiner = Joiner.on(splitter);
    }

    @Override
    @Nullable
    protected Set<String> parse(@Nonnull final String source) {
        return splitStringToSet(source, mSplitter);
    }

    @Override
    @Nonnull
    protected String asString(@Nonnull final Set<String> value) {
        return mJoiner.join(value);
    }

    protected static final Set<String> splitStringToSet(final String setAsString,
                                                        final String splitter) {
        if (setAsString == null) {
            return null;
        }
        // Case-insensitive: "Foo" and "foo" collapse to the first one added, and iteration follows
        // case-insensitive sort order. For example, "b, A ,a" gives [A, b], which asString joins
        // in that order.
        final Set<String> result = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        // The splitter is treated as a regex here, while the joiner uses it literally.
        final String[] splitAttempt = setAsString.split(splitter);
        for (final String entry : splitAttempt) {
            final String trimmedEntry = entry.trim();
            if (!"".equals(trimmedEntry)) {
                result.add(trimmedEntry);
            }
        }
        return result;
    }
}
