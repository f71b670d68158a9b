/*
 * Reads a session id from the cookies that the platform CookieManager holds for one fixed URL,
 * taking the value of the first session-id entry found. Because initialize does nothing,
 * retrieveSessionId works right away, and every failure reaches the caller as an
 * ExecutionException.
 */
package com.amazon.avod.session;

import android.content.Context;
import android.webkit.CookieManager;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.session.perf.SessionTags;
import com.google.common.base.Strings;

import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

/**
 * A {@link SessionRetriever} implementation that reads session tokens from cookies.
 */
public class CookieSessionRetriever implements SessionRetriever {
    
    /**
     * The search is unanchored and allows spaces around '='; for "a=b; session-id = 12-3; c=d"
     * group 1 is "12-3", stopping at the next ';' or at the end of the string.
     */
    private static final Pattern SESSION_ID_REGEX = Pattern.compile("session-id\\s*=\\s*([^;]+)");
    
    @Override
    public void initialize(@Nonnull final Context context) {
        // no-op
    }

    @Override
    public String retrieveSessionId() throws ExecutionException {
        Profiler.trigger(SessionTags.RETRIEVER_TYPE_COOKIE);
        
        final String cookies = CookieManager.getInstance().getCookie("https://.amazon.com/");
        // getCookie can return null when no cookies are stored, so both null and empty are
        // rejected before matching.
        if (Strings.isNullOrEmpty(cookies)) {
            throw new UnchainedExecutionException("cookie is empty");
        }
        final Matcher matcher = SESSION_ID_REGEX.matcher(cookies);
        if (!matcher.find()) {
            throw new UnchainedExecutionException("failed retrieving cookie");
        }
        
        return matcher.group(1);
    }
    
    /**
     * ExecutionException's message-only constructor is protected, so this private subclass is what
     * allows throwing one with a message and no cause.
     */
    private static class UnchainedExecutionException extends ExecutionException {

        private static final long serialVersionUID = 8292784577563052576L;
        
        private UnchainedExecutionException(final String message) {
            super(message);
        }
    }
}
