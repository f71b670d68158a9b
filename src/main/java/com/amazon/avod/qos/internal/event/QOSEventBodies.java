package com.amazon.avod.qos.internal.event;

import com.amazon.avod.util.DLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Turns the stored body of a QoS event (the metrics as one JSON object) into form params.
 */
final class QOSEventBodies {
    private QOSEventBodies() {
    }

    /**
     * @return one param per top-level key of the body; nested objects (such as custom tags) are
     *         sent as their JSON text. A body that is not a JSON object gives no params.
     */
    @Nonnull
    static Map<String, String> toFormParams(@Nullable final String body) {
        final Map<String, String> params = new HashMap<>();
        if (body == null) {
            return params;
        }
        try {
            final JSONObject json = new JSONObject(body);
            final Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                final String key = keys.next();
                params.put(key, String.valueOf(json.get(key)));
            }
        } catch (final JSONException e) {
            DLog.exceptionf(e, "QoS event body is not a JSON object");
        }
        return params;
    }
}
