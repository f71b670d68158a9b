/*
 * Maps numeric response codes to status constants; SUCCESS is 0 and each error has a distinct
 * negative code. A static map, filled once from all constants, backs get, which falls back to
 * UNKNOWN_ERROR for any unlisted code, so get(5) and get(-4) both return UNKNOWN_ERROR.
 */
package com.amazon.avod.util;

import com.google.common.collect.Maps;

import java.util.EnumSet;
import java.util.Map;

public enum ServiceResponseStatus {
    NETWORK_ERROR(-1),
    INVALID_SERVICE_RESPONSE_ERROR(-2),
    SERVICE_ERROR(-3),
    UNKNOWN_ERROR(-4),
    NOT_FINISHED(-5),
    INVALID_REQUEST(-6),
    SUCCESS(0);

    private static final Map<Integer, ServiceResponseStatus> mLookup = Maps.newHashMap();

    static {
        for (ServiceResponseStatus s : EnumSet.allOf(ServiceResponseStatus.class)) {
            mLookup.put(s.getCode(), s);
        }
    }

    private final int mErrorCode;

    private ServiceResponseStatus(final int errorCode) {
        this.mErrorCode = errorCode;
    }

    public static ServiceResponseStatus get(final int errorCode) {
        if (!mLookup.containsKey(errorCode)) {
            return UNKNOWN_ERROR;
        }

        return mLookup.get(errorCode);
    }

    public int getCode() {
        return mErrorCode;
    }

    /**
     * Yields, for example, "ServiceResponseStatus_NETWORK_ERROR".
     */
    public String getMetricName() {
        return this.getClass().getSimpleName() + "_" + name();
    }
}
