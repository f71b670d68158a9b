// Stand-in for React Native's com.facebook.react.bridge.Arguments: makes JS maps and arrays and
// converts them from and to Bundles, Lists and Java arrays.
package com.facebook.react.bridge;

import android.os.Bundle;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Arguments {
    private Arguments() {
    }

    public static WritableMap createMap() {
        return new WritableNativeMap();
    }

    public static WritableArray createArray() {
        return new WritableNativeArray();
    }

    public static WritableMap fromBundle(Bundle bundle) {
        WritableMap map = createMap();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value == null) {
                map.putNull(key);
            } else if (value.getClass().isArray()) {
                map.putArray(key, fromArray(value));
            } else if (value instanceof String) {
                map.putString(key, (String) value);
            } else if (value instanceof Number) {
                map.putDouble(key, ((Number) value).doubleValue());
            } else if (value instanceof Boolean) {
                map.putBoolean(key, (Boolean) value);
            } else if (value instanceof Bundle) {
                map.putMap(key, fromBundle((Bundle) value));
            } else if (value instanceof List) {
                map.putArray(key, fromList((List<?>) value));
            } else {
                throw new IllegalArgumentException("Could not convert " + value.getClass());
            }
        }
        return map;
    }

    public static Bundle toBundle(ReadableMap readableMap) {
        if (readableMap == null) {
            return null;
        }
        Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> entry : readableMap.toHashMap().entrySet()) {
            putInBundle(bundle, entry.getKey(), entry.getValue());
        }
        return bundle;
    }

    @SuppressWarnings("unchecked")
    private static void putInBundle(Bundle bundle, String key, Object value) {
        if (value == null) {
            bundle.putString(key, null);
        } else if (value instanceof Boolean) {
            bundle.putBoolean(key, (Boolean) value);
        } else if (value instanceof Number) {
            bundle.putDouble(key, ((Number) value).doubleValue());
        } else if (value instanceof String) {
            bundle.putString(key, (String) value);
        } else if (value instanceof Map) {
            Bundle inner = new Bundle();
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                putInBundle(inner, entry.getKey(), entry.getValue());
            }
            bundle.putBundle(key, inner);
        } else if (value instanceof List) {
            bundle.putSerializable(key, new ArrayList<>((List<Object>) value));
        } else {
            throw new IllegalArgumentException("Could not convert " + value.getClass());
        }
    }

    public static WritableArray fromList(List<?> list) {
        WritableArray array = createArray();
        for (Object element : list) {
            push(array, element);
        }
        return array;
    }

    /**
     * Any Java array is read by reflection here, nested arrays included, whereas React Native's
     * version accepts only certain array types and throws IllegalArgumentException for others.
     */
    public static WritableArray fromArray(Object javaArray) {
        WritableArray array = createArray();
        int length = Array.getLength(javaArray);
        for (int i = 0; i < length; i++) {
            push(array, Array.get(javaArray, i));
        }
        return array;
    }

    private static void push(WritableArray array, Object element) {
        if (element == null) {
            array.pushNull();
        } else if (element.getClass().isArray()) {
            array.pushArray(fromArray(element));
        } else if (element instanceof String) {
            array.pushString((String) element);
        } else if (element instanceof Number) {
            array.pushDouble(((Number) element).doubleValue());
        } else if (element instanceof Boolean) {
            array.pushBoolean((Boolean) element);
        } else if (element instanceof Bundle) {
            array.pushMap(fromBundle((Bundle) element));
        } else if (element instanceof List) {
            array.pushArray(fromList((List<?>) element));
        } else if (element instanceof ReadableMap) {
            array.pushMap((ReadableMap) element);
        } else if (element instanceof ReadableArray) {
            array.pushArray((ReadableArray) element);
        } else {
            throw new IllegalArgumentException("Unknown value type " + element.getClass());
        }
    }
}
