// Stand-in for the Bolt HTTP client library (com.amazon.bolthttp): writes a request and its response
// as text lines (start line, headers, body) and hands them to logLines.
package com.amazon.bolthttp.internal;

import com.amazon.bolthttp.Request;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import okhttp3.Headers;

public abstract class HttpLogger {

    protected abstract void logLines(@Nonnull Request request, @Nonnull List<String> requestLines,
            @Nonnull List<String> responseLines);

    /** Called by the client once per network attempt that got a response. */
    public void log(@Nonnull final Request<?> request, @Nonnull final Headers sentHeaders, @Nullable final byte[] sentBody,
            final int responseCode, @Nonnull final String responseMessage, @Nonnull final Headers responseHeaders,
            @Nullable final byte[] responseBody) {
        final List<String> requestLines = new ArrayList<>();
        requestLines.add(request.getMethod() + " " + request.getUrl());
        addHeaders(requestLines, sentHeaders);
        addBody(requestLines, sentBody);
        final List<String> responseLines = new ArrayList<>();
        responseLines.add(responseCode + " " + responseMessage);
        addHeaders(responseLines, responseHeaders);
        addBody(responseLines, responseBody);
        logLines(request, requestLines, responseLines);
    }

    private static void addHeaders(final List<String> lines, final Headers headers) {
        for (int i = 0; i < headers.size(); i++) {
            lines.add(headers.name(i) + ": " + headers.value(i));
        }
    }

    private static void addBody(final List<String> lines, @Nullable final byte[] body) {
        if (body != null && body.length > 0) {
            lines.add(new String(body, StandardCharsets.UTF_8));
        }
    }
}
