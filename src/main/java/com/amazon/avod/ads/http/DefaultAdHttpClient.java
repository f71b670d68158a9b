/*
 * Sends ad requests and tracking pings as HttpURLConnection GETs, attaching the cookie stored for
 * the URL and passing each response to the base class's setCookies. Both overrides share one retry
 * loop and differ only in whether the body is read.
 */
package com.amazon.avod.ads.http;

import com.amazon.avod.ads.api.AdNetworkException;
import com.amazon.avod.util.DLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.annotation.Nonnull;

/**
 * {@link AdHttpClient} over {@link HttpURLConnection}, sharing cookies through its cookie store. A request is
 * tried once plus the given number of retries.
 */
public class DefaultAdHttpClient extends AdHttpClient {

    public DefaultAdHttpClient(@Nonnull final HttpParameters parameters, @Nonnull final HttpCookieStore cookieStore) {
        super(parameters, cookieStore);
    }

    @Override
    protected String processHttpRequest(@Nonnull final URL targetUrl, final int maxRetries, final int timeoutMillis)
            throws AdNetworkException {
        return execute(targetUrl, maxRetries, timeoutMillis, true);
    }

    @Override
    protected void pingHttpServer(@Nonnull final URL targetUrl, final int maxRetries, final int timeoutMillis)
            throws AdNetworkException {
        execute(targetUrl, maxRetries, timeoutMillis, false);
    }

    private String execute(final URL targetUrl, final int maxRetries, final int timeoutMillis, final boolean readBody)
            throws AdNetworkException {
        IOException lastException = null;
        for (int attempt = 0; attempt <= maxRetries; attempt++) {
            HttpURLConnection connection = null;
            try {
                // Each attempt opens a fresh connection and uses the one timeout for both
                // connecting and reading.
                connection = (HttpURLConnection) targetUrl.openConnection();
                connection.setConnectTimeout(timeoutMillis);
                connection.setReadTimeout(timeoutMillis);
                updateParameters(connection, getHttpParameters());
                // The cookie is looked up on every attempt, so a cookie stored between attempts is
                // sent on the next one.
                final String cookie = mCookieStore.getCookie(targetUrl);
                if (cookie != null) {
                    connection.setRequestProperty("Cookie", cookie);
                }
                // getResponseCode sends the request; setCookies runs before the status check, so
                // error responses also reach it.
                final int responseCode = connection.getResponseCode();
                setCookies(connection);
                if (responseCode < 200 || responseCode >= 300) {
                    throw new IOException(String.format("HTTP %d from %s", responseCode, targetUrl));
                }
                try (InputStream body = connection.getInputStream()) {
                    // A ping opens and closes the body stream without reading it and returns null.
                    return readBody ? convertStreamToString(body) : null;
                }
            } catch (final IOException e) {
                DLog.warnf("Ad request attempt %d to %s failed: %s", attempt + 1, targetUrl, e);
                lastException = e;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        // Reached after maxRetries + 1 failures, for example 3 with maxRetries 2; the last
        // IOException becomes the cause.
        throw new AdNetworkException(lastException);
    }
}
