package com.amazon.avod.service;

import com.amazon.avod.core.AVODRemoteException;
import com.amazon.avod.http.HttpStatusCodeException;
import com.amazon.bolthttp.policy.impl.SimpleRetryPolicy;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.Set;

/**
 * Decides retries by status code and error code. Every exception that is neither an HTTP status
 * error nor a CDP.Authorization remote error is never retried.
 */
public class ResponseRetryPolicy extends SimpleRetryPolicy {
    public static final String CDP_AUTH_ERROR = "CDP.Authorization";
    private static final Set<Class<? extends Exception>> EMPTY_SET = new HashSet<>();
    /**
     * Codes in this set are never retried. Other codes, such as 401, 403 and 5xx, go on to the
     * profile and region checks.
     */
    private static final Set<Integer> NON_RETRIABLE_HTTP_CODES = Sets.newHashSet(
            304, //Not Modified
            400, //Bad Request
            404, //Not Found
            405, //Method Not Allowed
            406, //Not Acceptable
            409, //Conflict
            410, //Gone
            411, //Length Required
            412, //Precondition Failed
            413, //Payload Too Large
            414, //Request-URI Too Long
            415, //Unsupported Media Type
            417, //Expectation Failed
            421, //Misdirected Request
            422, //Unprocessable Entity
            426, //Upgrade Required
            429, //Too Many Requests
            431, //Request Header Fields Too Large
            451  //Unavailable For Legal Reasons
    );

    public ResponseRetryPolicy(final int numRetries, final long waitBetweenRetriesMillis) {
        super(numRetries, waitBetweenRetriesMillis, EMPTY_SET);
    }

    @Override
    protected boolean isRetryableException(final Exception exception) {
        if (exception instanceof HttpStatusCodeException) {
            final HttpStatusCodeException httpStatusCodeException = (HttpStatusCodeException) exception;
            if (NON_RETRIABLE_HTTP_CODES.contains(httpStatusCodeException.getStatusCode())) {
                return false;
            }
            // Any other status code is retried unless the error reports a removed profile or a
            // wrong region.
            return !(httpStatusCodeException.isProfileRemovedFromPrimeVideo() || httpStatusCodeException.isWrongRegion());
        }
        // The only non-HTTP failure that is retried is a remote error whose code equals
        // CDP_AUTH_ERROR exactly.
        return exception instanceof AVODRemoteException && CDP_AUTH_ERROR.equals(((AVODRemoteException) exception).getErrorCode());
    }
}
