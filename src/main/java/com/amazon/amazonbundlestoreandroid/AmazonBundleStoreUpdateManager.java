/*
 * Checks a remote service for a newer JavaScript bundle and installs it into the running React
 * Native app. A metadata request starts the flow. The response leads to one of four paths: roll
 * back to the previous stable bundle, reuse a bundle already on disk, download a new bundle and
 * certificate to verify and save, or report that there is no update. Each outcome settles the
 * caller's Promise. Bundle ids, versions, retry counts and flags persist in the shared
 * SessionSharedPrefs singleton. The startTime field, set when each check begins, measures the
 * duration sent with every success or failure metric.
 */
package com.amazon.amazonbundlestoreandroid;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.amazon.amazonbundlestoreandroid.ABSNativeModules.AmazonBundleStoreModule;
import com.amazon.amazonbundlestoreandroid.Retrofit.Api.ApiResponseHandler;
import com.amazon.amazonbundlestoreandroid.Retrofit.Api.ErrorResponse;
import com.amazon.amazonbundlestoreandroid.Retrofit.Api.GetBundle;
import com.amazon.amazonbundlestoreandroid.Retrofit.Api.GetMetadata.GetMetadata;
import com.amazon.amazonbundlestoreandroid.Retrofit.Api.GetMetadata.GetMetadataResponse;
import com.amazon.amazonbundlestoreandroid.Retrofit.Api.GetPublicCert;
import com.amazon.amazonbundlestoreandroid.metrics.DCMMetricsConnector;
import com.amazon.amazonbundlestoreandroid.metrics.MetricsConnector;
import com.amazon.amazonbundlestoreandroid.metrics.MetricsEventCreator;
import com.amazon.amazonbundlestoreandroid.util.FileUtils;
import com.amazon.amazonbundlestoreandroid.util.SessionSharedPrefs;
import com.amazon.amazonbundlestoreandroid.util.Utilities;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.JSBundleLoader;
import com.facebook.react.bridge.Promise;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import okhttp3.ResponseBody;

import retrofit2.Response;

public class AmazonBundleStoreUpdateManager {

    /**
     * Volatile so that the double-checked lock in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile AmazonBundleStoreUpdateManager ourInstance;
    private final String filesDirPath;
    private SessionSharedPrefs sessionSharedPrefs = SessionSharedPrefs.getInstance();
    private MetricsConnector metricsConnector;
    private final Gson gson = new Gson();
    private Context context;
    private long startTime;
    private AmazonBundleStoreModule amazonBundleStoreModule;

    /**
     * filesDirPath is read only once, from the first context, and is final; later contexts passed
     * to getInstance never change it.
     */
    private AmazonBundleStoreUpdateManager(Context context) {
        this.context = context;
        this.filesDirPath = context.getFilesDir().getAbsolutePath();
        this.metricsConnector = new DCMMetricsConnector(this.context, BuildConfig.SERVICE_NAME);
    }

    /**
     * The first call creates the instance under the class lock. Later calls keep the instance but
     * swap in the new context for this class and for the metrics connector.
     */
    public static AmazonBundleStoreUpdateManager getInstance(@NonNull Context context) {
        if (ourInstance == null) {
            synchronized (AmazonBundleStoreUpdateManager.class) {
                if (ourInstance == null) {
                    ourInstance = new AmazonBundleStoreUpdateManager(context);
                }
            }
        } else {
            ourInstance.context = context;
            ourInstance.metricsConnector.setContext(context);
        }

        return ourInstance;
    }

    /*
    This is the entry point to the AmazonBundleStore SDK. This method starts with getting cdn metdata. This metadata is used to perform various operations like Downloading bundle, Downloading cert, Verification, Saving the bundle.
    */
    public void checkForUpdates(@NonNull final Promise promise) {
        // Locks on the same class monitor as singleton creation, so starting a metadata request
        // cannot interleave with the first getInstance call or with another check's start.
        synchronized (AmazonBundleStoreUpdateManager.class) {
            getMetadataApiCall(promise);
        }
    }

    /**
     * With no network the promise is resolved rather than rejected, so an offline check is not
     * recorded as a failure and does not touch the retry counter.
     */
    private void getMetadataApiCall(@NonNull final Promise promise) {
        if (Utilities.isNetworkConnected(context)) {
            startTime = System.currentTimeMillis();
            GetMetadata getMetadata = new GetMetadata(new ApiResponseHandler<GetMetadataResponse>() {
                @Override
                public void handleResponse(final Response<GetMetadataResponse> response, final GetMetadataResponse metadataResponse, final ErrorResponse errorResponse) {
                    // A null metadataResponse marks the error path, where errorResponse is then
                    // dereferenced for its message and code.
                    if (metadataResponse != null) {
                        sessionSharedPrefs.setFirstRequest(false);

                        // The server's "bucket" header wins; when it is missing or empty,
                        // Utilities.getBucket supplies the value.
                        String bucket = response.headers().get("bucket");
                        if (TextUtils.isEmpty(bucket)) {
                            bucket = Utilities.getBucket();
                        }
                        metadataResponse.setBucket(bucket);

                        sessionSharedPrefs.setTrackMetrics(metadataResponse.getTrackMetrics());

                        // An update is either a rollback or a new bundle id; an id equal to the
                        // loaded one means nothing changes.
                        if (metadataResponse.isUpdate()) {
                            if (metadataResponse.isRollback()) {
                                // Runs before setRollbackMetadata, so the stored version code plus
                                // one is read before the rollback overwrites it. For example, a
                                // stored code of 4 is reported as previous version 5.
                                createEvent(sessionSharedPrefs.getBundleVersionCode() + 1);
                                setRollbackMetadata();
                                // The promise is resolved before the bundle is loaded, so the
                                // caller sees success even if loading later fails.
                                promise.resolve("Rollback triggered");

                                if (!TextUtils.isEmpty(metadataResponse.getBucket())) {
                                    sessionSharedPrefs.setBucket(metadataResponse.getBucket());
                                }
                                loadDownloadedBundle(metadataResponse);
                            } else if (!sessionSharedPrefs.getLoadBundleId().equalsIgnoreCase(metadataResponse.getBundleId())) {
                                // A current id that matches the offered id means this bundle was
                                // downloaded before but is not the one loaded, so no download is
                                // needed.
                                if (sessionSharedPrefs.getCurrentBundleId().equalsIgnoreCase(metadataResponse.getBundleId())) {
                                    loadExistingBundle(metadataResponse, promise);
                                } else {
                                    // Set before the download starts; createEvent clears it to an
                                    // empty string after a successful save, so it stays set only
                                    // when the download path fails.
                                    sessionSharedPrefs.setPreviousFailedBundleId(metadataResponse.getBundleId());
                                    downloadBundle(metadataResponse, promise);
                                }
                            } else {
                                promise.resolve("There is no bundle update");
                            }
                        } else if (metadataResponse.isResolvedToSame()) {
                            Utilities.printLog("Using the same version that is sent to server.");
                            if (!sessionSharedPrefs.getLoadBundleId().equalsIgnoreCase(sessionSharedPrefs.getCurrentBundleId())) {
                                sessionSharedPrefs.setLoadBundleId(sessionSharedPrefs.getCurrentBundleId());
                                sessionSharedPrefs.setLoadBuildVersion(sessionSharedPrefs.getCurrentBuildVersion());
                                Utilities.printLog("Updating the load bundle id to use the current downloaded bundle.");
                                metadataResponse.setBundleVersion(sessionSharedPrefs.getBundleVersionCode());
                                loadDownloadedBundle(metadataResponse);
                            }
                            promise.resolve("There is no bundle update");
                        } else {
                            promise.resolve("There is no bundle update");
                            // With no update and the default bundle loaded, the current-bundle
                            // fields are reset to the default values, with version code -1.
                            if (sessionSharedPrefs.getLoadBundleId().equalsIgnoreCase("DefaultBundle")) {
                                sessionSharedPrefs.setBundleVersionCode(-1);
                                sessionSharedPrefs.setCurrentBundleId("DefaultBundle");
                                sessionSharedPrefs.setCurrentBuildVersion("Offline Bundle");
                            }
                        }
                    } else {
                        // Uses the HTTP code from errorResponse, unlike the three-argument
                        // overload, which reports 0.
                        sendFailure(promise, errorResponse.getMessage(), "metadataResponse", errorResponse.getCode());
                    }
                }
            });
            getMetadata.apiCall();
        } else {
            promise.resolve("No network connection");
        }
    }


    /**
     * If construction already finished, only the load fields change before loading. If it did not,
     * BundleConstructor rebuilds the bundle, unless this current id was already marked permanently
     * failed, in which case the check ends with no update.
     */
    private void loadExistingBundle(@NonNull final GetMetadataResponse metadataResponse, @NonNull final Promise promise) {
        Utilities.printLog("The bundle is already downloaded, hence using it.");
        if (sessionSharedPrefs.isBundleConstructionComplete()) {
            sessionSharedPrefs.setLoadBundleId(metadataResponse.getBundleId());
            sessionSharedPrefs.setLoadBuildVersion(metadataResponse.getBuildVersion());
            sessionSharedPrefs.setBundleVersionCode(metadataResponse.getBundleVersion());
            loadDownloadedBundle(metadataResponse);
            promise.resolve("There is no bundle update. Using existing bundle");
        } else if (!sessionSharedPrefs.getPermanentlyFailedBundleId().equalsIgnoreCase(sessionSharedPrefs.getCurrentBundleId())) {
            // Captured before construction runs, because the success event reports it as the
            // version being replaced.
            final int previousBundleVersionCode = sessionSharedPrefs.getBundleVersionCode();
            BundleConstructor bundleConstructor = new BundleConstructor(metadataResponse, filesDirPath,
                    new UpdateCompletionHandler() {
                        @Override
                        public void handleCompletion(String errorMessage, String exceptionType) {
                            // A non-null exceptionType means failure. Marking the current id as
                            // permanently failed makes later checks for the same id skip
                            // reconstruction and resolve with "no update".
                            if (exceptionType != null) {
                                sessionSharedPrefs.setPermanentlyFailedBundleId(sessionSharedPrefs.getCurrentBundleId());
                                sendFailure(promise, errorMessage, "permanentlyFailedBundleLoad");
                            } else {
                                loadBundleAndRecordSuccess(metadataResponse, previousBundleVersionCode, promise);
                            }
                        }
                    });
            bundleConstructor.execute();
        } else {
            promise.resolve("There is no bundle update");
        }
    }

    /**
     * Copies the previous-stable values into both the load and current fields, then resets
     * previous-stable to the default bundle with code -1. A second rollback in a row therefore
     * lands on DefaultBundle.
     */
    private void setRollbackMetadata() {
        sessionSharedPrefs.setLoadBundleId(sessionSharedPrefs.getPreviousStableBundleId());
        sessionSharedPrefs.setLoadBuildVersion(sessionSharedPrefs.getPreviousStableBuildVersion());
        sessionSharedPrefs.setCurrentBundleId(sessionSharedPrefs.getPreviousStableBundleId());
        sessionSharedPrefs.setCurrentBuildVersion(sessionSharedPrefs.getPreviousStableBuildVersion());
        sessionSharedPrefs.setBundleVersionCode(sessionSharedPrefs.getPreviousStableBundleVersionCode());
        sessionSharedPrefs.setPreviousStableBundleId("DefaultBundle");
        sessionSharedPrefs.setPreviousStableBuildVersion("Offline Bundle");
        sessionSharedPrefs.setPreviousStableBundleVersionCode(-1);

    }

    /**
     * Loads first, then records the success metric, then resolves the promise with the metadata
     * serialized to JSON by Gson.
     */
    private void loadBundleAndRecordSuccess(@NonNull GetMetadataResponse metadataResponse,
                                            @NonNull int previousBundleVersionCode,
                                            @NonNull Promise promise) {
        loadDownloadedBundle(metadataResponse);
        createEvent(previousBundleVersionCode);
        promise.resolve(gson.toJson(metadataResponse));
    }

    private void sendFailure(@NonNull final Promise promise,
                             @NonNull final String message,
                             @NonNull String exceptionType) {
        sendFailure(promise, message, exceptionType, 0);
    }

    /**
     * Rejects with the fixed code "Error" and increments the persisted retry counter. It then
     * records a failure metric whose duration runs from the startTime of the current check.
     */
    private void sendFailure(@NonNull final Promise promise,
                             @NonNull final String message,
                             @NonNull String exceptionType,
                             final int responseCode) {
        promise.reject("Error", message);

        sessionSharedPrefs.incrementNoOfRetries();

        metricsConnector.onRecordEvent(MetricsEventCreator.getUpdateFailureEvent(context, message,
                exceptionType, responseCode, System.currentTimeMillis() - startTime));
    }

    /**
     * The bundle-construction flag is cleared on every response, success or error, before the body
     * is examined.
     */
    private void downloadBundle(@NonNull final GetMetadataResponse metadataResponse,
                                @NonNull final Promise promise) {
        GetBundle getBundle = new GetBundle(metadataResponse.getBundleDownloadUrl(),
                new ApiResponseHandler<ResponseBody>() {
                    @Override
                    public void handleResponse(final Response<ResponseBody> response,
                                               final ResponseBody responseBody,
                                               final ErrorResponse errorResponse) {
                        sessionSharedPrefs.setBundleConstructionComplete(false);

                        if (responseBody != null) {
                            try {
                                // bytes() reads the whole bundle into memory, and that array is
                                // passed along through certificate handling to verification.
                                downloadCert(metadataResponse, promise, responseBody.bytes());
                            } catch (IOException e) {
                                sendFailure(promise, "Unable to download bundle.", "ioOperationBundle");
                            }
                        } else {
                            sendFailure(promise, errorResponse.getMessage(), "bundleDownload", errorResponse.getCode());
                        }
                    }
                });
        getBundle.apiCall();
    }

    /*
    Uses the saved certificate, or downloads it when none is saved, and then verifies and saves the bundle with it.
    */
    private void downloadCert(@NonNull final GetMetadataResponse metadataResponse,
                              @NonNull final Promise promise,
                              @NonNull final byte[] bundle) {
        // A null stream means no saved certificate exists for this name. setSaveCert records on
        // the metadata whether the certificate came from the network (true) or from disk (false).
        InputStream cert = FileUtils.getSavedCertFile(metadataResponse.getCert(), filesDirPath);
        if (cert == null) {
            metadataResponse.setSaveCert(true);
            GetPublicCert publicCert = new GetPublicCert(metadataResponse.getCert(), new ApiResponseHandler<ResponseBody>() {
                @Override
                public void handleResponse(final Response<ResponseBody> response, final ResponseBody responseBody, final ErrorResponse errorResponse) {
                    if (responseBody != null) {
                        try {
                            verifyAndSave(bundle, responseBody.bytes(), metadataResponse, promise);
                        } catch (IOException e) {
                            sendFailure(promise, "Unable to parse certificate.", "ioOperationCert");
                        }
                    } else {
                        sendFailure(promise, errorResponse.getMessage(), "certDownload", errorResponse.getCode());
                    }
                }
            });
            publicCert.apiCall();
        } else {
            metadataResponse.setSaveCert(false);
            try {
                // The saved certificate stream is read fully into a byte array so that both
                // branches hand verifyAndSave the same kind of input.
                verifyAndSave(bundle, Utilities.convertToByteArray(cert), metadataResponse, promise);
            } catch (IOException e) {
                sendFailure(promise, "Unable to parse saved certificate.", "certLoading");
            }
        }
    }

    private void verifyAndSave(@NonNull byte[] bundle, @NonNull byte[] publicKeyCert,
                               @NonNull final GetMetadataResponse metadataResponse,
                               @NonNull final Promise promise) {
        // Read before VerifierAndSaver runs, so the success event reports the version that was in
        // place before this update.
        final int previousBundleVersionCode = sessionSharedPrefs.getBundleVersionCode();

        VerifierAndSaver verifierAndSaver = new VerifierAndSaver(metadataResponse, bundle,
                publicKeyCert, filesDirPath, new UpdateCompletionHandler() {
            @Override
            public void handleCompletion(String errorMessage, String exceptionType) {
                if (exceptionType != null) {
                    // The exceptionType produced by VerifierAndSaver is passed straight through as
                    // the metric's exception type.
                    sendFailure(promise, errorMessage, exceptionType);
                } else {
                    loadBundleAndRecordSuccess(metadataResponse, previousBundleVersionCode, promise);
                }
            }
        });
        verifierAndSaver.execute();
    }

    /**
     * shouldLoadBundle is set first. IMMEDIATE frequency, or any mandatory bundle whatever the
     * frequency, loads at once. MANUAL sends the "ABS_BUNDLE_UPDATED" local broadcast with the
     * version and mandatory extras. ON_APP_RESUME leaves the flag set. Any other frequency clears
     * it.
     */
    private void loadDownloadedBundle(GetMetadataResponse metadataResponse) {
        sessionSharedPrefs.setShouldLoadBundle(true);
        if (sessionSharedPrefs.getLoadBundleFrequency() == Constants.LoadBundleFrequency.IMMEDIATE || metadataResponse.isMandatory()) {
            loadBundle();
        } else if (sessionSharedPrefs.getLoadBundleFrequency() == Constants.LoadBundleFrequency.MANUAL) {
            Bundle bundle = new Bundle();
            bundle.putInt("absBundleVersion", metadataResponse.getBundleVersion());
            bundle.putBoolean("absMandatory", metadataResponse.isMandatory());
            Utilities.sendLocalBroadcast(context, "ABS_BUNDLE_UPDATED", bundle);
        } else if (sessionSharedPrefs.getLoadBundleFrequency() == Constants.LoadBundleFrequency.ON_APP_RESUME) {
            // shouldLoadBundle stays set so the bundle is loaded later
        } else {
            sessionSharedPrefs.setShouldLoadBundle(false);
        }

    }


    /**
     * Besides the metric, a success resets the retry counter and clears the previously failed
     * bundle id.
     */
    private void createEvent(int previousBundleVersionCode) {
        final long time = System.currentTimeMillis() - startTime;
        metricsConnector.onRecordEvent(MetricsEventCreator.getUpdateSuccessfulEvent(previousBundleVersionCode, context, time));

        sessionSharedPrefs.resetNoOfRetries();
        sessionSharedPrefs.setPreviousFailedBundleId("");
    }


    /**
     * Loads {@link ReactInstanceManager} to set the downloaded bundle file
     */
    void loadBundle() {
        // Tries three ways in order. First it installs the new loader and calls
        // recreateReactContextInBackground on the main looper. If that call throws, it retries the
        // same method through reflection. If that fails too, or if there is no
        // ReactInstanceManager, it recreates the activity. shouldLoadBundle is cleared only after
        // a recreate call returns normally.
        try {
            final ReactInstanceManager reactInstanceManager = AmazonBundleStore.getReactInstanceManager();

            if (reactInstanceManager != null) {
                setBundle(reactInstanceManager);
                // Posted to the main looper so the React context is recreated from the UI thread,
                // after setBundle has already replaced the loader.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Utilities.printLog("recreate triggered");
                            reactInstanceManager.recreateReactContextInBackground();
                            sessionSharedPrefs.setShouldLoadBundle(false);
                        } catch (Throwable recreateError) {
                            try {
                                Method method = reactInstanceManager.getClass().getMethod("recreateReactContextInBackground");
                                method.invoke(reactInstanceManager);
                                sessionSharedPrefs.setShouldLoadBundle(false);
                            } catch (Throwable e) {
                                // Logs the first error, recreateError, rather than the one from
                                // the reflective attempt.
                                Utilities.printError("[ABS Exception] Error while loading bundle using ReactInstanceManager", recreateError);
                                loadBundleLegacy();
                            }
                        }
                    }
                });
            } else {
                loadBundleLegacy();
            }
        } catch (Throwable loadBundleError) {
            Utilities.printError("[ABS Exception] Error during bundle loading", loadBundleError);
            loadBundleLegacy();
        }
    }

    private void setBundle(ReactInstanceManager reactInstanceManager) throws Throwable {

        String bundle = AmazonBundleStore.getJSBundleFile();
        if (!TextUtils.isEmpty(bundle)) {
            Object jsBundleLoader;

            // Gets Class "com.facebook.react.cxxbridge.JSBundleLoader"
            Class cxxBridgeLoaderClass = null;
            try {
                // A lookup failure is swallowed on purpose. The class then stays null, which
                // selects the directly linked JSBundleLoader API below.
                cxxBridgeLoaderClass = Class.forName("com.facebook.react.cxxbridge.JSBundleLoader");
            } catch (Throwable e) {

            }

            // Creates the JSBundleLoader Object
            if (cxxBridgeLoaderClass != null) {
                if (bundle.startsWith("assets://")) {
                    Method method = cxxBridgeLoaderClass.getDeclaredMethod("createAssetLoader", new Class[]{Context.class, String.class});
                    // The factory methods are static, so the Class object passed as the invoke
                    // receiver is ignored.
                    jsBundleLoader = method.invoke(cxxBridgeLoaderClass, this.context, bundle);
                } else {
                    Method method = cxxBridgeLoaderClass.getDeclaredMethod("createFileLoader", new Class[]{String.class});
                    jsBundleLoader = method.invoke(cxxBridgeLoaderClass, bundle);
                }
            } else {
                if (bundle.startsWith("assets://")) {
                    jsBundleLoader = JSBundleLoader.createAssetLoader(context, bundle, false);
                } else {
                    jsBundleLoader = JSBundleLoader.createFileLoader(bundle);
                }
            }

            // Gets the field mBundleLoader
            Field field = reactInstanceManager.getClass().getDeclaredField("mBundleLoader");
            // mBundleLoader is a private field of ReactInstanceManager, so access has to be opened
            // before it can be set.
            field.setAccessible(true);
            // Sets the JS bundle loader into mBundleLoader of ReactInstanceManager
            field.set(reactInstanceManager, jsBundleLoader);
        }
    }

    /**
     * Needs setAmazonBundleStoreModule to have been called. Otherwise dereferencing the null
     * module throws, the catch only logs it, and no reload happens.
     */
    private void loadBundleLegacy() {

        try {

            Utilities.printLog("Trying to load bundle with legacy loader");
            final Activity currentActivity = this.amazonBundleStoreModule.getActivity();

            // With no current activity nothing is recreated, and shouldLoadBundle keeps whatever
            // value it had.
            if (currentActivity != null) {
                currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // recreate() is run through runOnUiThread because the legacy path may be
                        // reached from a background callback.
                        currentActivity.recreate();
                    }
                });
            }

        } catch (Throwable legacyError) {
            Utilities.printError("[ABS Exception] Error while loading bundle using legacy loader.", legacyError);
        }

    }

    /**
     * Check for updates to the CDN bundle metadta in case of native handler.
     */
    public void checkForUpdates() {
        // Only resolve and the two-argument reject log anything; the other reject overloads do
        // nothing. sendFailure uses the two-argument form, so failures still appear in the log.
        Promise loggingPromise = new Promise() {

            @Override
            public void resolve(@Nullable Object value) {
                Utilities.printLog("resolve = " + value);
            }

            @Override
            public void reject(String code, String message) {
                Utilities.printLog("reject = " + message);
            }

            @Override
            public void reject(String code, Throwable e) {

            }

            @Override
            public void reject(String code, String message, Throwable e) {

            }

            @Override
            public void reject(String message) {

            }

            @Override
            public void reject(Throwable reason) {

            }
        };

        checkForUpdates(loggingPromise);
    }

    /**
     * Set the {@link AmazonBundleStoreModule} whose activity is recreated by the legacy bundle loader
     *
     * @param amazonBundleStoreModule the {@link AmazonBundleStoreModule}
     */
    public void setAmazonBundleStoreModule(AmazonBundleStoreModule amazonBundleStoreModule) {
        // This module supplies the Activity that loadBundleLegacy recreates.
        this.amazonBundleStoreModule = amazonBundleStoreModule;
    }

}
