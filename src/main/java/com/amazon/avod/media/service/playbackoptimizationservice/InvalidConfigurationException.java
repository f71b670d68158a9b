package com.amazon.avod.media.service.playbackoptimizationservice;

/**
 * A heuristics configuration from the server that is missing a value or holds one out of range.
 */
class InvalidConfigurationException extends Exception {
    InvalidConfigurationException(final String message) {
        super(message);
    }
}
