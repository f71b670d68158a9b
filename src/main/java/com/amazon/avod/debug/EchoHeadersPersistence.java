package com.amazon.avod.debug;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Debug store of the headers that are echoed on requests sent to a debug server override. They
 * are kept as one JSON object (header name to value) in an internal config value.
 */
public final class EchoHeadersPersistence extends ConfigBase {
    private final ConfigurationValue<String> mEchoHeaders;

    private static final class SingletonHolder {
        private static final EchoHeadersPersistence INSTANCE = new EchoHeadersPersistence();
    }

    @Nonnull
    public static EchoHeadersPersistence getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private EchoHeadersPersistence() {
        super("EchoHeadersPersistence");
        mEchoHeaders = newStringConfigValue("echoHeaders", "", ConfigType.INTERNAL);
    }

    /**
     * The persisted headers; a JSON null value becomes an absent header value.
     */
    @Nonnull
    public ImmutableMap<String, Optional<String>> get() {
        final String stored = mEchoHeaders.getValue();
        if (Strings.isNullOrEmpty(stored)) {
            return ImmutableMap.of();
        }
        try {
            final JSONObject json = new JSONObject(stored);
            final ImmutableMap.Builder<String, Optional<String>> headers = ImmutableMap.builder();
            final Iterator<String> names = json.keys();
            while (names.hasNext()) {
                final String name = names.next();
                headers.put(name, json.isNull(name) ? Optional.<String>absent() : Optional.of(json.getString(name)));
            }
            return headers.build();
        } catch (final JSONException e) {
            DLog.warnf("Ignoring malformed echo headers: %s", e.getMessage());
            return ImmutableMap.of();
        }
    }
}
