/*
 * Turns a Borg transform HTTP response into a parsed value. On status 200 the body goes to the
 * parser. On any other status the error body is parsed into failure details, logged and thrown as
 * a BorgHttpStatusCodeException. The latest failure details are kept in a field, so getErrorId can
 * report the error id after process throws, and each process call resets that field first.
 */
package com.amazon.avod.core;

import com.amazon.avod.http.BorgHttpStatusCodeException;
import com.amazon.avod.http.Parser;
import com.amazon.avod.util.CharsetUtils;
import com.amazon.avod.util.DLog;
import com.amazon.bolthttp.HttpResponse;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.net.HttpURLConnection;

import javax.annotation.Nonnull;

import okhttp3.Headers;

/**
 * A response handler that parses the response using the provided parser if the response code is 200.
 * Otherwise an exception is thrown describing the failure.
 * @param <T> The parsed type, if the response was successful.
 */
public class BorgTransformResponseHandler<T> implements HttpResponse.Handler<T> {
    /**
     * Filled in order with the transform path, HTTP status, error id, error message, request id
     * and atom source failures; absent values come through orNull and print as null.
     */
    private static final String ERROR_MESSAGE = "Failed Borg %s response.%n" +
            "HTTP: %s%n" +
            "Error: %s%n" +
            "Message: %s%n" +
            "RequestId: %s%n" +
            "AtomSourceFailures: %s";

    private final Parser<T> mParser;
    private final String mTransformPath;
    private BorgFailureDetails mFailureDetails = BorgFailureDetails.EMPTY;

    public BorgTransformResponseHandler(@Nonnull final Parser<T> parser,
                                        @Nonnull final String transformPath) {
        mParser = Preconditions.checkNotNull(parser, "parser");
        mTransformPath = Preconditions.checkNotNull(transformPath, "transformPath");
    }

    @Override
    public T process(@Nonnull final HttpResponse<T> response) throws Exception {
        // reset the failure details to prevent carry over when the handler is reused
        mFailureDetails = BorgFailureDetails.EMPTY;

        int httpStatusCode = response.getResponseCode();
        if (httpStatusCode != HttpURLConnection.HTTP_OK) {
            mFailureDetails = BorgFailureDetails.fromBody(response.getBody());

            final String details = String.format(ERROR_MESSAGE, mTransformPath, httpStatusCode,
                    mFailureDetails.getErrorId().orNull(),
                    mFailureDetails.getErrorMessage().orNull(),
                    mFailureDetails.getRequestId().orNull(),
                    mFailureDetails.getAtomSourceFailures().orNull());
            DLog.errorf(details);
            final Headers headers = response.getHeaders();
            throw new BorgHttpStatusCodeException(details, mFailureDetails, httpStatusCode,
                    response.getBody(), CharsetUtils.getCharset(headers),
                    headers.get("x-amzn-ErrorType"));
        }

        byte[] body = response.getBody();
        // A 200 response with no body is treated as a failure rather than passed to the parser.
        if (body == null) {
            throw new MissingResponseBodyException("No response body");
        }

        return mParser.parse(response.getRequest(), response.getHeaders(), body);
    }

    /**
     * Reflects only the last response processed, so call it after process on the same handler.
     */
    public @Nonnull Optional<String> getErrorId() {
        return mFailureDetails.getErrorId();
    }
}
