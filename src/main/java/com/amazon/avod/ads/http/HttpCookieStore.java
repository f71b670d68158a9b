package com.amazon.avod.ads.http;

import java.net.URL;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Keeps the cookies that ad servers set, so later ad requests send them back.
 */
public interface HttpCookieStore {
    /**
     * Stores a Set-Cookie header value received from {@code url}.
     */
    void setCookie(@Nonnull URL url, @Nonnull String cookie);

    /**
     * @return the Cookie header value to send to {@code url}, or null when there is none.
     */
    @Nullable
    String getCookie(@Nonnull URL url);
}
