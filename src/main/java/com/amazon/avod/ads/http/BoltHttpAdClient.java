/*
 * Sends ad requests and tracking pings as GET requests through the shared Bolt service client.
 * Both overrides run one retry loop: processHttpRequest returns the decoded body and
 * pingHttpServer discards it. Neither passes timeoutMillis on.
 */
package com.amazon.avod.ads.http;

import com.amazon.avod.ads.api.AdNetworkException;
import com.amazon.avod.http.ServiceClient;
import com.amazon.bolthttp.HttpResponse;
import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.Response;
import com.amazon.avod.util.DLog;
import com.google.common.base.Charsets;

import java.io.IOException;
import java.net.URL;

import javax.annotation.Nonnull;

/**
 * {@link AdHttpClient} over the shared Bolt HTTP service client. A request is tried once plus the given number
 * of retries; the timeouts are those of the service client.
 */
public class BoltHttpAdClient extends AdHttpClient {

    public BoltHttpAdClient(@Nonnull final HttpParameters parameters) {
        super(parameters);
    }

    @Override
    protected String processHttpRequest(@Nonnull final URL targetUrl, final int maxRetries, final int timeoutMillis)
            throws AdNetworkException {
        return execute(targetUrl, maxRetries);
    }

    @Override
    protected void pingHttpServer(@Nonnull final URL targetUrl, final int maxRetries, final int timeoutMillis)
            throws AdNetworkException {
        execute(targetUrl, maxRetries);
    }

    private String execute(final URL targetUrl, final int maxRetries) throws AdNetworkException {
        // The request and its response handler are built once and re-sent unchanged on every
        // attempt, with the User-Agent taken from the client's parameters.
        final Request<String> request = Request.<String>builder()
                .setUrl(targetUrl.toString())
                .setMethod(Request.HttpMethod.GET)
                .setHeader("User-Agent", getHttpParameters().getUserAgent())
                .setResponseHandler(new HttpResponse.Handler<String>() {
                    @Override
                    public String process(final HttpResponse<String> httpResponse) throws Exception {
                        // Any status outside 200 to 299, such as a 302 redirect or a 404, is
                        // thrown rather than read.
                        if (httpResponse.getResponseCode() < 200 || httpResponse.getResponseCode() >= 300) {
                            throw new IOException(String.format("HTTP %d from %s", httpResponse.getResponseCode(), targetUrl));
                        }
                        // A missing body becomes the empty string, and the bytes are decoded as
                        // UTF-8 whatever charset the response declares.
                        return httpResponse.getBody() == null ? "" : new String(httpResponse.getBody(), Charsets.UTF_8);
                    }
                })
                .build();
        Exception lastException = null;
        // With maxRetries 2 this makes attempts 0, 1 and 2, three in all, and the first response
        // without an exception ends the loop early.
        for (int attempt = 0; attempt <= maxRetries; attempt++) {
            final Response<String> response = ServiceClient.getInstance().executeSync(request);
            if (!response.hasException()) {
                return response.getValue();
            }
            DLog.warnf("Ad request attempt %d to %s failed: %s", attempt + 1, targetUrl, response.getException());
            lastException = response.getException();
        }
        // Only the last failure becomes the cause; earlier ones appear only in the warning logs.
        throw new AdNetworkException(lastException);
    }
}
