/*
 * Signs each outgoing request with headers from MAP's ADP authentication method before the request
 * is sent. The hook waits for MAP initialization and picks the current household user's account
 * id. It then hands the request's URI, method name, headers and body bytes to the authentication
 * method. After blocking on the returned future, it copies the non-empty entries of the
 * "auth.headers" bundle into the request's headers. Any failure to get that bundle surfaces as a
 * MissingAuthTokenException, so no partial set of auth headers is applied.
 */
package com.amazon.avod.service;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.amazon.avod.ServiceClientSharedComponents;
import com.amazon.avod.core.MissingAuthTokenException;
import com.amazon.avod.identity.AVODMAPInit;
import com.amazon.avod.identity.AndroidIdentity;
import com.amazon.avod.identity.User;
import com.amazon.avod.util.DLog;
import com.amazon.bolthttp.HttpInterceptor;
import com.amazon.bolthttp.policy.NetworkContext;
import com.amazon.identity.auth.device.api.AuthenticationMethod;
import com.amazon.identity.auth.device.api.AuthenticationMethodFactory;
import com.amazon.identity.auth.device.api.AuthenticationType;
import com.amazon.identity.auth.device.api.MAPCallbackErrorException;
import com.amazon.identity.auth.device.api.MAPFuture;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nonnull;

import okhttp3.Headers;

import okio.Buffer;

/**
 * HTTP interceptor that adds ADP authentication headers to Bolt requests.
 */
public class ADPAuthenticatingHttpInterceptor implements HttpInterceptor {

    private final Context mContext;

    private final AndroidIdentity mIdentity;

    /**
     * Uses the identity held by the shared service-client components; the package-private overload
     * below takes an identity directly.
     */
    public ADPAuthenticatingHttpInterceptor(final @Nonnull Context context) {
        this(context, ServiceClientSharedComponents.getInstance().getIdentity());
    }

    ADPAuthenticatingHttpInterceptor(final @Nonnull Context context, final @Nonnull AndroidIdentity identity) {
        mContext = Preconditions.checkNotNull(context, "context");
        mIdentity = Preconditions.checkNotNull(identity, "identity");
    }

    @Override
    public void beforeExecute(final @Nonnull Params params, final @Nonnull NetworkContext networkContext) throws IOException {
        // Runs before any MAP object is created below, blocking without reacting to interrupts
        // until initialization completes.
        AVODMAPInit.getInstance().initializeAndWaitUninterruptibly();

        final Optional<User> currentUserOptional = mIdentity.getHouseholdInfo().getCurrentUser();
        // With no current user the account id stays null, and that null is passed to the factory
        // as is.
        final String directedCustomerId = currentUserOptional.isPresent() ? currentUserOptional.get().getAccountId() : null;

        final AuthenticationMethodFactory authenticationMethodFactory =
                new AuthenticationMethodFactory(mContext, directedCustomerId);
        final AuthenticationMethod authenticationMethod =
                authenticationMethodFactory.newAuthenticationMethod(AuthenticationType.ADPAuthenticator);

        final Uri uri;
        try {
            // Converts URL to URI to Android Uri through its string form; a URISyntaxException
            // becomes a MalformedURLException so it fits the method's IOException contract.
            uri = Uri.parse(networkContext.getRequest().getUrl().toURI().toString());
        } catch (URISyntaxException e) {
            throw new MalformedURLException(String.format("Could not parse URL to URI: %s", networkContext.getRequest().getUrl()));
        }

        final MAPFuture<Bundle> authenticationHeadersFuture;

        // MAP expects a byte[] for request body.
        final Buffer buffer = new Buffer();
        // Copies the whole request body into an in-memory buffer; readByteArray below drains it
        // into the byte array MAP receives.
        networkContext.getRequest().getBody().toRequestBody().writeTo(buffer);

        // No callback is given, so the result is read only through the future.
        authenticationHeadersFuture = authenticationMethod.getAuthenticationHeadersForRequest(
                uri,
                networkContext.getRequest().getMethod().name(),
                networkContext.getRequest().getHeaders().toMultimap(),
                buffer.readByteArray(),
                null /* mapcallback */);
        final Bundle headers;

        try {
            // Blocks this thread until MAP answers; interruption, execution failure and MAP
            // callback errors are each rewrapped with the cause kept.
            headers = authenticationHeadersFuture.get();
        } catch (InterruptedException e) {
            throw new MissingAuthTokenException("Could not retrieve headers (Interrupted)", e);
        } catch (ExecutionException e) {
            throw new MissingAuthTokenException("Could not retrieve headers (Execution)", e);
        } catch (final MAPCallbackErrorException mce) {
            throw new MissingAuthTokenException("Could not retrieve headers (MAPCallback)", mce);
        }

        if (headers == null) {
            throw new MissingAuthTokenException("Received null authentication bundle from MAP");
        }

        // The headers to add sit nested under the "auth.headers" key, not at the top level of the
        // returned bundle.
        final Bundle bundleHeaders = headers.getBundle("auth.headers");
        if (bundleHeaders == null) {
            throw new MissingAuthTokenException("Received null authentication headers from MAP");
        }
        final Headers.Builder headersBuilder = params.getHeadersBuilder();
        // Null or empty keys and values are skipped; set() replaces any header already present
        // under the same name, so an existing header with that key is overwritten rather than
        // duplicated.
        for (final String key : bundleHeaders.keySet()) {
            if (Strings.isNullOrEmpty(key)) {
                continue;
            }

            final String value = bundleHeaders.getString(key, null);
            if (Strings.isNullOrEmpty(value)) {
                continue;
            }

            headersBuilder.set(key, value);

            // Only a masked form of the header value reaches the debug log.
            DLog.devf("ADP Authentication Header key = [%s], value = [%s] for request [%s]", key, DLog.maskString(value), params.getUrl());
        }

        // Writes the accumulated builder contents back into params as the request's headers.
        params.setHeaders(headersBuilder.build());
    }
}
