/*
 * Adds an override layer to string reads. A key present in the override preferences is answered
 * from there; otherwise, or when reading the overrides throws, the parent's lookup runs. The
 * override supplier is memoized, so its preferences are obtained only once, and getAll combines
 * both stores.
 */
package amazon.android.config.internal;

import android.content.SharedPreferences;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.Map;

/**
 * A {@link ConfigEditor} to support normal server config attribute fetching but also look for any instruction to
 * override.
 */
public final class OverrideServerConfigEditor extends ServerConfigEditor {
    private final Supplier<SharedPreferences> mConfigOverridePrefSupplier;

    /**
     * Constructor.
     */
    public OverrideServerConfigEditor(final Supplier<SharedPreferences> sharedPrefSupplier,
                               final Supplier<SharedPreferences> configOverridePrefSupplier) {
        super(sharedPrefSupplier);
        mConfigOverridePrefSupplier = Suppliers.memoize(configOverridePrefSupplier);
    }

    @Override
    public String getStringConfig(final String key, final String defaultValue) {
        try {
            // Checking contains first means an override wins whatever its value, and a key that is
            // not overridden goes to the parent rather than returning defaultValue.
            if (mConfigOverridePrefSupplier.get().contains(key)) {
                return mConfigOverridePrefSupplier.get().getString(key, defaultValue);
            }
        } catch (final Exception ex) {
            handleReadException(ex, key, defaultValue);
        }

        return super.getStringConfig(key, defaultValue);
    }

    @Override
    public Map<String, Object> getAll() {
        final Map<String, Object> allConfig = super.getAll();
        // Adding the overrides after the parent's entries means an override replaces a server
        // entry with the same key; this writes into the map that super.getAll() returned.
        allConfig.putAll(mConfigOverridePrefSupplier.get().getAll());
        return allConfig;
    }
}
