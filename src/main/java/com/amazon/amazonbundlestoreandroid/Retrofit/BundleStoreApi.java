package com.amazon.amazonbundlestoreandroid.Retrofit;

import com.amazon.amazonbundlestoreandroid.Retrofit.Api.GetMetadata.GetMetadataResponse;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * The bundle store service. The metadata path is relative to GenericController's base URL; the
 * bundle and certificate URLs come from the metadata and are used as given.
 */
public interface BundleStoreApi {

    @GET("metadata")
    Call<GetMetadataResponse> getMetadata(@Query("appVersion") String appVersion,
                                          @Query("applicationId") String applicationId,
                                          @Query("environmentKey") String environmentKey,
                                          @Query("currentBundleId") String currentBundleId,
                                          @Query("bundleVersion") String bundleVersion,
                                          @Query("bucket") String bucket,
                                          @Query("isFirstRequest") boolean isFirstRequest,
                                          @Query("sdkMajorVersion") String sdkMajorVersion);

    @GET
    Call<ResponseBody> getBundle(@Url String bundleUrl);

    @GET
    Call<ResponseBody> getCert(@Url String certUrl);
}
