/*
 * Converts between a stored locale string and a Locale using IETFUtils in both directions. The
 * key, the default and the editor go straight to the parent together with Locale.class.
 */
package amazon.android.config.internal;

import amazon.android.config.ConfigEditor;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.IETFUtils;
import com.amazon.avod.util.LocaleFormattingException;
import com.amazon.avod.util.Preconditions2;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link ConfigurationValue} that houses a {@link Locale}.
 */
public class LocaleConfigurationValue extends CachingConfigurationValue<Locale> {
    
    public LocaleConfigurationValue(@Nonnull final String key,
                                    @Nullable final Locale value,
                                    @Nonnull final ConfigEditor configEditor) {
        super(key, value, Locale.class, configEditor);
    }
    
    @Override
    @Nullable
    protected Locale parse(@Nonnull final String source) {
        try {
            return IETFUtils.fromAmazonLocaleString(source);
        } catch (final LocaleFormattingException e) {
            DLog.exceptionf(e, "Locale String is illegal");
            Preconditions2.failWeakly("Locale String (%s) is illegal", source);
        }
        // Reached only when the conversion threw and failWeakly returned normally, so an illegal
        // locale string parses to null rather than to a Locale.
        return null;
    }

    @Nonnull
    @Override
    protected String asString(@Nonnull final Locale value) {
        return IETFUtils.toAmazonLocaleString(value);
    }
}
