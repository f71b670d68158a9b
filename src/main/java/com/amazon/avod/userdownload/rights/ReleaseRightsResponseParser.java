package com.amazon.avod.userdownload.rights;

import com.amazon.avod.core.AVODRemoteException;
import com.amazon.avod.http.Parser;
import com.amazon.avod.net.IgnoreResponseParser;
import com.amazon.avod.util.DLog;
import com.amazon.bolthttp.Request;

import java.util.regex.Pattern;

import javax.annotation.Nonnull;

import okhttp3.Headers;

/**
 * The response parser for the bulk licensing release event
 */
class ReleaseRightsResponseParser implements Parser<Void> {
    private static final String CDP_INTERNAL_ERROR_CODE = "CDP.Internal";
    private static final String NO_ISSUED_RIGHTS_EXCEPTION_NAME = "ATVQueueIssuedContentRightNotFoundException";
    /**
     * Compiled once per parser instance and reused for every response.
     */
    private final Pattern mErrorMessagePattern;
    private final Parser<Void> mDelegateParser;

    /**
     * The delegate is injectable; the public constructor uses IgnoreResponseParser.
     */
    ReleaseRightsResponseParser(final Parser<Void> delegateParser) {
        // matches() must cover the whole message, so ".*(name).*" acts as a contains check. For
        // example, "Error: ATVQueueIssuedContentRightNotFoundException thrown" matches. Because
        // "." does not cross line breaks, a message with a line break does not match.
        mErrorMessagePattern = Pattern.compile(String.format(".*(%s).*", NO_ISSUED_RIGHTS_EXCEPTION_NAME));
        mDelegateParser = delegateParser;
    }

    public ReleaseRightsResponseParser() {
        this(new IgnoreResponseParser());
    }

    @Override
    public Void parse(@Nonnull final Request<Void> request, @Nonnull final Headers headers, @Nonnull final byte[] data) throws Exception {
        try {
            // Only success or failure matters here; the delegate decides what to do with the body.
            return mDelegateParser.parse(request, headers, data);
        } catch (AVODRemoteException ex) {
            // No issued rights left to release means there is nothing to do, so treat that error as success.
            if (CDP_INTERNAL_ERROR_CODE.equals(ex.getErrorCode())
                    && mErrorMessagePattern.matcher(ex.getMessage()).matches()
            ) {
                DLog.warnf("DWNLD Call to licensing/Release failed with no issued rights to release; treating as successful");
                return null;
            }
            // Any other remote error, including CDP.Internal with a different message, is rethrown
            // unchanged.
            throw ex;
        }
    }
}
