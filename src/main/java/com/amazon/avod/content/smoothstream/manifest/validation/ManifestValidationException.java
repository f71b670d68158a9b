package com.amazon.avod.content.smoothstream.manifest.validation;

/**
 * Thrown by a {@link ManifestValidator} for a manifest that can't be used.
 */
public class ManifestValidationException extends Exception {
    public ManifestValidationException(final String message) {
        super(message);
    }
}
