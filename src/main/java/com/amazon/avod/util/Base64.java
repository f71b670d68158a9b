package com.amazon.avod.util;

import com.google.common.base.CharMatcher;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;

/**
 * Standard Base64 (RFC 4648, with padding) encoding and decoding.
 */
public final class Base64 {
    private Base64() {
    }

    @Nonnull
    public static String encodeBytes(@Nonnull final byte[] source) {
        Preconditions.checkNotNull(source, "source");
        return java.util.Base64.getEncoder().encodeToString(source);
    }

    /**
     * Line breaks and other whitespace in the input are ignored.
     *
     * @throws IOException if the input is not valid Base64
     */
    @Nonnull
    public static byte[] decode(@Nonnull final String encoded) throws IOException {
        Preconditions.checkNotNull(encoded, "encoded");
        try {
            return java.util.Base64.getDecoder().decode(CharMatcher.whitespace().removeFrom(encoded).getBytes(StandardCharsets.US_ASCII));
        } catch (final IllegalArgumentException e) {
            throw new IOException("Invalid Base64 data", e);
        }
    }
}
