package com.amazon.amazonbundlestoreandroid.metrics;

import com.amazon.amazonbundlestoreandroid.BuildConfig;
import com.amazon.client.metrics.thirdparty.MetricsConfiguration;
import com.amazon.client.metrics.thirdparty.transport.OAuthHelper;

/**
 * The metrics set-up the bundle store applies itself when the app does not configure device metrics
 * (init with usingDCM false): the bundle store's device type, and no signed-in account, so events
 * carry no access token and go out on the anonymous channel.
 */
class DefaultDCMConfiguration {

    MetricsConfiguration getMetricsConfiguration() {
        return new MetricsConfiguration(getDeviceType());
    }

    OAuthHelper getOAuthHelper() {
        return new OAuthHelper() {
            @Override
            public String getAccessToken() {
                return null;
            }
        };
    }

    String getDeviceType() {
        return BuildConfig.DEVICE_TYPE;
    }
}
