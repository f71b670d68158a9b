package com.amazon.avod.media.framework.util;

import com.google.common.base.Preconditions;

import java.net.URL;

import javax.annotation.Nonnull;

/**
 * Helpers for the URLs media is played from.
 */
public final class UrlUtils {
    private UrlUtils() {
    }

    /**
     * @return whether the URL points at this device: a file, or a server on the loopback address
     *         (the local cache server)
     */
    public static boolean isLocal(@Nonnull final URL url) {
        Preconditions.checkNotNull(url, "url");
        if ("file".equalsIgnoreCase(url.getProtocol())) {
            return true;
        }
        final String host = url.getHost();
        return "localhost".equalsIgnoreCase(host) || "127.0.0.1".equals(host) || "[::1]".equals(host);
    }
}
