/*
 * Client side of the installed video app's download service. It binds to the app's AIDL service
 * through a blocking connection, packs requests into Bundles and unpacks the Bundles the service
 * returns. Each remote operation first rejects the main thread, then getService binds if needed
 * and blocks until the service is available. Remote or interrupt failures become empty results,
 * -1, false or a thrown exception, depending on the method. Bitrate lookups ask the service first
 * and fall back to the app's shared preferences, using keys built from the quality map. cleanup
 * hands the unbind to a one-thread executor, and the nested connection attaches the download event
 * listener after each connect.
 */
package com.amazon.avod.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.amazon.avod.sdk.internal.AivPackageDetector;
import com.amazon.avod.sdk.internal.BlockingBindingConnection;
import com.amazon.avod.sdk.internal.SdkServiceConnection;
import com.amazon.avod.sdk.internal.aidl.AivDownloadSdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Implement a client of the Amazon Instant Video download service.
 * This class abstract the communication with the service.
 */
class AivDownloads implements Downloads {
    /**
     * Converts the raw binder from the bind into the typed AIDL proxy. It holds no state, so one
     * static instance serves every client.
     */
    private static final BlockingBindingConnection.BinderAsInterface<AivDownloadSdk> BINDER_AS_DOWNLOAD_SDK
            = new BlockingBindingConnection.BinderAsInterface<AivDownloadSdk>() {
        @Override
        public AivDownloadSdk asInterface(final IBinder service) {
            return AivDownloadSdk.Stub.asInterface(service);
        }
    };

    private final BlockingBindingConnection<AivDownloadSdk> mConnection;
    private final AivPackageDetector mPackageDetector;
    private final Context mContext;
    /**
     * Maps each accepted quality preference name to the level word in shared preference keys. For
     * example, "CUST_PREF_OR_BETTER" gives "better", and so the keys "sd_better_bitrate" and
     * "hd_better_bitrate". It also acts as the whitelist for getMaxPreferredDeviceBitrate.
     */
    private final Map<String, String> mVideoQualityMap;
    private final ExecutorService mBackgroundExecutor;

    AivDownloads(final Context context, final ConnectionListener connectionListener,
            final DownloadEventListener downloadEventListener) {
        mContext = context;
        mPackageDetector = new AivPackageDetector(mContext.getPackageManager());
        mVideoQualityMap = createFallbackVideoQualityMap();
        DownloadServiceConnection<AivDownloadSdk> connection
                = new DownloadServiceConnection<AivDownloadSdk>(context,
                BINDER_AS_DOWNLOAD_SDK,
                connectionListener,
                downloadEventListener);

        mConnection = new BlockingBindingConnection<AivDownloadSdk>(context,
                AivDownloadSdk.class,
                connection);
        // With core size 0, a maximum of 1 and a 30 second keep-alive, at most one worker thread
        // runs queued tasks in order and exits after 30 idle seconds. The unbounded queue never
        // forces a second thread.
        mBackgroundExecutor = new ThreadPoolExecutor(0,
                1,
                30,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
    }

    /**
     *  Maps each supported video quality preference name to the quality level used in the
     *  AIV app's shared preference keys.
     *  @return Map of various video preferences.
     */
    private Map<String, String> createFallbackVideoQualityMap() {
        final Map<String, String> videoQualityMap = new HashMap<String, String>();
        videoQualityMap.put("QUALITY_GOOD", "good");
        videoQualityMap.put("CUST_PREF_OR_GOOD", "good");
        videoQualityMap.put("QUALITY_BETTER", "better");
        videoQualityMap.put("CUST_PREF_OR_BETTER", "better");
        videoQualityMap.put("QUALITY_BEST", "best");
        videoQualityMap.put("CUST_PREF_OR_BEST", "best");
        return videoQualityMap;
    }

    @Override
    public boolean connect() {
        // An installed app without the download service cannot be bound, so the method reports
        // failure before any bind attempt.
        if (!mConnection.canBind()) {
            Log.w("AmazonInstantVideoSDK", "Cannot connect to the downloads service "
                    + "because it is not supported by the installed AV app.");
            return false;
        }

        return mConnection.bind();
    }

    @Override
    public boolean isConnected() {
        return mConnection.isConnected();
    }

    @Override
    public String enqueue(final DownloadRequest downloadRequest) throws EnqueueFailedException {
        // The remote call below blocks while waiting for the binding, so calls from the main
        // thread are rejected up front with IllegalStateException.
        checkOffMainThread();
        Bundle result;
        try {
            result = getService().enqueue(marshallRequest(downloadRequest));
        } catch (InterruptedException | RemoteException e) {  // NOPMD
            Log.e("AmazonInstantVideoSDK", "enqueue interrupted", e);
            throw new EnqueueFailedException("Remote call failed", e);
        } 
        // Bundle.getInt returns 0 when "errorCode" is absent, so a reply without one reads as
        // error code 0.
        final int errorCode = result.getInt("errorCode");
        // A reply without a download key counts as failure. So does a reply flagged as already
        // downloaded, even if it carries a key. Both throw with the service's error code.
        if (!result.containsKey("downloadKey")
                || errorCode == ParameterKeys.SdkDownloadErrorCodes.ERROR_ALREADY_DOWNLOADED) {
            throw EnqueueFailedException.forErrorCode(errorCode);
        }
        return result.getString("downloadKey");
    }

    /**
     * Owner, title and location are always written, even when null. Each optional field is written
     * only when set, so the service sees an unset field as a missing key.
     */
    private Bundle marshallRequest(final DownloadRequest downloadRequest) {
        final Bundle bundle = new Bundle();
        bundle.putString("directedCustomerId",
                downloadRequest.getOwnerId());
        bundle.putString("titleId",
                downloadRequest.getTitleId());
        bundle.putString("location",
            downloadRequest.getSdkDownloadLocation());
        if (downloadRequest.getDownloadRoot() != null) {
            bundle.putString("path", downloadRequest.getDownloadRoot());
        }
        if (downloadRequest.getAppSpecificId() != null) {
            bundle.putString("owningAppSpecificId",
                    downloadRequest.getAppSpecificId());
        }
        if (downloadRequest.getDownloadQuality() != null) {
            bundle.putString("quality",
                    downloadRequest.getDownloadQuality());
        }
        if (downloadRequest.getAudioLanguage() != null) {
            bundle.putString("audioLanguage",
                    downloadRequest.getAudioLanguage());
        }

        if (downloadRequest.getNotificationVisibility() != null) {
            // Sent as the enum's int value.
            bundle.putInt("notificationVisibility",
                    downloadRequest.getNotificationVisibility().intValue());
        }
        return bundle;
    }

    @Override
    public List<String> remove(final String... downloadKeys) {
        checkOffMainThread();
        try {
            final List<String> removingDownloads = new ArrayList<String>();
            // The varargs array is passed as a fixed-size list view. An empty call sends an empty
            // list to the service.
            final Bundle bundle = getService().remove(Arrays.asList(downloadKeys));
            // Keys being deleted and keys the service reports as missing are merged into one list,
            // deleting ones first. From the caller's view, both are no longer downloaded.
            if (bundle.containsKey("deletingDownloads")) {
                removingDownloads.addAll(
                        bundle.getStringArrayList("deletingDownloads"));
            }
            if (bundle.containsKey("missingDownloads")) {
                removingDownloads.addAll(
                        bundle.getStringArrayList("missingDownloads"));
            }
            return removingDownloads;
        } catch (final InterruptedException | RemoteException e) {
            Log.e("AmazonInstantVideoSDK", "remove interrupted ", e);
            // A remote or interrupt failure returns an empty list, which looks the same as a call
            // that removed nothing.
            return Collections.emptyList();
        }
    }

    @Override
    public boolean disableDownloadQueue() {
        checkOffMainThread();
        try {
            return getService().disableDownloadQueue();
        } catch (final InterruptedException | RemoteException e) {
            Log.e("AmazonInstantVideoSDK", "disableDownloadQueue interrupted ", e);
            return false;
        }
    }

    @Override
    public boolean enableDownloadQueue() {
        checkOffMainThread();
        try {
            return getService().enableDownloadQueue();
        } catch (final InterruptedException | RemoteException e) {
            Log.e("AmazonInstantVideoSDK", "enableDownloadQueue interrupted ", e);
            return false;
        }
    }

    @Override
    public Collection<DownloadStatus> query(final String... downloadKeys) {
        checkOffMainThread();
        final Bundle bundle;
        try {
            bundle = getService().query(Arrays.asList(downloadKeys));
        } catch (final InterruptedException | RemoteException e) {
            Log.e("AmazonInstantVideoSDK", "query operation interrupted ", e);
            return Collections.emptyList();
        }

        final Bundle multipleDownloadStates
                = bundle.getBundle("multipleDownloadStates");
        final Bundle multipleDownloadErrors
                = bundle.getBundle("multipleDownloadErrors");
        final List<DownloadStatus> results = new ArrayList<DownloadStatus>();
        // Each key in the states bundle yields one status, and keys present only in the errors
        // bundle are ignored. For example, states {k1:"x"} with no errors entry gives status k1
        // with error 0.
        for (final String downloadKey : multipleDownloadStates.keySet()) {
            final String sdkState = multipleDownloadStates.getString(downloadKey);
            final int sdkError =
                    multipleDownloadErrors.getInt(downloadKey, 0);

            results.add(new DownloadStatus(downloadKey,
                    DownloadState.fromSdkState(sdkState),
                    sdkError));
        }

        return results;
    }

    @Override
    public void cleanup() {
        // The unbind runs on the background executor because waiting for a pending bind blocks,
        // and cleanup itself does no main-thread check. A bind still in progress is awaited first,
        // so the unbind applies to a finished connection.
        mBackgroundExecutor.execute(new Runnable() { // NOPMD
            @Override
            public void run() {
                if (mConnection.isBinding()) {
                    try {
                        mConnection.getService();
                    } catch (final InterruptedException e) {
                        Log.e("AmazonInstantVideoSDK", "InterruptedException calling to the service " 
                                + "during disconnect", e);
                    }
                }

                mConnection.unbind();
            }
        });
        // The already queued task still runs after shutdown. A later cleanup on the same instance
        // has its task rejected by the shut-down executor.
        mBackgroundExecutor.shutdown();
    }

    void checkOffMainThread() {
        // A thread without a looper gets null here and passes the check; only the main looper's
        // own thread is refused.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Can't call on main thread");
        }
    }

    @Override
    @Deprecated
    public int getPreferredBitrate(final VideoFormat forVideoFormat) {
        checkOffMainThread();
        final String packageName = mPackageDetector.getAIVPackageName();
        // A null package name means no supported app is installed, reported as -1 without any
        // service call.
        if (packageName == null) {
            return -1;
        }
        int bitrateFromPreferences = getBitrateFromPreferences(forVideoFormat,
                packageName);
        // -1 from the preferences means no positive stored value, so the running service is asked
        // instead.
        if (bitrateFromPreferences == -1) {
            bitrateFromPreferences = getBitrateFromApk(forVideoFormat);
        }
        return bitrateFromPreferences;
    }

    @Deprecated
    private int getBitrateFromPreferences(final VideoFormat forVideoFormat,
                                          final String packageName) {
        try {
            final Context packageContext = mContext.createPackageContext(packageName,
                    Context.CONTEXT_IGNORE_SECURITY);
            final SharedPreferences sharedPreferences = packageContext
                    .getSharedPreferences("SDKPreferences", Context.MODE_MULTI_PROCESS);
            // HD_VIDEO reads "hd_bitrate", and every other format reads "sd_bitrate".
            final String preferenceName = (forVideoFormat == VideoFormat.HD_VIDEO ? "hd" : "sd")
                    + "_bitrate";

            int bitrate = sharedPreferences.getInt(preferenceName, -1);
            // Only positive values count. A stored 0 or a missing key (read as -1) falls through
            // to the warning and -1, as does a missing package.
            if (bitrate > 0) {
                return bitrate;
            }
            // fall through
        } catch (final PackageManager.NameNotFoundException e) {
            // fall through
        }
        Log.w("AmazonInstantVideoSDK", "Couldn't find a valid bitrate in preferences, " 
                + "falling back to the service");
        return -1;
    }

    private int getBitrateFromApk(final VideoFormat forVideoFormat) {
        try {
            // The format goes to the service by its toString name, and -1 marks a failed call.
            return getService().getPreferredBitrate(forVideoFormat.toString());
        } catch (final InterruptedException | RemoteException e) {
            Log.e("AmazonInstantVideoSDK", "getPreferredBitrate operation interrupted ", e);
            return -1;
        }
    }

    /**
     * Binds lazily when not connected, then waits inside mConnection.getService until the proxy is
     * available. InterruptedException is left for each caller to map to its own failure value.
     */
    AivDownloadSdk getService() throws InterruptedException { 
        checkOffMainThread();

        if (!mConnection.isConnected()) {
            mConnection.bind();
        }

        return mConnection.getService();
    }

    @Override
    public int getMaxPreferredDeviceBitrate(final String defaultQuality) {
        checkOffMainThread();
        final String packageName = mPackageDetector.getAIVPackageName();

        if (packageName == null) {
            Log.e("AmazonInstantVideoSDK", "AIV must be installed to get preferred bitrate");
            return -1;
        }

        // Only the six preference names in the quality map are accepted. Anything else returns -1
        // before any remote call, which also keeps the switch below out of its default branch.
        if (!mVideoQualityMap.containsKey(defaultQuality)) {
        Log.e("AmazonInstantVideoSDK", "defaultQuality must be from SdkVideoQualityPreference");
            return -1;
        }

        return getMaxBitrateFromPreferences(packageName, defaultQuality);
    }

    @Override
    public Collection<DownloadDetails> getDownloadDetails(final DownloadDetailsFilter downloadDetailsFilter)
            throws OperationFailedException {
        checkOffMainThread();
        if (downloadDetailsFilter == null) {
            throw new IllegalArgumentException("filter cannot be null, " 
                    + "try using DownloadDetailsFilter.all()");
        }
        final Bundle queryParamBundle = new Bundle();
        queryParamBundle.putParcelable("downloadDetailsFilter", downloadDetailsFilter);
        final Bundle bundle;
        try {
            bundle = getService().getDownloadDetails(queryParamBundle);
            // The class loader must be set before the list is read, so the Bundle can rebuild
            // DownloadDetails objects from the parcel.
            bundle.setClassLoader(DownloadDetails.class.getClassLoader());
        } catch (final InterruptedException | RemoteException e) {
            Log.e("AmazonInstantVideoSDK", "getDownloadDetails operation interrupted ", e);
            throw new OperationFailedException(e);
        }
        return bundle.getParcelableArrayList("multipleDownloadDetails");
    }

    @Override
    public Collection<DownloadDetails> getAllDownloadDetails() throws OperationFailedException {
        return getDownloadDetails(DownloadDetailsFilter.all());
    }

    private int getMaxBitrateFromPreferences(final String packageName, final String qualityPreference) {
        // For example, "QUALITY_BEST" gives "best", used below to build the fallback preference
        // keys.
        final String sdkPreference = mVideoQualityMap.get(qualityPreference);
        final boolean isCustomerPrefOrSomethingElse =
                   "CUST_PREF_OR_GOOD".equals(qualityPreference)
                || "CUST_PREF_OR_BETTER".equals(qualityPreference)
                || "CUST_PREF_OR_BEST".equals(qualityPreference);

        int hdBitrate;
        int sdBitrate;
        boolean canPlayHD;

        switch (qualityPreference) {
            case "CUST_PREF_OR_GOOD":
            case "QUALITY_GOOD":
                // Each level queries the service separately for its SD and HD bitrate.
                // getBitrateForKey returns -1 when a call fails.
                sdBitrate = getBitrateForKey(Constants.Bitrates.SdGoodBitrate);
                hdBitrate = getBitrateForKey(Constants.Bitrates.HdGoodBitrate);
                break;

            case "CUST_PREF_OR_BETTER":
            case "QUALITY_BETTER":
                sdBitrate = getBitrateForKey(Constants.Bitrates.SdBetterBitrate);
                hdBitrate = getBitrateForKey(Constants.Bitrates.HdBetterBitrate);
                break;

            case "CUST_PREF_OR_BEST":
            case "QUALITY_BEST":
                sdBitrate = getBitrateForKey(Constants.Bitrates.SdBestBitrate);
                hdBitrate = getBitrateForKey(Constants.Bitrates.HdBestBitrate);
                break;

            default:
                throw new IllegalStateException("unexpected case statement");
        }

        // HD capability is asked of the service first and may be replaced by the stored preference
        // in the fallback below.
        canPlayHD = canPlayHd();

        // The shared preferences are read only when the service returned 0 for both bitrates, not
        // when a call failed with -1. For "QUALITY_BEST", this reads "sd_best_bitrate" and
        // "hd_best_bitrate". Missing keys give -1, and a missing HD flag gives false.
        if (sdBitrate == 0 && hdBitrate == 0) {
            try { 
                // fall back to the values stored in the AIV app's shared preferences
                final Context packageContext = mContext.createPackageContext(packageName,
                        Context.CONTEXT_IGNORE_SECURITY);
                final SharedPreferences sharedPrefs = packageContext
                        .getSharedPreferences("SDKPreferences", Context.MODE_MULTI_PROCESS);
                sdBitrate = sharedPrefs.getInt("sd_" + sdkPreference + "_bitrate", -1);
                hdBitrate = sharedPrefs.getInt("hd_" + sdkPreference + "_bitrate", -1);
                canPlayHD = sharedPrefs.getBoolean("canPlayHD", false);
            } catch (final PackageManager.NameNotFoundException e) {
                // fall through
            }
        }

        // Plain quality names ignore customer choices. For example, with SD 1500 and HD 5000, an
        // HD-capable device gets 5000, and one without HD gets 1500.
        if (!isCustomerPrefOrSomethingElse) {
            if (canPlayHD) {
                return Math.max(sdBitrate, hdBitrate); 
            } else {
                return sdBitrate;
            }
        }

        // For the CUST_PREF_OR names, the customer's own bitrate wins, and the level's bitrate is
        // the fallback when the customer value is -1.
        final int customerPreferenceSdBitrate 
            = getBitrateForKey(Constants.Bitrates.CustomerPreferenceSdBitrate);

        if (!canPlayHD) {
            return customerPreferenceSdBitrate != -1 ? customerPreferenceSdBitrate : sdBitrate;
        } else {
            // The larger of the customer's HD and SD values is used. Fallback to the level's HD
            // bitrate happens only when both are -1; for example, HD -1 with SD 2000 gives 2000.
            final int bitrate = Math.max(getBitrateForKey(Constants.Bitrates.CustomerPreferenceHdBitrate), customerPreferenceSdBitrate);
            return bitrate != -1 ? bitrate : hdBitrate;
        }
    }

    @Override
    public Map<String, DownloadabilityState> getDownloadabilityState(final List<String> listOfTitleIds)
            throws OperationFailedException {
        checkOffMainThread();
        // An empty list returns a new mutable map without contacting the service.
        if (listOfTitleIds.isEmpty()) {
            return new HashMap<String, DownloadabilityState>();
        }

        final Bundle queryParamBundle = new Bundle();
        queryParamBundle.putStringArrayList("downloadabilityStatusQueryList",
                new ArrayList<>(listOfTitleIds));
        final Bundle response;
        try {
            response = getService().getDownloadabilityState(queryParamBundle);
        } catch (InterruptedException | RemoteException e) {
            throw new OperationFailedException("Remote call failed", e);
        }
        // Only this specific error code fails the call; a reply without an error code reads as 0
        // and is parsed.
        if (response.getInt("errorCode")
                == ParameterKeys.SdkDownloadErrorCodes.ERROR_DOWNLOADABILITY_REQUEST_FAILED) {
            throw new OperationFailedException("Failed to retrieve data from service");
        }
        return DownloadabilityParcelUtils.readMapFromBundle(response);
    }

    @Override
    public int getBitrateForKey(final Constants.Bitrates bitratePreference) {
        checkOffMainThread();

        try {
            // The service is keyed by the enum's string value, not by its name.
            return getService().getBitrateForKey(bitratePreference.getValue());
        } catch (RemoteException | InterruptedException e) { // NOPMD
            Log.e("AmazonInstantVideoSDK", "Error getting bitrate for " + bitratePreference.getValue(), e);
            return -1;
        }
    }

    @Override
    public boolean canPlayHd() {
        checkOffMainThread();

        try {
            return getService().canPlayHd();
        } catch (RemoteException | InterruptedException e) { // NOPMD
            Log.e("AmazonInstantVideoSDK", "Error getting 'can play hd' status", e);
            return false;
        }
    }

    /**
     * Adds download-specific steps to the base SDK connection. It attaches the event listener
     * after each connect and checks the foreground user whenever the base class asks for the
     * service.
     */
    private static class DownloadServiceConnection<T extends IInterface> extends SdkServiceConnection {

        private final DownloadEventListener mEventListener;
        private final ExecutorService mBackgroundExecutor;

        DownloadServiceConnection(final Context context,
                final BlockingBindingConnection.BinderAsInterface<T> binder,
                final ConnectionListener connectionListener,
                final DownloadEventListener downloadEventListener) {
            super(context,
                    binder,
                    connectionListener);
            mEventListener = downloadEventListener;
            // Its own single-thread executor keeps the remote attach call off the thread that
            // delivers the connection callback, and runs attaches in connect order.
            mBackgroundExecutor = Executors.newSingleThreadExecutor();
        }

        @Override
        protected void onServiceConnectedInner() {
            // Base handling runs first. The attach task then reads mServiceHolder later on the
            // executor thread.
            super.onServiceConnectedInner();

            mBackgroundExecutor.execute(new Runnable() { // NOPMD
                @Override
                public void run() {
                    try {
                        final AivDownloadSdk service
                                = AivDownloadSdk.Stub.asInterface(mServiceHolder.asBinder());
                        // If attaching fails, the connection stays in use but no download events
                        // reach the listener.
                        service.attachDownloadEventListener(
                                new DownloadEventReceiver(mEventListener));
                    } catch (final RemoteException e) {
                        // If we can't attach the download event listener, do nothing
                    }
                }
            });
        }

        @Override
        protected void getServiceInner() {
            // Each service lookup through the base class runs this check that the foreground user
            // has not changed.
            checkForegroundUserHasNotChanged();
        }
    }
}
