package com.amazon.amazonbundlestoreandroid.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.amazon.amazonbundlestoreandroid.BuildConfig;
import com.amazon.amazonbundlestoreandroid.metrics.ABSMetricsConstants;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Utilities {

    private static final String TAG = "UIToolkitReactUpdater";

    /**
     * The leading "major.minor.patch" (minor and patch optional) of a version name.
     */
    private static final Pattern SEMVER_PREFIX = Pattern.compile("^\\d+(\\.\\d+){0,2}");

    private Utilities() {
    }

    /**
     * Debug lines are written only in a debug build or after AmazonBundleStore.runInDebug(true).
     */
    public static void printLog(String message) {
        printLog(TAG, message);
    }

    public static void printLog(String tag, String message) {
        final SessionSharedPrefs sessionSharedPrefs = SessionSharedPrefs.getInstance();
        if (BuildConfig.DEBUG || (sessionSharedPrefs != null && sessionSharedPrefs.isRunInDebug())) {
            Log.d(tag, message);
        }
    }

    public static void printError(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }

    /**
     * "1.2.3-beta (45)" gives "1.2.3". A name with no leading digits is kept whole; null gives "".
     */
    public static String stripVersionName(String versionName) {
        if (versionName == null) {
            return "";
        }
        final Matcher matcher = SEMVER_PREFIX.matcher(versionName.trim());
        return matcher.find() ? matcher.group() : versionName;
    }

    public static boolean isNetworkConnected(Context context) {
        final NetworkInfo networkInfo = getActiveNetworkInfo(context);
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * The type name of the active network ("WIFI", "MOBILE" ...), or "NONE".
     */
    public static String getNetworkType(Context context) {
        final NetworkInfo networkInfo = getActiveNetworkInfo(context);
        return networkInfo != null ? networkInfo.getTypeName() : "NONE";
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        final ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
    }

    /**
     * The bucket this device was last given; used when a metadata response names none.
     */
    public static String getBucket() {
        return SessionSharedPrefs.getInstance().getBucket();
    }

    /**
     * The first part of the SDK version, e.g. "1" for "1.1.1295.0".
     */
    public static String getSDKMajorVersion() {
        final String sdkVersion = BuildConfig.SDK_VERSION;
        final int dot = sdkVersion.indexOf('.');
        return dot < 0 ? sdkVersion : sdkVersion.substring(0, dot);
    }

    /**
     * The URL without its query and fragment, e.g. "https://host/certs/a.pem?sig=x" gives
     * "https://host/certs/a.pem"; a signed download URL keeps the same base while its query
     * changes.
     */
    public static String getBaseUrl(String url) {
        if (url == null) {
            return "";
        }
        int end = url.length();
        final int query = url.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        final int fragment = url.indexOf('#');
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        return url.substring(0, end);
    }

    /**
     * Reads the stream to its end and closes it.
     */
    public static byte[] convertToByteArray(InputStream inputStream) throws IOException {
        try {
            final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8 * 1024];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
            return outputStream.toByteArray();
        } finally {
            closeQuietly(inputStream);
        }
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

    /**
     * Broadcasts the action with the extras to this app's own receivers only.
     */
    public static void sendLocalBroadcast(Context context, String action, Bundle extras) {
        final Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        context.sendBroadcast(intent);
    }

    /**
     * Adds the attributes every bundle store metrics event carries and returns the same map.
     */
    public static Map<String, Object> addCommonAttributes(Map<String, Object> attributes) {
        final SessionSharedPrefs sessionSharedPrefs = SessionSharedPrefs.getInstance();
        attributes.put(ABSMetricsConstants.EventConstants.APP_ID, sessionSharedPrefs.getApplicationId());
        attributes.put(ABSMetricsConstants.EventConstants.ENV_ID, sessionSharedPrefs.getEnvironmentKey());
        attributes.put(ABSMetricsConstants.EventConstants.APP_VERSION, sessionSharedPrefs.getAppVersion());
        attributes.put(ABSMetricsConstants.EventConstants.BUNDLE_ID, sessionSharedPrefs.getCurrentBundleId());
        attributes.put(ABSMetricsConstants.EventConstants.BUNDLE_VERSION, sessionSharedPrefs.getBundleVersionCode());
        attributes.put(ABSMetricsConstants.EventConstants.BUCKET, sessionSharedPrefs.getBucket());
        attributes.put(ABSMetricsConstants.EventConstants.DEVICE_ID, sessionSharedPrefs.getDeviceId());
        attributes.put(ABSMetricsConstants.EventConstants.OS_VERSION, Build.VERSION.RELEASE);
        attributes.put(ABSMetricsConstants.EventConstants.PLATFORM, "Android");
        return attributes;
    }
}
