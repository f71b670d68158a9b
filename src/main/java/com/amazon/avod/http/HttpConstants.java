/*
 * Holds, as string constants in the nested Headers class, the HTTP header names used when building
 * requests and reading responses.
 */
package com.amazon.avod.http;

public class HttpConstants {

    /**
     * Mixes names the request builder sets, such as Accept-Language and x-gasc-enabled, with names
     * read from responses, such as x-amzn-ErrorType, whose value becomes the exception's error
     * type.
     */
    public static class Headers {
        public static final String HOST = "Host";
        public static final String ACCEPT = "Accept";
        public static final String USER_AGENT = "User-Agent";
        public static final String CONTENT_TYPE = "Content-Type";
        public static final String AUTHORIZATION = "Authorization";
        public static final String ACCEPT_ENCODING = "Accept-Encoding";
        public static final String ACCEPT_LANGUAGE = "Accept-Language";
        public static final String X_ATV_SESSION_ID = "x-atv-session-id";
        public static final String X_GASC_ENABLED = "x-gasc-enabled";
        public static final String X_AMZ_ACCESS_TOKEN = "x-amz-access-token";
        public static final String X_AMZN_ERRORTYPE = "x-amzn-ErrorType";
        public static final String RETRY_AFTER = "retry-after";
        public static final String X_ADP_CALL_AFTER = "x-adp-call-after";
        public static final String X_FORWARDED_FOR = "x-forwarded-for";
        public static final String X_ATV_LATITUDE = "x-atv-latitude";
        public static final String X_ATV_LONGITUDE = "x-atv-longitude";

        /**
         * Age is the standard response header giving, in seconds, how long a response has been
         * held in a cache.
         */
        public static final String X_CACHE = "X-Cache";
        public static final String AGE = "Age";
    }
}
