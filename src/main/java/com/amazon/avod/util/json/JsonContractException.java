package com.amazon.avod.util.json;

import com.fasterxml.jackson.core.JsonLocation;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Thrown when a JSON document is well formed but does not follow the contract of the type being
 * parsed: a required field is missing, a value has the wrong type, or an enum value is unknown.
 */
public class JsonContractException extends Exception {
    public JsonContractException(@Nullable final String message) {
        super(message);
    }

    public JsonContractException(@Nullable final String message, @Nullable final Throwable cause) {
        super(message, cause);
    }

    public JsonContractException(@Nullable final String message, @Nonnull final JsonLocation location) {
        super(message + " at " + location);
    }

    public JsonContractException(@Nullable final String message, @Nullable final Throwable cause,
            @Nonnull final JsonLocation location) {
        super(message + " at " + location, cause);
    }
}
