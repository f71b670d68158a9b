// Stand-in for the Bolt HTTP client library (com.amazon.bolthttp): the raw HTTP response given to a
// request's Handler. Only the members the app calls.
package com.amazon.bolthttp;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import okhttp3.Headers;

public final class HttpResponse<T> {

    /** Turns the raw response into the request's value; an exception fails the attempt. */
    public interface Handler<T> {
        T process(HttpResponse<T> httpResponse) throws Exception;
    }

    private final Request<T> mRequest;
    private final int mResponseCode;
    private final String mResponseMessage;
    private final Headers mHeaders;
    @Nullable private final byte[] mBody;

    HttpResponse(@Nonnull final Request<T> request, final int responseCode, @Nonnull final String responseMessage,
            @Nonnull final Headers headers, @Nullable final byte[] body) {
        mRequest = request;
        mResponseCode = responseCode;
        mResponseMessage = responseMessage;
        mHeaders = headers;
        mBody = body;
    }

    @Nonnull public Request<T> getRequest() { return mRequest; }
    public int getResponseCode() { return mResponseCode; }
    @Nonnull public String getResponseMessage() { return mResponseMessage; }
    @Nonnull public Headers getHeaders() { return mHeaders; }
    @Nullable public byte[] getBody() { return mBody; }
}
