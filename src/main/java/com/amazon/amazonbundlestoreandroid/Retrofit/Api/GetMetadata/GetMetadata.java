/*
 * Builds the metadata request from values held in the SessionSharedPrefs singleton, so the prefs
 * must be filled before makeApiCall runs. The parsed GetMetadataResponse then goes to the handler
 * given to GenericController.
 */
package com.amazon.amazonbundlestoreandroid.Retrofit.Api.GetMetadata;

import com.amazon.amazonbundlestoreandroid.Retrofit.Api.ApiResponseHandler;
import com.amazon.amazonbundlestoreandroid.Retrofit.BundleStoreApi;
import com.amazon.amazonbundlestoreandroid.Retrofit.GenericController;
import com.amazon.amazonbundlestoreandroid.util.SessionSharedPrefs;
import com.amazon.amazonbundlestoreandroid.util.Utilities;

import retrofit2.Call;

public class GetMetadata extends GenericController<GetMetadataResponse> {

    public GetMetadata(ApiResponseHandler<GetMetadataResponse> apiResponseHandler) {
        super(apiResponseHandler);
    }

    @Override
    public Call<GetMetadataResponse> makeApiCall(BundleStoreApi bundleStoreApi) {
        SessionSharedPrefs sessionSharedPrefs = SessionSharedPrefs.getInstance();
        // Every argument is read fresh from the shared prefs at call time, so a reused instance
        // picks up later changes. The numeric bundle version code is turned into a string by
        // concatenating it with an empty string.
        return bundleStoreApi.getMetadata(sessionSharedPrefs.getAppVersion(),
                sessionSharedPrefs.getApplicationId(), sessionSharedPrefs.getEnvironmentKey(),
                sessionSharedPrefs.getCurrentBundleId(), sessionSharedPrefs.getBundleVersionCode() + "", sessionSharedPrefs.getBucket(),
                sessionSharedPrefs.isFirstRequest(), Utilities.getSDKMajorVersion());
    }
}
