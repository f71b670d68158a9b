package com.amazon.avod.ads.http;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.ads.api.AdBreakErrorCode;
import com.amazon.avod.ads.api.AdInfoErrorCode;
import com.amazon.avod.ads.api.AdNetworkException;
import com.amazon.avod.ads.api.Duration;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * AdHttpClient will contain all common logic for sending VAST, VMAP and normal HTTP beacons.
 *
 * Whenever extending/implementing classes are created, they should populate their HttpParameters
 * and then provide implementations for processHttpRequest and pingHttpServer with the correct network stack
 */
public abstract class AdHttpClient {

    //vast tokens
    static final String VAST_CONTENTPLAYHEAD = "[CONTENTPLAYHEAD]";
    static final String VAST_CACHEBUSTING = "[CACHEBUSTING]";
    static final String VAST_ASSETURI = "[ASSETURI]";
    static final String VAST_ERRORCODE = "[ERRORCODE]";

    //vmap tokens
    static final String VMAP_ERROR_MESSAGE = "[ERROR_MESSAGE]";
    static final String VMAP_ERROR_CODE = "[ERROR_CODE]";


    private final HttpParameters mParameters;
    private final Random mRandom;
    private final AdHttpClientConfig mAdsConfig;
    /**
     * used for cookie sharing
     */
    protected final HttpCookieStore mCookieStore;

    public AdHttpClient(@Nonnull final HttpParameters parameters) {
        this(parameters, new NoopCookieStore());
    }

    public AdHttpClient(@Nonnull final HttpParameters parameters, @Nonnull final HttpCookieStore cookieStore) {
        this(parameters, cookieStore, new Random(), AdHttpClientConfig.getInstance());
    }

    /**
     * This lets tests fix the Random and the config. The public constructors use a new Random and
     * the shared config.
     */
    @VisibleForTesting
    AdHttpClient(@Nonnull final HttpParameters parameters,
                 @Nonnull final HttpCookieStore cookieStore,
                 @Nonnull final Random random,
                 @Nonnull final AdHttpClientConfig config) {
        mParameters = Preconditions.checkNotNull(parameters);
        mCookieStore = Preconditions.checkNotNull(cookieStore);
        // This is used for the cache buster of every VAST beacon.
        mRandom = random;
        mAdsConfig = config;
    }

    /**
     * Send vast beacon with CONTENTPLAYHEAD and CACHEBUSTING macro replacement.
     * Passes no error code
     *
     * @param uris list of uris to send beacons too
     * @param currentVideoPosition current video position
     * @param assetUri uri of asset trying to load
     * @throws AdNetworkException if the beacon failed to be prepared or sent
     */
    public void sendVastBeacon(@Nonnull final List<URI> uris, @Nullable final Duration currentVideoPosition, @Nullable final URI assetUri) throws AdNetworkException {
        sendVastBeacon(uris, currentVideoPosition, assetUri, null);
    }

    /**
     * Send vast beacon with CONTENTPLAYHEAD, CACHEBUSTING and ERRORCODE macro replacement.
     *
     * @param uris list of uris to send beacons too
     * @param currentVideoPosition current video position
     * @param assetUri uri of asset trying to load
     * @param errorCode errorcode to send, null if not needed
     * @throws AdNetworkException if the beacon failed to be prepared or sent
     */
    public void sendVastBeacon(@Nonnull final List<URI> uris, @Nullable final Duration currentVideoPosition, @Nullable final URI assetUri, @Nullable final AdInfoErrorCode errorCode) throws AdNetworkException {
        // A new macro map per URI gives each beacon its own cache buster. An exception on one URI
        // ends the loop, so later URIs are not sent.
        for (final URI uri : uris) {
            final Map<String, String> macroReplacementMap = createVastMacroMap(currentVideoPosition, assetUri, errorCode);
            sendBeacon(uri, macroReplacementMap);
        }
    }

    /**
     * Send vast beacon with CONTENTPLAYHEAD and CACHEBUSTING macro replacement.
     * Passes no error code
     *
     * @param uri of beacon to send too
     * @param currentVideoPosition current video position
     * @param assetUri uri of asset trying to load
     * @throws AdNetworkException if the beacon failed to be prepared or sent
     */
    public void sendVastBeacon(@Nonnull final URI uri, @Nullable final Duration currentVideoPosition, @Nullable final URI assetUri) throws AdNetworkException {
        sendVastBeacon(uri, currentVideoPosition, assetUri, null);
    }

    /**
     * Send vast beacon with CONTENTPLAYHEAD, CACHEBUSTING and ERRORCODE macro replacement.
     *
     * @param uri of beacon to send too
     * @param currentVideoPosition current video position
     * @param assetUri uri of asset trying to load
     * @param errorCode errorcode to send, null if not needed
     * @throws AdNetworkException if the beacon failed to be prepared or sent
     */
    public void sendVastBeacon(@Nonnull final URI uri, @Nullable final Duration currentVideoPosition, @Nullable final URI assetUri, @Nullable final AdInfoErrorCode errorCode) throws AdNetworkException {
        final Map<String, String> macroReplacementMap = createVastMacroMap(currentVideoPosition, assetUri, errorCode);
        sendBeacon(uri, macroReplacementMap);
    }

    /**
     * Send a beacon with no macro replacement.
     *
     * @param uri of beacon to send too
     * @throws AdNetworkException if the beacon failed to be prepared or sent
     */
    public void sendSimpleBeacon(@Nonnull final URI uri) throws AdNetworkException {
        // No macro replacement is done here, so the URI text is sent as it is.
        try {
            final URL targetUrl = new URL(uri.toString());
            DLog.logf("Sending beacon: %s", targetUrl);
            pingHttpServer(targetUrl, mParameters.getBeaconRetries(), mParameters.getBeaconTimeout());
        } catch (IOException e) {
            throw new AdNetworkException(e);
        }
    }

    /**
     * Send a vmap error beacon with no macro replacement.
     * Since there is no error message or error code, only use when there is no other option
     *
     * @param uri of beacon to send too
     * @throws AdNetworkException if the beacon failed to be prepared or sent
     */
    public void sendVmapBeacon(@Nonnull final URI uri) throws AdNetworkException {
        // Neither VMAP macro is in the map, so both stay in the URL as literal tokens.
        sendVmapBeacon(uri, null, null);
    }

    /**
     * Send a vmap error beacon with [ERROR_CODE] and [ERROR_MESSAGE] macro replacement.
     *
     * @param uri of beacon to send too
     * @param errorCode errorcode to send, null if not needed
     * @param errorMessage errormessage to send, null if not needed
     * @throws AdNetworkException if the beacon failed to be prepared or sent
     */
    public void sendVmapBeacon(@Nonnull final URI uri, @Nullable final AdBreakErrorCode errorCode, @Nullable final String errorMessage) throws AdNetworkException {
        final Map<String, String> macroReplacementMap = createVmapMacroMap(errorCode, errorMessage);
        sendBeacon(uri, macroReplacementMap);
    }

    /**
     * uri.toURL throws IllegalArgumentException for a relative URI. It is wrapped like I/O errors,
     * so callers only see AdNetworkException.
     */
    private void sendBeacon(@Nonnull final URI uri, @Nonnull final Map<String, String> macroReplacementMap) throws AdNetworkException {
        try {
            final URL targetUrl = processMacros(uri.toURL(), macroReplacementMap);
            DLog.logf("Sending beacon: %s", targetUrl);
            pingHttpServer(targetUrl, mParameters.getBeaconRetries(), mParameters.getBeaconTimeout());
        } catch (IllegalArgumentException | IOException e) {
            throw new AdNetworkException(e);
        }
    }

    /**
     * Sends a request to the uri passed in and returning the response as a string
     *
     * @param uri of request to send too
     * @return response as a string if successful
     * @throws AdNetworkException if sending the request failed
     */
    @Nullable
    public String processRequest(@Nonnull final URI uri) throws AdNetworkException {
        try {
            // Relative URIs are wrapped the same way. Requests use their own retry and timeout
            // values from HttpParameters, separate from the beacon ones.
            return processHttpRequest(uri.toURL(), mParameters.getRequestRetries(), mParameters.getRequestTimeout());
        } catch (IllegalArgumentException | MalformedURLException e) {
            throw new AdNetworkException(e);
        }
    }

    protected HttpParameters getHttpParameters() {
        return mParameters;
    }

    protected abstract String processHttpRequest(@Nonnull URL targetUrl, int maxRetries, int timeoutMillis) throws AdNetworkException;

    protected abstract void pingHttpServer(@Nonnull URL targetUrl, int maxRetries, int timeoutMillis) throws AdNetworkException;

    /**
     * HashMap containing the vast macros that have a value, plus the cache buster
     */
    @VisibleForTesting
    Map<String, String> createVastMacroMap(@Nullable final Duration currentVideoPosition, final URI assetUri, final AdInfoErrorCode errorCode) {
        // Only non-null values are added, so a missing value leaves its macro unreplaced in the
        // URL.
        final Map<String, String> macroReplacementMap = Maps.newHashMap();
        if (currentVideoPosition != null) {
            macroReplacementMap.put(VAST_CONTENTPLAYHEAD, currentVideoPosition.toBeaconString());
        }
        if (assetUri != null) {
            macroReplacementMap.put(VAST_ASSETURI, assetUri.toString());
        }
        if (errorCode != null) {
            macroReplacementMap.put(VAST_ERRORCODE, String.valueOf(errorCode.getErrorCode()));
        }
        //VAST's CacheBuster must be 8 digits
        macroReplacementMap.put(VAST_CACHEBUSTING, String.valueOf(10000000 + mRandom.nextInt(90000000)));
        return macroReplacementMap;
    }

    @VisibleForTesting
    Map<String, String> createVmapMacroMap(@Nullable final AdBreakErrorCode errorCode, @Nullable final String errorMessage) {
        // As with VAST, absent values are not added, and their tokens stay in the URL.
        final Map<String, String> macroReplacementMap = Maps.newHashMap();
        if (errorMessage != null) {
            macroReplacementMap.put(VMAP_ERROR_MESSAGE, errorMessage);
        }
        if (errorCode != null) {
            macroReplacementMap.put(VMAP_ERROR_CODE, String.valueOf(errorCode.getErrorCode()));
        }
        return macroReplacementMap;
    }

    /**
     * Simply replaces the macros within the map with properly url encoded replacements. Any other keys within the Map that are unused will be ignored.
     */
    @VisibleForTesting
    URL processMacros(@Nonnull final URL url, @Nonnull final Map<String, String> macroReplacementMap) throws IOException {
        // String.replace swaps every literal occurrence and uses no regex. Values are URL-encoded
        // first, so "[" becomes "%5B" and a value cannot form another macro; the HashMap order
        // therefore does not change the result. An unparsable result throws MalformedURLException.
        String urlString = url.toString();
        for (final Map.Entry<String, String> replacement : macroReplacementMap.entrySet()) {
            urlString = urlString.replace(replacement.getKey(), urlEncode(replacement.getValue()));
        }
        return new URL(urlString);
    }

    /**
     * Parse the received cookies and add them to the cookie store.
     *
     * @param httpURLConnection  HttpURLConnection instance.
     */
    protected void setCookies(@Nonnull final HttpURLConnection httpURLConnection) {
        // This is null when the response has no Set-Cookie header, and then nothing is stored.
        // Each cookie is stored against the connection's URL.
        List<String> cookiesList = httpURLConnection.getHeaderFields().get("Set-Cookie");
        URL url = httpURLConnection.getURL();
        if (cookiesList != null) {
            for (String cookie : cookiesList) {
                mCookieStore.setCookie(url, cookie);
            }
        }
    }

    /**
     * UTF-8 url encoding, where ' ' becomes '+'
     */
    @VisibleForTesting
    static String urlEncode(@Nonnull final String processedString) throws UnsupportedEncodingException {
        // The platform must support UTF-8, so the checked exception should not occur.
        return URLEncoder.encode(processedString, "UTF-8");
    }

    @VisibleForTesting
    static void updateParameters(@Nonnull final HttpURLConnection urlConnection, @Nonnull final HttpParameters parameters) {
        // This must run before the connection connects, because HttpURLConnection rejects request
        // properties after that.
        urlConnection.setInstanceFollowRedirects(parameters.getFollowRedirects());
        urlConnection.setRequestProperty("User-Agent", parameters.getUserAgent());
    }

    //reads the whole stream as a single UTF-8 token
    @VisibleForTesting
    static String convertStreamToString(@Nonnull final InputStream is) {
        // "\A" matches only at the start of input, so the single token is the whole stream. An
        // empty stream gives "".
        final Scanner s = new Scanner(is, Charsets.UTF_8.name()).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    /**
     * This config uses its own namespace, and its flag is read from server config with a default
     * of true.
     */
    static class AdHttpClientConfig extends ConfigBase {

        /**
         * The namespace of this config class <br>
         */
        private static final String LOCAL_NAMESPACE                 = "com.amazon.avod.ads.http";


        /**
         * Flag to alter parsing behavior of empty ads manifest (default true).
         */
        private final ConfigurationValue<Boolean>   mShouldEnableEmptyAdsManifestParsingOptimization = newBooleanConfigValue(
                "ads_ShouldEnableEmptyAdsManifestParsingOptimization", true, ConfigType.SERVER);


        /**
         * Get the singleton instance.
         */
        public static final AdHttpClientConfig getInstance() {
            return InstanceHolder.INSTANCE;
        }

        /**
         * Private constructor to prevent creation except through singleton.
         */
        private AdHttpClientConfig() {
            super(LOCAL_NAMESPACE);
        }


        public boolean shouldEnableEmptyAdsManifestParsingOptimization() {
            return mShouldEnableEmptyAdsManifestParsingOptimization.getValue();
        }

        /**
         * Internal class that holds the singleton instance, causing it to be constructed on demand.
         */
        private static class InstanceHolder {
            /**
             * This is created on the first getInstance call. Class initialization guarantees a
             * single instance without locking.
             */
            public static final AdHttpClientConfig INSTANCE = new AdHttpClientConfig();
        }
    }
}
