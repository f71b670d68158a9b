package com.amazon.avod.servicetypes.transformers.discovery;

import javax.annotation.Nonnull;

/**
 * Thrown when a service wire type cannot be transformed into its business model.
 */
public class TransformException extends Exception {

    public TransformException(@Nonnull final String message) {
        super(message);
    }
}
