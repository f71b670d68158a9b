/*
 * Wraps one certificate download as a controller: makeApiCall passes the stored cert value to the
 * API, and the raw body goes to the handler.
 */
package com.amazon.amazonbundlestoreandroid.Retrofit.Api;

import com.amazon.amazonbundlestoreandroid.Retrofit.BundleStoreApi;
import com.amazon.amazonbundlestoreandroid.Retrofit.GenericController;

import okhttp3.ResponseBody;

import retrofit2.Call;

public class GetPublicCert extends GenericController<ResponseBody> {
    private final String cert;

    public GetPublicCert(String cert, ApiResponseHandler<ResponseBody> apiResponseHandler) {
        super(apiResponseHandler);
        this.cert = cert;
    }

    @Override
    public Call<ResponseBody> makeApiCall(BundleStoreApi bundleStoreApi) {
        // The cert string given at construction is sent unchanged on every call.
        return bundleStoreApi.getCert(cert);
    }
}
