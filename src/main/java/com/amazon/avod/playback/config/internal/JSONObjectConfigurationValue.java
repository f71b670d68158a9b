/*
 * Config value holding a JSONObject, parsed from the stored string by the caching base class and
 * turned back into text with toString.
 */
package com.amazon.avod.playback.config.internal;

import android.util.Log;

import com.amazon.avod.playback.config.ConfigEditor;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
@Deprecated
public class JSONObjectConfigurationValue extends CachingConfigurationValue<JSONObject> {

    public JSONObjectConfigurationValue(@Nonnull String key,
                                        @Nullable JSONObject defaultValue,
                                        @Nonnull ConfigEditor configEditor) {
        super(key, defaultValue, JSONObject.class, configEditor);
    }

    @Override @Nullable
    protected JSONObject parse(@Nonnull String config) {
        try {
            return new JSONObject(config);
        } catch (final JSONException e) {
            // Malformed text is logged and yields null, which makes getValue return the default.
            // Because the base caches by string, the same bad text is parsed and logged only once
            // until it changes.
            Log.e(getClass().getSimpleName(), String.format("Error when parsing JSON for config %s: could not parse source \"%s\".", mKey, config), e);
            return null;
        }
    }

    @Override @Nonnull
    protected String asString(@Nonnull JSONObject config) {
        // toString gives compact JSON that parse accepts again, so updateValue followed by
        // getValue round-trips the object.
        return config.toString();
    }
}
