package amazon.android.config.internal;

import amazon.android.config.ConfigEditor;

import com.amazon.avod.util.DLog;
import com.amazon.avod.util.IETFUtils;
import com.amazon.avod.util.LocaleFormattingException;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.Locale;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A configuration value of type ImmutableSet&lt;Locale&gt;
 */
public class LocaleListConfigurationValue extends CachingConfigurationValue<ImmutableSet<Locale>> {
    /**
     * Comma delimiter
     */
    private static final String DELIMITER = ",";

    /**
     * Type specialization for the backing ImmutableSet&lt;Locale&gt; = Set<Locale>
     */
    @SuppressWarnings("unchecked")
    private static final Class<ImmutableSet<Locale>> VALUE_CLAZZ = (Class<ImmutableSet<Locale>>) (Class<?>) Set.class;

    /**
     * Joiner which separates sets of Amazon locales by single commas (no whitespace)
     */
    private final Joiner mJoiner = Joiner.on(DELIMITER);

    /**
     * Transform to map a value of Locale to an Amazon locale Java string
     */
    private final Function<Locale, String> mTransform = new Function<Locale, String>() {
        @Override
        @Nullable
        public String apply(@Nullable final Locale locale) {
            if (locale == null) {
                return null;
            }
            return IETFUtils.toAmazonLocaleString(locale);
        }
    };

    /**
     * Constructs a new LocaleListConfigurationValue
     *
     * @param key The String key of the configuration value
     * @param defaultValue The ImmutableSet<Locale> default value
     * @param configEditor The {@link ConfigEditor} to use to manage configurations
     */
    public LocaleListConfigurationValue(@Nonnull final String key,
                                        @Nullable final ImmutableSet<Locale> defaultValue,
                                        @Nonnull final ConfigEditor configEditor) {
        super(key, defaultValue, VALUE_CLAZZ, configEditor);
    }

    @Nullable
    @Override
    protected ImmutableSet<Locale> parse(@Nonnull final String source) {
        return splitStringToList(source);
    }

    @Nonnull
    @Override
    protected String asString(@Nonnull final ImmutableSet<Locale> locales) {
        return mJoiner.join(Lists.transform(locales.asList(), mTransform));
    }

    /**
     * Maps the String of the configuration value to an ImmutableSet&lt;Locale&gt;. Illegal
     * locale strings are logged and skipped.
     */
    private static ImmutableSet<Locale> splitStringToList(final String string) {
        if (string == null) {
           return null;
        }

        final ImmutableSet.Builder<Locale> builder = ImmutableSet.builder();

        final String [] strings = string.split(DELIMITER);

        for (final String currentLocale : strings) {
            final String trimmedString = currentLocale.trim();
            if (!Strings.isNullOrEmpty(trimmedString)) {
                try {
                    builder.add(IETFUtils.fromAmazonLocaleString(trimmedString));
                } catch (final LocaleFormattingException e) {
                    DLog.exceptionf(e, "Locale String is illegal");
                    Preconditions2.failWeakly("Locale String (%s) is illegal", trimmedString);
                }
            }
        }

        return builder.build();
    }
}
