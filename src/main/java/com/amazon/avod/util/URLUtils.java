package com.amazon.avod.util;

import com.amazon.bolthttp.Request;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helpers for building {@link URL}s.
 */
public final class URLUtils {
    private URLUtils() {
    }

    /**
     * For URLs known to be valid (constants): a malformed one is a programming error.
     *
     * @throws IllegalArgumentException if the URL is malformed
     */
    @Nonnull
    public static URL createUrlOrThrow(@Nonnull final String url) {
        try {
            return new URL(Preconditions.checkNotNull(url, "url"));
        } catch (final MalformedURLException e) {
            throw new IllegalArgumentException("Malformed URL: " + url, e);
        }
    }

    /**
     * @return the URL, or null when the string is null or malformed
     */
    @Nullable
    public static URL nullWhenMalformed(@Nullable final String url) {
        if (url == null) {
            return null;
        }
        try {
            return new URL(url);
        } catch (final MalformedURLException e) {
            DLog.warnf("Malformed URL: %s", DLog.maskString(url));
            return null;
        }
    }

    /**
     * Resolves a path (or full URL) against a base URL.
     *
     * @return null when the base or the path is null
     * @throws MalformedURLException when they do not resolve to a valid URL
     */
    @Nullable
    public static URL resolve(@Nullable final URL baseUrl, @Nullable final String path) throws MalformedURLException {
        if (baseUrl == null || path == null) {
            return null;
        }
        return new URL(baseUrl, path);
    }

    /**
     * @return the URL with its path, query and fragment percent-encoded (e.g. spaces become %20)
     */
    @Nonnull
    public static String createEncodedURL(@Nonnull final String url) throws MalformedURLException, URISyntaxException {
        final URL parsed = new URL(url);
        return new URI(parsed.getProtocol(), parsed.getUserInfo(), parsed.getHost(), parsed.getPort(), parsed.getPath(),
                parsed.getQuery(), parsed.getRef()).toASCIIString();
    }

    /**
     * @return the decoded query parameters of the request's URL, in order; a parameter given twice
     * keeps its last value
     * @deprecated reads the query string only
     */
    @Deprecated
    @Nonnull
    public static Map<String, String> getRequestParameters(@Nonnull final Request<?> request) {
        final Map<String, String> parameters = new LinkedHashMap<>();
        final String query = request.getUrl().getQuery();
        if (Strings.isNullOrEmpty(query)) {
            return parameters;
        }
        for (final String pair : Splitter.on('&').omitEmptyStrings().split(query)) {
            final int equals = pair.indexOf('=');
            final String name = equals < 0 ? pair : pair.substring(0, equals);
            final String value = equals < 0 ? "" : pair.substring(equals + 1);
            parameters.put(decode(name), decode(value));
        }
        return parameters;
    }

    private static String decode(final String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (final UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
