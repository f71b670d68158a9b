/*
 * Wraps one bundle download as a controller whose makeApiCall builds a Retrofit call for the
 * stored URL, with the raw response body passed to the given handler through GenericController.
 */
package com.amazon.amazonbundlestoreandroid.Retrofit.Api;

import com.amazon.amazonbundlestoreandroid.Retrofit.BundleStoreApi;
import com.amazon.amazonbundlestoreandroid.Retrofit.GenericController;

import okhttp3.ResponseBody;

import retrofit2.Call;

public class GetBundle extends GenericController<ResponseBody> {
    private final String bundleUrl;

    public GetBundle(String bundleUrl, ApiResponseHandler<ResponseBody> apiResponseHandler) {
        super(apiResponseHandler);
        this.bundleUrl = bundleUrl;
    }

    @Override
    public Call<ResponseBody> makeApiCall(BundleStoreApi bundleStoreApi) {
        // The URL is fixed at construction, so each instance always requests the same bundle.
        return bundleStoreApi.getBundle(bundleUrl);
    }
}
