package com.amazon.amazonbundlestoreandroid.Retrofit.Api;

import retrofit2.Response;

/**
 * Told once per request: the body on success (errorResponse null), else a null body and an
 * ErrorResponse. response is null when no HTTP response came back at all.
 */
public interface ApiResponseHandler<T> {
    void handleResponse(Response<T> response, T responseBody, ErrorResponse errorResponse);
}
