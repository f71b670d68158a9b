package com.amazon.avod.ads.http;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Httpclient parameters.
 */
public class HttpParameters {

    /**
     * Timeouts are in milliseconds: request 3000 is 3 s and beacon 10000 is 10 s.
     */
    private static final int DEFAULT_REQUEST_TIMEOUT = 3000;
    private static final int DEFAULT_REQUEST_RETIES = 3;
    private static final int DEFAULT_BEACON_TIMEOUT = 10000;
    private static final int DEFAULT_BEACON_RETIES = 3;
    private static final String DEFAULT_USER_AGENT = "AivAndroidPlayer/1.0 (AndroidDevice)";
    private static final boolean DEFAULT_FOLLOW_REDIRECTS = true;

    private final int mRequestTimeout;
    private final int mRequestTries;
    private final int mBeaconTimeout;
    private final int mBeaconTries;
    private final String mUserAgent;
    private final boolean mFollowRedirects;

    /**
     * Copies every builder value into final fields, so later builder changes never reach an
     * instance already built.
     */
    private HttpParameters(@Nonnull final Builder builder) {
        mFollowRedirects = builder.mFollowRedirects;
        // withUserAgent stores its argument unchecked, so a null agent surfaces here as a
        // NullPointerException from build(), not from the setter.
        mUserAgent = Preconditions.checkNotNull(builder.mUserAgent);
        // The retry and timeout setters take a primitive int and the fields start at defaults, so
        // these Integer checks never fail; they only unbox.
        mBeaconTimeout = Preconditions.checkNotNull(builder.mBeaconTimeout);
        mBeaconTries = Preconditions.checkNotNull(builder.mBeaconTries);
        mRequestTimeout = Preconditions.checkNotNull(builder.mRequestTimeout);
        mRequestTries = Preconditions.checkNotNull(builder.mRequestTries);
    }

    /**
     * Get if the http client should follow redirects.
     *
     * @return true if it should follow redirects, false otherwise.
     */
    public boolean getFollowRedirects() {
        return mFollowRedirects;
    }

    /**
     * Get the user agent.
     *
     * @return user agent.
     */
    @Nonnull
    public String getUserAgent() {
        return mUserAgent;
    }

    /**
     * Get the beacon timeout.
     *
     * @return timeout in milliseconds.
     */
    public int getBeaconTimeout() {
        return mBeaconTimeout;
    }

    /**
     * Get the beacon request retries.
     *
     * @return number of retries.
     */
    public int getBeaconRetries() {
        return mBeaconTries;
    }

    /**
     * Get the http request timeout.
     *
     * @return timeout in milliseconds.
     */
    public int getRequestTimeout() {
        return mRequestTimeout;
    }

    /**
     * Get the http request retries.
     *
     * @return number of retries.
     */
    public int getRequestRetries() {
        return mRequestTries;
    }

    /**
     * Builder for constructing HttpParameters.
     *
     * Note: every value starts with a default; set only the ones that need to differ.
     */
    public static class Builder {

        /**
         * Every field starts at its default, so build() succeeds even if no setter is called.
         */
        private boolean mFollowRedirects = DEFAULT_FOLLOW_REDIRECTS;
        private String mUserAgent = DEFAULT_USER_AGENT;
        private Integer mBeaconTimeout = DEFAULT_BEACON_TIMEOUT;
        private Integer mBeaconTries = DEFAULT_BEACON_RETIES;
        private Integer mRequestTimeout = DEFAULT_REQUEST_TIMEOUT;
        private Integer mRequestTries = DEFAULT_REQUEST_RETIES;

        /**
         * Sets if following redirects should be enabled.
         *
         * @param follow true to enable, false to disable following redirects.
         * @return Builder instance.
         */
        public Builder followRedirects(final boolean follow) {
            mFollowRedirects = follow;
            return this;
        }

        /**
         * Sets the timeout for beacons.
         *
         * @param millis the timeout in milliseconds.
         * @return Builder instance.
         */
        public Builder withBeaconTimeout(final int millis) {
            // No range check: zero or negative values are stored as given and passed through to
            // the built parameters.
            mBeaconTimeout = millis;
            return this;
        }

        /**
         * Sets the timeout for HTTP Requests.
         *
         * @param millis the timeout in milliseconds.
         * @return Builder instance.
         */
        public Builder withRequestTimeout(final int millis) {
            mRequestTimeout = millis;
            return this;
        }

        /**
         * Sets the number of retries for beacons.
         *
         * @param retries number of retries.
         * @return Builder instance.
         */
        public Builder withBeaconRetryCount(final int retries) {
            mBeaconTries = retries;
            return this;
        }

        /**
         * Sets the number of retries for http requests.
         *
         * @param retries number of retries.
         * @return Builder instance.
         */
        public Builder withRequestRetryCount(final int retries) {
            mRequestTries = retries;
            return this;
        }

        /**
         * Sets the user agent string to use when making http requests.
         *
         * @param agent User agent string.
         * @return Builder instance.
         */
        public Builder withUserAgent(@Nonnull final String agent) {
            mUserAgent = agent;
            return this;
        }

        /**
         * Build the HttpParameter instance.
         *
         * @return The HttpParameter instance.
         */
        public HttpParameters build() {
            // Each call returns a new instance from the current values, so one builder can be
            // adjusted and built again.
            return new HttpParameters(this);
        }
    }

}
