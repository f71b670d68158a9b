package amazon.android.config.internal;

import amazon.android.config.ConfigEditor;

import android.util.Log;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This configuration value converts a String into a {@link JSONObject} and vice versa. Strings are
 * stored in config whereas JSONObjects are used at runtime. There is no validation performed in
 * the parse or asString () methods.
 *
 * If an exception is encountered when parsing the String to a JSONObject, it is logged and null is
 * returned.
 */
@Deprecated
public class JSONObjectConfigurationValue extends CachingConfigurationValue<JSONObject> {

    /**
     * Constructor. Calls
     * {@link CachingConfigurationValue#CachingConfigurationValue(String, Object, Class, ConfigEditor)}.
     *
     * @param key String: Key that configuration value is associated with
     * @param defaultValue JSONObject: Default value to use if the configuration value is unset
     * @param configEditor ConfigEditor: ConfigEditor to set/edit in-memory/on-disk key-value store
     */
    public JSONObjectConfigurationValue(final String key, final JSONObject defaultValue,
                                        final ConfigEditor configEditor) {
        super(key, defaultValue, JSONObject.class, configEditor);
    }

    @Override
    @Nullable
    protected JSONObject parse(@Nonnull final String source) {
        try {
            return new JSONObject(source);
        } catch (final JSONException e) {
            Log.e(
                    getClass().getSimpleName(),
                    String.format("Error when parsing JSON for config %s: could not parse source \"%s\".", mKey, source), e);
            return null;
        }
    }

    @Override
    @Nonnull
    protected String asString(@Nonnull final JSONObject value) {
        return value.toString();
    }
}
