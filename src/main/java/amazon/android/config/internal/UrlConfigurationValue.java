/*
 * Holds a URL setting as text: parse turns the stored string into a URL and asString writes it
 * back, both for use by CachingConfigurationValue.
 */
package amazon.android.config.internal;

import amazon.android.config.ConfigEditor;
import com.amazon.avod.util.DLog;

import java.net.MalformedURLException;
import java.net.URL;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link ConfigurationValue} that houses a {@link URL}.
 */
public class UrlConfigurationValue extends CachingConfigurationValue<URL> {

    public UrlConfigurationValue(@Nonnull final String key,
                                 @Nullable final URL value,
                                 @Nonnull final ConfigEditor configEditor) {
        super(key, value, URL.class, configEditor);
    }

    @Override
    @Nullable
    protected URL parse(@Nonnull final String source) {
        // A malformed string and any runtime error from the URL constructor are both caught, so
        // bad stored text gives a logged warning and null rather than an exception.
        try {
            return new URL(source);
        } catch (final RuntimeException | MalformedURLException ex) {
            DLog.warnf("Couldn't resolve current value for [%s]; falling back to default", this);
            return null;
        }
    }

    @Nonnull
    @Override
    protected String asString(@Nonnull final URL value) {
        // URL.toString() gives text that new URL(...) in parse accepts again.
        return value.toString();
    }
}
