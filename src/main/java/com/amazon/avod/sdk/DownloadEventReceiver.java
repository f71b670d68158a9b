package com.amazon.avod.sdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.amazon.avod.sdk.internal.aidl.SdkDownloadEventListener;

import javax.annotation.Nonnull;

/**
 * Object used to receive events from the {@link SdkDownloadEventListener.Stub} in the SDK service.
 */
class DownloadEventReceiver extends SdkDownloadEventListener.Stub {

    private final DownloadEventListener mClientListener;
    private final Handler mMainThreadHandler;

    public DownloadEventReceiver(@Nonnull final DownloadEventListener clientListener) {
        this.mClientListener = clientListener;
        // SDK service callbacks arrive on binder threads. Posting to the main looper makes the
        // client listener run on the main thread.
        this.mMainThreadHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * callback method that will post the onDownloadStateChanged method to be fired on the main android thread
     *
     * @param params event parameters (downloadKey, downloadState, errorCode, unavailableReason)
     */
    @Override
    public void onDownloadStateChange(@Nonnull final Bundle params) throws RemoteException {
        String downloadKey = params.getString("downloadKey");
        DownloadState _downloadState = DownloadState.fromSdkState(params.getString("downloadState"));
        int _errorCode = params.getInt(("errorCode"), 0);
        int _unavailableReason = params.getInt(("unavailableReason"), 0);

        // && binds tighter than ||, so each error state is paired with its own zero check. A bad
        // event is logged, and an event without a key or a known state is not delivered.
        boolean badEvent = downloadKey == null
                || _downloadState == null
                || _downloadState == DownloadState.PERMANENT_ERROR && _errorCode == 0
                || _downloadState == DownloadState.TRANSIENT_ERROR && _errorCode == 0
                || _downloadState == DownloadState.UNAVAILABLE && _unavailableReason == 0;
        if (badEvent) {
            final String errorMessage = "Bad SDK event."
                    + " Report to AIV team with this data: " + params.toString();
            Log.e("AmazonInstantVideoSDK", errorMessage);
            if (downloadKey == null || _downloadState == null) {
                return;
            }
        }

        // The values are copied into final locals so the anonymous Runnable can capture them.
        final String sessionKey = downloadKey;
        final DownloadState downloadState = _downloadState;
        final int errorCode = _errorCode;
        final int unavailableReason = _unavailableReason;
        // Put this on the main thread
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // The error code and the unavailable reason share one int. If both are set, their
                // bits merge: 4 | 1 gives 5.
                mClientListener.onDownloadStateChanged(sessionKey, downloadState, errorCode | unavailableReason);
            }
        });
    }

    @Override
    public void onDownloadProgressChange(@Nonnull final Bundle params) throws RemoteException {
        String downloadKey = params.getString(("downloadKey"));
        DownloadState downloadState = DownloadState.fromSdkState(params.getString("downloadState"));
        // A default of -1 marks missing progress. It is logged as bad and not forwarded to the
        // listener.
        int percent = params.getInt(("progress"), -1);
        boolean badEvent = downloadKey == null
                || downloadState == null
                || downloadState != DownloadState.DOWNLOADING
                || percent < 0;

        if (badEvent) {
            final String errorMessage = "Bad SDK event."
                    + " Report to AIV team with this data: " + params.toString();
            Log.e("AmazonInstantVideoSDK", errorMessage);
            if (downloadKey == null || percent < 0) {
                return;
            }
        }

        final String sessionKey = downloadKey;
        final int progress = percent;
        // Put this on the main thread
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                mClientListener.onDownloadProgressChange(sessionKey, progress);
            }
        });
    }
}
