package com.amazon.avod.core;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Thrown when a successful response arrives without the body its handler needs.
 */
public class MissingResponseBodyException extends IOException {
    private static final long serialVersionUID = 1L;

    public MissingResponseBodyException(@Nonnull final String message) {
        super(message);
    }
}
