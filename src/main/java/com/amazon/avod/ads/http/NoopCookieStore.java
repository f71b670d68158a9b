/*
 * Every cookie passed in is dropped and none is ever returned, so a client using this store sends
 * no Cookie header.
 */
package com.amazon.avod.ads.http;

import java.net.URL;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A cookie store that keeps nothing.
 */
public class NoopCookieStore implements HttpCookieStore {
    @Override
    public void setCookie(@Nonnull final URL url, @Nonnull final String cookie) {
    }

    @Nullable
    @Override
    public String getCookie(@Nonnull final URL url) {
        return null;
    }
}
