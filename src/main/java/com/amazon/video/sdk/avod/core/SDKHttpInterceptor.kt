package com.amazon.video.sdk.avod.core

import com.amazon.bolthttp.HttpInterceptor
import com.amazon.bolthttp.policy.NetworkContext
import com.amazon.video.sdk.AuthContext
import com.google.common.base.Preconditions
import okhttp3.Headers

class SDKHttpInterceptor(private val mAuthContext: AuthContext) : HttpInterceptor {
    override fun beforeExecute(params: HttpInterceptor.Params, networkContext: NetworkContext) {
        Preconditions.checkNotNull(params, "params")
        Preconditions.checkNotNull(networkContext, "context")
        val builder = params.headersBuilder
        // The retry header is set before the auth headers. Because set replaces existing values,
        // an auth header with the same name would win.
        addRetryCountHeader(builder, networkContext)
        addHeadersFromAuthContext(builder)
        params.headers = builder.build()
    }

    /**
     * Adds the current retry count to the headers of the request.
     *
     * @param builder The header builder to add the headers to.
     */
    private fun addRetryCountHeader(builder: Headers.Builder, context: NetworkContext) {
        // The first attempt counts as 1, so the header is 0 on the first try. An attemptCount of 3
        // sends "2".
        val retryCount: Int = context.requestContext.attemptCount - 1
        builder[X_RETRY_COUNT_HEADER] = retryCount.toString()
    }

    /**
     * Add the headers from the auth context to the provided header builder.
     *
     * @param builder The builder to add the authenticated headers to.
     */
    private fun addHeadersFromAuthContext(builder: Headers.Builder) {
        val headers: Map<String, String> = mAuthContext.headers
        for (name in headers.keys) {
            builder[name] = headers.getValue(name)
        }
    }

    companion object {
        private const val X_RETRY_COUNT_HEADER = "x-retry-count"
    }
}
