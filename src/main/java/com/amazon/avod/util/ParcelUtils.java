package com.amazon.avod.util;

import android.os.Parcel;

import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reads collections written to a {@link Parcel} with their types checked.
 */
public final class ParcelUtils {
    private ParcelUtils() {
    }

    /**
     * Reads a map written with {@link Parcel#writeMap(Map)}.
     *
     * @return the map, or null when none was written or an entry is not of the given types.
     */
    @Nullable
    public static <K, V> ImmutableMap<K, V> readImmutableMap(@Nonnull final Parcel parcel, @Nonnull final Class<K> keyClass,
            @Nonnull final Class<V> valueClass) {
        final HashMap<?, ?> map = parcel.readHashMap(valueClass.getClassLoader());
        if (map == null) {
            return null;
        }
        final ImmutableMap.Builder<K, V> result = ImmutableMap.builder();
        for (final Map.Entry<?, ?> entry : map.entrySet()) {
            if (!keyClass.isInstance(entry.getKey()) || !valueClass.isInstance(entry.getValue())) {
                DLog.warnf("Parcelled map entry %s is not of %s -> %s", entry, keyClass, valueClass);
                return null;
            }
            result.put(keyClass.cast(entry.getKey()), valueClass.cast(entry.getValue()));
        }
        return result.build();
    }
}
