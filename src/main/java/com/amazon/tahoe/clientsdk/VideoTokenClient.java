package com.amazon.tahoe.clientsdk;

import com.amazonaws.mobileconnectors.apigateway.annotation.Operation;

/**
 * The video token service's API Gateway client, built by ApiClientFactory for an endpoint.
 */
public interface VideoTokenClient extends BaseVideoTokenClient {
    @Override
    @Operation(path = "/videoToken", method = "GET")
    VideoTokenResponse videoTokenGet();
}
