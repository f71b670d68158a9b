// Stand-in for the device metrics client's OAuthHelper (com.amazon.client.metrics.thirdparty.transport):
// supplies the access token that authenticated metric uploads carry.
package com.amazon.client.metrics.thirdparty.transport;

public interface OAuthHelper {
    String getAccessToken();
}
