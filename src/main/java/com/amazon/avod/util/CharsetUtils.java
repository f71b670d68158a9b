package com.amazon.avod.util;

import com.google.common.base.Charsets;

import java.nio.charset.Charset;

import javax.annotation.Nonnull;

import okhttp3.Headers;
import okhttp3.MediaType;

/**
 * Finds the character set a response body is written in.
 */
public final class CharsetUtils {
    private CharsetUtils() {
    }

    /**
     * The charset named by the Content-Type header, or UTF-8 when there is none or it is unknown.
     */
    @Nonnull
    public static String getCharset(@Nonnull final Headers headers) {
        final String contentType = headers.get("Content-Type");
        final MediaType mediaType = contentType == null ? null : MediaType.parse(contentType);
        final Charset charset = mediaType == null ? null : mediaType.charset(null);
        return (charset == null ? Charsets.UTF_8 : charset).name();
    }
}
