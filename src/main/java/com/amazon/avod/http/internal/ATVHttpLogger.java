/*
 * Writes each HTTP request and response line to the debug log, tagged with the short API name of
 * the request. Any Authorization request line is first replaced with a note naming who the bearer
 * token was issued for. That name is found by comparing the token against cached tokens, first for
 * every registered account and then for each profile of the current user. Every line is then cut
 * into chunks of at most 2048 characters, and each chunk is logged separately.
 */
package com.amazon.avod.http.internal;

import com.amazon.avod.http.MetricEventListener;
import com.amazon.avod.identity.HouseholdInfo;
import com.amazon.avod.identity.Identity;
import com.amazon.avod.identity.User;
import com.amazon.avod.profile.model.ProfileModel;
import com.amazon.avod.util.DLog;
import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.internal.HttpLogger;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.net.HttpHeaders;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Logs HTTP requests and responses, replacing the Authorization header with the user it was signed for.
 */
public class ATVHttpLogger extends HttpLogger {

    /**
     * The greedy leading group makes group 1 everything after the last "Bearer " in the line; for
     * "Authorization: Bearer abc" it yields "abc".
     */
    private static final Pattern BEARER_TOKEN_PATTERN = Pattern.compile("^.*Bearer (.*)$");

    private static final int MAX_LOG_LENGTH = 2048;
    private final MetricEventListener.ServiceNameProvider mServiceNameProvider;
    private final Identity mIdentity;

    /**
     * Creates a new instance which uses {@code serviceNameProvider} to get a descriptive name for
     * the request being logged.  The identifier from the name provider is incorporated into each
     * logged line.
     *
     * @param serviceNameProvider Provides the service name for the request to be logged
     */
    public ATVHttpLogger(@Nonnull final MetricEventListener.ServiceNameProvider serviceNameProvider) {
        super();
        this.mServiceNameProvider = Preconditions.checkNotNull(serviceNameProvider, "serviceNameProvider");
        this.mIdentity = Identity.getInstance();
    }

    @Override
    protected void logLines(@Nonnull final Request request, @Nonnull final List<String> requestLines,
            @Nonnull final List<String> responseLines) {
        // Only request lines go through the Authorization rewrite, before they are split. Response
        // chunks are logged exactly as split.
        final String requestName = mServiceNameProvider.getApiShortName(request);
        for (final String requestLine : requestLines) {
            // Rewriting before chunking means a token that would straddle two chunks is still
            // matched as one string.
            for (final String transformedLine : splitLineToFit(transformRequestLine(requestLine))) {
                DLog.logf("HttpLogger." + "Request(%s): %s", requestName, transformedLine);
            }
        }
        for (final String responseLine : responseLines) {
            for (final String transformedLine : splitLineToFit(responseLine)) {
                DLog.logf("HttpLogger." + "Response(%s): %s", requestName, transformedLine);
            }
        }
    }

    @Nonnull
    private List<String> splitLineToFit(@Nonnull final String line) {
        // Capacity is length / 2048 + 1; a 5000-character line gives 3 chunks: 0-2048, 2048-4096
        // and 4096-5000. An empty line adds no chunk, so it is not logged at all.
        final List<String> result = Lists.newArrayListWithExpectedSize((line.length() / MAX_LOG_LENGTH) + 1);
        for (int start = 0; start < line.length(); start += MAX_LOG_LENGTH) {
            result.add(line.substring(start, Math.min(line.length(), start + MAX_LOG_LENGTH)));
        }
        return result;
    }

    @Nonnull
    private String transformRequestLine(@Nonnull final String originalLine) {
        final String transformedLine;
        // The prefix test is case-sensitive, so a header written as "authorization" passes through
        // unchanged.
        if (!originalLine.startsWith(HttpHeaders.AUTHORIZATION)) {
            transformedLine = originalLine;
        } else {
            transformedLine = String.format("%s: <REMOVED//SIGNED-FOR %s>", HttpHeaders.AUTHORIZATION,
                                            getSignatureFromAuthLine(originalLine));
        }
        return transformedLine;
    }

    @Nullable
    private String getSignatureFromAuthLine(@Nonnull final String authLine) {
        // Each failure path returns a descriptive placeholder, which is what ends up in the logged
        // line.
        if (!mIdentity.isInitialized()) {
            return "Unknown - identity not initialized";
        }

        final Matcher bearerTokenMatcher = BEARER_TOKEN_PATTERN.matcher(authLine);
        if (!bearerTokenMatcher.matches()) {
            return "Unknown - couldn't parse token";
        }
        final String tokenInRequest = bearerTokenMatcher.group(1);

        final HouseholdInfo householdInfo = mIdentity.getHouseholdInfo();

        // Only already cached responses are compared, and expiry or rejection is not checked, so a
        // token still matches the account it was cached for.
        for (final User user : householdInfo.getAllRegisteredUsers()) {
            final BearerToken cachedBearerTokenResponse =
                    mIdentity.getBearerTokenCache().getCachedBearerTokenResponse(TokenKey.forAccount(user));
            if (cachedBearerTokenResponse != null
                    && Objects.equal(cachedBearerTokenResponse.getToken(), tokenInRequest)) {
                return user.toString();
            }
        }

        // Profile token lookups use only the current user's account id together with each profile
        // id; a match is logged as "profile @ user".
        if (householdInfo.getCurrentUser().isPresent()) {
            for (final ProfileModel profile : householdInfo.getProfiles().getAllProfiles()) {
                final BearerToken cachedBearerTokenResponse =
                        mIdentity.getBearerTokenCache().getCachedBearerTokenResponse(
                                TokenKey.forProfile(householdInfo.getCurrentUser().get().getAccountId(),
                                        profile.getProfileId()));
                if (cachedBearerTokenResponse != null
                        && Objects.equal(cachedBearerTokenResponse.getToken(), tokenInRequest)) {
                    return String.format("%s @ %s", profile, householdInfo.getCurrentUser().get());
                }
            }
        }
        return "Unknown - user not found";
    }
}
