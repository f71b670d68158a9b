// Stand-in for the video app's SDK service, which lives in another app (the one the client SDK
// com.amazon.avod.sdk binds to). A plain bound service that keeps what it is given and answers from
// it: downloads are only recorded (nothing is fetched), playback requests are only recorded and
// reported to the attached listeners, and purchases are always answered as failed (unpaid).
package com.amazon.avod.sdk.standin;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.amazon.avod.sdk.Constants;
import com.amazon.avod.sdk.ParameterKeys;
import com.amazon.avod.sdk.ParameterKeys.SdkDownloadErrorCodes;
import com.amazon.avod.sdk.ParameterKeys.SdkDownloadParameters;
import com.amazon.avod.sdk.ParameterKeys.SdkDownloadState;
import com.amazon.avod.sdk.internal.aidl.AivDownloadSdk;
import com.amazon.avod.sdk.internal.aidl.AivPlaybackSdk;
import com.amazon.avod.sdk.internal.aidl.AivPurchasingResponse;
import com.amazon.avod.sdk.internal.aidl.AivPurchasingSdk;
import com.amazon.avod.sdk.internal.aidl.PlaybackSdkEventContext;
import com.amazon.avod.sdk.internal.aidl.PlaybackSdkEventListener;
import com.amazon.avod.sdk.internal.aidl.SdkDownloadEventListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Chooses which of three SDK binders to return by comparing the intent action with each
 * interface's class name, and returns null for any other action. All state lives in memory for the
 * service's lifetime. Download keys come from a counter as download-1, download-2 and so on, and
 * listeners are told of each change synchronously, on the thread that made the call.
 */
public class StandInAivSdkService extends Service {

    /** Download key -> the request it was enqueued with. */
    private final Map<String, Bundle> mDownloads = new LinkedHashMap<>();
    /** Playback requests, in the order received. */
    private final List<Bundle> mPlayRequests = new CopyOnWriteArrayList<>();
    private final List<SdkDownloadEventListener> mDownloadListeners = new CopyOnWriteArrayList<>();
    private final List<PlaybackSdkEventListener> mPlaybackListeners = new CopyOnWriteArrayList<>();
    private int mNextKey = 1;

    @Override
    public IBinder onBind(final Intent intent) {
        final String action = intent.getAction();
        if (AivDownloadSdk.class.getName().equals(action)) {
            return mDownloadSdk;
        }
        if (AivPlaybackSdk.class.getName().equals(action)) {
            return mPlaybackSdk;
        }
        if (AivPurchasingSdk.class.getName().equals(action)) {
            return mPurchasingSdk;
        }
        return null;
    }

    /** @return the playback requests received so far */
    public List<Bundle> getPlayRequests() {
        return mPlayRequests;
    }

    private void sendState(final String downloadKey, final String state) throws RemoteException {
        final Bundle event = new Bundle();
        event.putString(SdkDownloadParameters.RESPONSE_DOWNLOAD_KEY, downloadKey);
        event.putString(SdkDownloadParameters.RESPONSE_DOWNLOAD_STATE, state);
        for (final SdkDownloadEventListener listener : mDownloadListeners) {
            listener.onDownloadStateChange(event);
        }
    }

    private final AivDownloadSdk.Stub mDownloadSdk = new AivDownloadSdk.Stub() {
        @Override
        public Bundle enqueue(final Bundle request) throws RemoteException {
            final Bundle result = new Bundle();
            final String titleId = request.getString(SdkDownloadParameters.REQUEST_TITLE_ID);
            if (titleId == null || request.getString(SdkDownloadParameters.REQUEST_OWNER_ID) == null) {
                result.putInt(SdkDownloadParameters.RESPONSE_ERROR_CODE, SdkDownloadErrorCodes.ENQUEUE_FAILED_INVALID_REQUEST);
                return result;
            }
            final String downloadKey;
            synchronized (mDownloads) {
                downloadKey = "download-" + mNextKey++;
                mDownloads.put(downloadKey, request);
            }
            result.putString(SdkDownloadParameters.RESPONSE_DOWNLOAD_KEY, downloadKey);
            sendState(downloadKey, SdkDownloadState.QUEUED);
            return result;
        }

        @Override
        public Bundle remove(final List<String> downloadKeys) throws RemoteException {
            final ArrayList<String> deleting = new ArrayList<>();
            final ArrayList<String> missing = new ArrayList<>();
            for (final String key : downloadKeys) {
                synchronized (mDownloads) {
                    (mDownloads.remove(key) != null ? deleting : missing).add(key);
                }
            }
            for (final String key : deleting) {
                sendState(key, SdkDownloadState.DELETED);
            }
            final Bundle result = new Bundle();
            result.putStringArrayList(SdkDownloadParameters.RESPONSE_DELETING_DOWNLOADS, deleting);
            result.putStringArrayList(SdkDownloadParameters.RESPONSE_MISSING_DOWNLOADS, missing);
            return result;
        }

        @Override
        public Bundle query(final List<String> downloadKeys) {
            final Bundle states = new Bundle();
            synchronized (mDownloads) {
                for (final String key : downloadKeys) {
                    // Every key still recorded reads as QUEUED and any other as UNKNOWN, because
                    // no download ever moves past the queue here; the error bundle is always
                    // empty.
                    states.putString(key, mDownloads.containsKey(key) ? SdkDownloadState.QUEUED : SdkDownloadState.UNKNOWN);
                }
            }
            final Bundle result = new Bundle();
            result.putBundle(SdkDownloadParameters.RESPONSE_MULTIPLE_DOWNLOAD_STATE, states);
            result.putBundle(SdkDownloadParameters.RESPONSE_MULTIPLE_DOWNLOAD_ERROR, new Bundle());
            return result;
        }

        @Override
        public Bundle getDownloadDetails(final Bundle request) {
            final Bundle result = new Bundle();
            result.putParcelableArrayList(SdkDownloadParameters.RESPONSE_MULTIPLE_DOWNLOAD_DETAILS, new ArrayList<>());
            return result;
        }

        @Override
        public Bundle getDownloadabilityState(final Bundle request) {
            final Bundle result = new Bundle();
            // Downloadability is never checked here: every request gets the same failure code.
            result.putInt(SdkDownloadParameters.RESPONSE_ERROR_CODE, SdkDownloadErrorCodes.ERROR_DOWNLOADABILITY_REQUEST_FAILED);
            return result;
        }

        @Override
        public boolean enableDownloadQueue() {
            return true;
        }

        @Override
        public boolean disableDownloadQueue() {
            return true;
        }

        @Override
        public int getPreferredBitrate(final String videoFormat) {
            return Constants.BITRATE_ERROR;
        }

        @Override
        public int getBitrateForKey(final String bitrateKey) {
            return Constants.BITRATE_ERROR;
        }

        @Override
        public boolean canPlayHd() {
            return false;
        }

        @Override
        public void attachDownloadEventListener(final SdkDownloadEventListener listener) {
            mDownloadListeners.add(listener);
        }
    };

    private final AivPlaybackSdk.Stub mPlaybackSdk = new AivPlaybackSdk.Stub() {
        @Override
        public Bundle queryPlaybackSupport() {
            final Bundle result = new Bundle();
            result.putBoolean(ParameterKeys.AIV_BUNDLE_IS_PLAYBACK_SUPPORTED, true);
            return result;
        }

        @Override
        public Bundle queryFeatureSupport() {
            final Bundle result = new Bundle();
            result.putBoolean(ParameterKeys.FeatureKeys.DOWNLOADING_SUPPORTED_KEY, true);
            return result;
        }

        @Override
        public void play(final Bundle request) throws RemoteException {
            mPlayRequests.add(request);
            final String asin = request.getString(ParameterKeys.AIV_BUNDLE_ASIN);
            final PlaybackSdkEventContext context = new PlaybackSdkEventContext.Stub() {
                @Override
                public String getAsin() {
                    return asin;
                }

                @Override
                public long getCurrentPosition() {
                    return 0;
                }

                @Override
                public long getDuration() {
                    return 0;
                }
            };
            for (final PlaybackSdkEventListener listener : mPlaybackListeners) {
                // Each listener hears STARTED at once, with a position and duration of 0, and this
                // service never sends a later state.
                listener.onPlaybackStateChange("STARTED", context);
            }
        }

        @Override
        public void cacheContent(final Bundle request) {
        }

        @Override
        public Bundle prepareVideo(final Bundle request) {
            final Bundle result = new Bundle();
            result.putInt(ParameterKeys.EXTRA_CALL_RESPONSE_TYPE, Constants.CallResponseType.SUCCESS.getResponseCode());
            return result;
        }

        @Override
        public Bundle teardownPreparedVideo() {
            final Bundle result = new Bundle();
            result.putInt(ParameterKeys.EXTRA_CALL_RESPONSE_TYPE, Constants.CallResponseType.SUCCESS.getResponseCode());
            return result;
        }

        @Override
        public void forceRestartForProfilesIfNeeded() {
        }

        @Override
        public void attachPlaybackStateEventListener(final PlaybackSdkEventListener listener) {
            mPlaybackListeners.add(listener);
        }
    };

    private final AivPurchasingSdk.Stub mPurchasingSdk = new AivPurchasingSdk.Stub() {
        @Override
        public void purchase(final String titleId, final AivPurchasingResponse response) throws RemoteException {
            // The title id is passed as the offer id too.
            purchaseV2(titleId, titleId, response);
        }

        @Override
        public void purchaseV2(final String titleId, final String offerId, final AivPurchasingResponse response)
                throws RemoteException {
            if (response == null) {
                return;
            }
            final Bundle result = new Bundle();
            result.putInt(ParameterKeys.SdkPurchasingKeys.RESPONSE_TYPE, Constants.CallResponseType.FAILURE.getResponseCode());
            result.putString(ParameterKeys.SdkPurchasingKeys.RESPONSE_TITLE, "Purchase unavailable");
            result.putString(ParameterKeys.SdkPurchasingKeys.RESPONSE_MESSAGE, "Purchases are not taken here.");
            response.onPurchaseResponse(result);
        }
    };
}
