/*
 * Parses the JSON body of a failed Borg transform response into five optional fields and gives
 * read access to them. The constructor is private, so fromBody and the shared EMPTY constant are
 * the only sources of instances. fromBody decodes the bytes as UTF-8 and reads four top-level
 * strings and an optional nested object of atom source failures. A null or unparseable body gives
 * EMPTY.
 */
package com.amazon.avod.core;

import com.amazon.avod.util.DLog;
import com.google.common.base.Charsets;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The failure details a Borg transform sends in the body of a failed response: error id, message,
 * request id, exception class and the failures of the atom sources it called.
 */
public final class BorgFailureDetails {
    /**
     * Shared result for a null body or one that is not JSON; every getter on it returns absent.
     */
    public static final BorgFailureDetails EMPTY = new BorgFailureDetails(null, null, null, null, null);

    private final Optional<String> mErrorId;
    private final Optional<String> mErrorMessage;
    private final Optional<String> mRequestId;
    private final Optional<String> mExceptionClassName;
    private final Optional<Map<String, String>> mAtomSourceFailureMap;

    private BorgFailureDetails(@Nullable final String errorId, @Nullable final String errorMessage,
            @Nullable final String requestId, @Nullable final String exceptionClassName,
            @Nullable final Map<String, String> atomSourceFailureMap) {
        mErrorId = Optional.fromNullable(errorId);
        mErrorMessage = Optional.fromNullable(errorMessage);
        mRequestId = Optional.fromNullable(requestId);
        mExceptionClassName = Optional.fromNullable(exceptionClassName);
        mAtomSourceFailureMap = Optional.fromNullable(atomSourceFailureMap);
    }

    /**
     * Reads the details from a failure body; a missing or non-JSON body gives {@link #EMPTY}.
     */
    @Nonnull
    public static BorgFailureDetails fromBody(@Nullable final byte[] body) {
        if (body == null) {
            return EMPTY;
        }
        try {
            // An empty array decodes to an empty string, which JSONObject rejects, so that case
            // also ends in the catch and gives EMPTY.
            final JSONObject json = new JSONObject(new String(body, Charsets.UTF_8));
            Map<String, String> atomSourceFailures = null;
            // optJSONObject gives null when the key is missing or its value is not an object,
            // which leaves the map absent; a present but empty object gives a present, empty map.
            final JSONObject failures = json.optJSONObject("atomSourceFailures");
            if (failures != null) {
                final ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
                final Iterator<String> keys = failures.keys();
                while (keys.hasNext()) {
                    final String key = keys.next();
                    // Non-string values are stored as their text, e.g. 500 becomes "500".
                    builder.put(key, failures.optString(key));
                }
                atomSourceFailures = builder.build();
            }
            return new BorgFailureDetails(optString(json, "errorId"), optString(json, "errorMessage"),
                    optString(json, "requestId"), optString(json, "exceptionClassName"), atomSourceFailures);
        } catch (final JSONException e) {
            DLog.warnf("Unable to parse Borg failure body: %s", e.getMessage());
            return EMPTY;
        }
    }

    @Nullable
    private static String optString(@Nonnull final JSONObject json, @Nonnull final String key) {
        // isNull is true both for a missing key and for JSON null, so either one gives an absent
        // field. Other values come back as text, e.g. {"errorId": 42} gives "42".
        return json.isNull(key) ? null : json.optString(key, null);
    }

    @Nonnull
    public Optional<String> getErrorId() {
        return mErrorId;
    }

    @Nonnull
    public Optional<String> getErrorMessage() {
        return mErrorMessage;
    }

    @Nonnull
    public Optional<String> getRequestId() {
        return mRequestId;
    }

    @Nonnull
    public Optional<String> getExceptionClassName() {
        return mExceptionClassName;
    }

    @Nonnull
    public Optional<Map<String, String>> getAtomSourceFailureMap() {
        return mAtomSourceFailureMap;
    }

    /**
     * The atom source failures as one string, for log messages.
     */
    @Nonnull
    public Optional<String> getAtomSourceFailures() {
        // Renders the map with its toString, e.g. one entry svc to timeout gives "{svc=timeout}";
        // an absent map stays absent.
        return mAtomSourceFailureMap.isPresent()
                ? Optional.of(mAtomSourceFailureMap.get().toString())
                : Optional.<String>absent();
    }
}
