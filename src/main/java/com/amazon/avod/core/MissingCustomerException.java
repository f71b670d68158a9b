package com.amazon.avod.core;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Thrown when a call needs the current customer's credentials but no customer is signed in.
 */
public class MissingCustomerException extends IOException {
    private static final long serialVersionUID = 1L;

    public MissingCustomerException(@Nonnull final String message) {
        super(message);
    }
}
