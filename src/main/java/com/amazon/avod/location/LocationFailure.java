package com.amazon.avod.location;

/**
 * Why a location request ended without a location.
 */
public enum LocationFailure {
    /** The location service had no location to give. */
    LOCATION_UNAVAILABLE,
    /** No location arrived within the configured callback timeout. */
    TIMEOUT
}
