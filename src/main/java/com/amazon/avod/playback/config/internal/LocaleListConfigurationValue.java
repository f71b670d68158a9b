/*
 * Stores a set of locales as one comma-separated string. Parsing splits on commas, trims each
 * entry, skips empty ones and converts the rest with IETFUtils, logging and reporting any entry
 * that fails. asString converts each locale back and joins them with commas. Since the result is
 * an ImmutableSet, duplicate locales collapse and first-insertion order is kept.
 */
package com.amazon.avod.playback.config.internal;

import com.amazon.avod.playback.config.ConfigEditor;
import com.amazon.avod.playback.util.DLog;
import com.amazon.avod.playback.util.IETFUtils;
import com.amazon.avod.playback.util.LocaleFormattingException;
import com.amazon.avod.playback.util.Preconditions2;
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
 * A {@link com.amazon.avod.playback.config.ConfigurationValue} that houses a set of {@link java.util.Locale}s.
 */
public class LocaleListConfigurationValue extends CachingConfigurationValue<ImmutableSet<Locale>> {
    private static final String DELIMITER = ",";
    /**
     * The double cast gives a class token for the generic set type, but it carries only the raw
     * Set class, not ImmutableSet.
     */
    private static final Class<ImmutableSet<Locale>> VALUE_CLAZZ
            = (Class<ImmutableSet<Locale>>) ((Class<?>) Set.class);
    
    private final Joiner mJoiner = Joiner.on(DELIMITER);
    /**
     * This is the null-tolerant conversion used by asString. Lists.transform applies it lazily to
     * each element of the set's list view as the joiner walks the list.
     */
    private final Function<Locale, String> mTransform = new Function<Locale, String>() {
        @Override
        @Nullable
        public String apply(@Nullable final Locale locale) {
            if (locale == null) {
                return null;
            } else {
                return IETFUtils.toAmazonLocaleString(locale);
            }
        }
    };
    
    public LocaleListConfigurationValue(@Nonnull final String key,
                                    @Nullable final ImmutableSet<Locale> value,
                                    @Nonnull final ConfigEditor configEditor) {
        super(key, value, VALUE_CLAZZ, configEditor);
    }
    
    @Override
    @Nullable
    protected ImmutableSet<Locale> parse(@Nonnull final String source) {
        return splitStringToList(source);
    }
    
    @Nonnull
    @Override
    protected String asString(@Nonnull final ImmutableSet<Locale> object) {
        return mJoiner.join(Lists.transform(object.asList(), mTransform));
    }
    
    private static ImmutableSet<Locale> splitStringToList(final String source) {
        if (source == null) {
            return null;
        }
        final ImmutableSet.Builder<Locale> result = ImmutableSet.builder();
        // For example, "A, ,B" splits into three entries. The middle one trims to empty and is
        // skipped, so at most two locales are added.
        final String[] splitAttempt = source.split(DELIMITER);
        for (final String entry : splitAttempt) {
            final String trimmedEntry = entry.trim();
            if (!Strings.isNullOrEmpty(trimmedEntry)) {
                try {
                    result.add(IETFUtils.fromAmazonLocaleString(trimmedEntry));
                } catch (final LocaleFormattingException e) {
                    DLog.exceptionf(e, "Locale String is illegal");
                    // If failWeakly returns, the illegal entry is left out and the remaining
                    // entries are still parsed into the set.
                    Preconditions2.failWeakly("Locale String (%s) is illegal", trimmedEntry);
                }
            }
        }
        return result.build();
    }
}
