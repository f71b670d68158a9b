/*
 * Binds to the video app's playback service and turns each public request into a ServiceCall
 * queued on one background executor. runOnService binds on demand, makes the binder call, and
 * posts the answer to the main thread. RespondingCall turns the answer into a response type for a
 * ResponseHandler. Because only one worker thread exists, calls reach the service in the order
 * they were asked, and disconnect queues its unbind behind them.
 */
package com.amazon.avod.sdk.internal.playback;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.amazon.avod.sdk.CacheLevel;
import com.amazon.avod.sdk.ConnectionListener;
import com.amazon.avod.sdk.Constants;
import com.amazon.avod.sdk.ParameterKeys;
import com.amazon.avod.sdk.ResponseHandler;
import com.amazon.avod.sdk.internal.ArgUtils;
import com.amazon.avod.sdk.internal.BlockingBindingConnection;
import com.amazon.avod.sdk.internal.aidl.AivPlaybackSdk;
import com.amazon.avod.sdk.internal.aidl.PlaybackSdkEventContext;
import com.amazon.avod.sdk.internal.aidl.PlaybackSdkEventListener;
import com.amazon.avod.sdk.playback.FeatureSupportResponse;
import com.amazon.avod.sdk.playback.PlaybackStateEventListener;
import com.amazon.avod.sdk.playback.PlaybackSupportResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Handles connectivity to the playback service API components. Every remote call runs on one
 * background thread, in the order asked; answers reach the caller's callbacks on the main thread.
 */
public class PlaybackConnection {

    /**
     * Adapter handed to BlockingBindingConnection so that the bound IBinder becomes an
     * AivPlaybackSdk through the stub's asInterface.
     */
    private static final BlockingBindingConnection.BinderAsInterface<AivPlaybackSdk> BINDER_AS_PLAYBACK_SDK =
            new BlockingBindingConnection.BinderAsInterface<AivPlaybackSdk>() {
                @Override
                public AivPlaybackSdk asInterface(final IBinder service) {
                    return AivPlaybackSdk.Stub.asInterface(service);
                }
            };

    private final BlockingBindingConnection<AivPlaybackSdk> mServiceConnection;
    private final ExecutorService mBackgroundExecutor;
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());

    public PlaybackConnection(final Context context, final ConnectionListener connectionListener) {
        mServiceConnection = new BlockingBindingConnection<AivPlaybackSdk>(context, AivPlaybackSdk.class,
                BINDER_AS_PLAYBACK_SDK, connectionListener);
        // Core size 0, a maximum of 1 and an unbounded queue mean tasks run one at a time, in FIFO
        // order, on at most one thread. ThreadPoolExecutor still starts a worker when none is
        // running. That thread ends after 30 seconds idle and is created again on the next call.
        mBackgroundExecutor = new ThreadPoolExecutor(0, 1, 30L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
    }

    /**
     * @return the result of the bind attempt, or false if the installed app has no playback service
     */
    public boolean tryConnect() {
        if (!mServiceConnection.canBind()) {
            Log.w("AmazonInstantVideoSDK",
                    "Cannot connect to the playback service because it is not supported by the installed AV app.");
            return false;
        }
        return mServiceConnection.bind();
    }

    public boolean isConnected() {
        return mServiceConnection.isConnected();
    }

    /**
     * Unbinds on the background thread after the calls already asked for; later calls are refused.
     */
    public void disconnect() {
        mBackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // While a bind is still in progress, getService is called first, so that unbind
                // follows that bind rather than overlapping it. Interruption is only logged, and
                // unbind still runs.
                if (mServiceConnection.isBinding()) {
                    try {
                        mServiceConnection.getService();
                    } catch (final InterruptedException e) {
                        Log.e("AmazonInstantVideoSDK", "InterruptedException calling to the service during disconnect", e);
                    }
                }
                mServiceConnection.unbind();
            }
        });
        // After shutdown, the queued tasks still run, but any further execute throws
        // RejectedExecutionException in the caller's thread, so this object cannot be reused.
        mBackgroundExecutor.shutdown();
    }

    /**
     * A call to the service; its answer, if any, is handed to onAnswer on the main thread.
     */
    private abstract static class ServiceCall {
        abstract Bundle call(AivPlaybackSdk service) throws RemoteException;

        void onAnswer(final Bundle answer) {
        }
    }

    /**
     * Runs the call on the background thread and then delivers its answer on the main thread. If
     * the call throws RemoteException or InterruptedException, the failure is logged and onAnswer
     * is never called, so callers get no callback at all in that case.
     */
    private void runOnService(final ServiceCall serviceCall) {
        mBackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Bundle answer;
                try {
                    // The result of bind is not checked; getService is then left to supply the
                    // service or throw.
                    if (!mServiceConnection.isConnected()) {
                        mServiceConnection.bind();
                    }
                    answer = serviceCall.call(mServiceConnection.getService());
                } catch (final RemoteException e) {
                    Log.e("AmazonInstantVideoSDK", "RemoteException calling to the service", e);
                    return;
                } catch (final InterruptedException e) {
                    Log.e("AmazonInstantVideoSDK", "InterruptedException calling to the service", e);
                    return;
                }
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null answer becomes an empty Bundle, so no onAnswer ever sees null.
                        // For example, a teardown that returns null reaches RespondingCall as
                        // empty and reads as FAILURE.
                        serviceCall.onAnswer(answer != null ? answer : new Bundle());
                    }
                });
            }
        });
    }

    public void queryPlaybackSupport(final PlaybackSupportResponse callback) {
        runOnService(new ServiceCall() {
            @Override
            Bundle call(final AivPlaybackSdk service) throws RemoteException {
                return service.queryPlaybackSupport();
            }

            @Override
            void onAnswer(final Bundle answer) {
                callback.onPlaybackSupport(answer);
            }
        });
    }

    public void queryFeatureSupport(final FeatureSupportResponse callback) {
        runOnService(new ServiceCall() {
            @Override
            Bundle call(final AivPlaybackSdk service) throws RemoteException {
                return service.queryFeatureSupport();
            }

            @Override
            void onAnswer(final Bundle answer) {
                callback.onFeatureSupport(FeatureSupportResponse.FeatureSupport.Factory.fromBundle(answer));
            }
        });
    }

    public void attachPlaybackStateEventListener(final PlaybackStateEventListener eventListener) {
        // A new binder receiver is made on each attach. The app calls onPlaybackStateChange on a
        // binder thread, and the receiver forwards plain values to the listener on the main
        // thread.
        final PlaybackSdkEventListener.Stub receiver = new PlaybackSdkEventListener.Stub() {
            @Override
            public void onPlaybackStateChange(final String playbackState, final PlaybackSdkEventContext context)
                    throws RemoteException {
                // The context is asked here, on the binder thread, so the listener gets plain values.
                final String asin = context != null ? context.getAsin() : null;
                // Without a context, asin is null and position and duration are 0.
                final long position = context != null ? context.getCurrentPosition() : 0;
                final long duration = context != null ? context.getDuration() : 0;
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        eventListener.onPlaybackStateChange(playbackState, asin, position, duration);
                    }
                });
            }
        };
        runOnService(new ServiceCall() {
            @Override
            Bundle call(final AivPlaybackSdk service) throws RemoteException {
                service.attachPlaybackStateEventListener(receiver);
                return null;
            }
        });
    }

    /**
     * Asks the app to play what the request names (see VideoPlaybackStarter).
     */
    public void play(final Bundle request) {
        runOnService(new ServiceCall() {
            @Override
            Bundle call(final AivPlaybackSdk service) throws RemoteException {
                service.play(request);
                return null;
            }
        });
    }

    public void cacheContent(final List<String> titleIds, final CacheLevel cacheLevel, final Constants.UrlType urlType) {
        cacheContent(titleIds, cacheLevel, urlType, null);
    }

    public void cacheContent(final List<String> titleIds, final CacheLevel cacheLevel, final Constants.UrlType urlType,
            final String profileId) {
        final Bundle request = new Bundle();
        // The list is copied because putStringArrayList needs an ArrayList. A null titleIds,
        // cacheLevel or urlType throws NullPointerException here, in the caller's thread, before
        // anything is queued.
        request.putStringArrayList(ParameterKeys.EXTRA_TITLE_LIST, new ArrayList<String>(titleIds));
        request.putString(ParameterKeys.EXTRA_WHISPER_CACHE_LEVEL, cacheLevel.getLevel());
        request.putString(ParameterKeys.EXTRA_WHISPER_CACHE_URL_TYPE, urlType.getValue());
        putProfile(request, profileId);
        runOnService(new ServiceCall() {
            @Override
            Bundle call(final AivPlaybackSdk service) throws RemoteException {
                service.cacheContent(request);
                return null;
            }
        });
    }

    public void prepareVideo(final String id, final ResponseHandler handler, final Constants.UrlType urlType) {
        prepareVideo(id, handler, urlType, null);
    }

    public void prepareVideo(final String id, final ResponseHandler handler, final Constants.UrlType urlType,
            final String profileId) {
        // The request is built on the caller's thread; only the binder call is queued.
        final Bundle request = new Bundle();
        request.putString(ParameterKeys.EXTRA_TITLE_ID, id);
        request.putString(ParameterKeys.EXTRA_PREPARE_URL_TYPE, urlType.getValue());
        putProfile(request, profileId);
        runOnService(new RespondingCall(handler) {
            @Override
            Bundle call(final AivPlaybackSdk service) throws RemoteException {
                return service.prepareVideo(request);
            }
        });
    }

    public void teardownPreparedVideo(final ResponseHandler handler) {
        runOnService(new RespondingCall(handler) {
            @Override
            Bundle call(final AivPlaybackSdk service) throws RemoteException {
                return service.teardownPreparedVideo();
            }
        });
    }

    public void forceRestartForProfilesIfNeeded() {
        runOnService(new ServiceCall() {
            @Override
            Bundle call(final AivPlaybackSdk service) throws RemoteException {
                service.forceRestartForProfilesIfNeeded();
                return null;
            }
        });
    }

    /**
     * The profile key is left out entirely when no profile is given, rather than stored with a
     * null value.
     */
    private static void putProfile(final Bundle request, final String profileId) {
        if (profileId != null) {
            request.putString(ParameterKeys.PlaybackKeys.PV_PROFILE, profileId);
        }
    }

    /**
     * Hands the app's answer to a {@link ResponseHandler}; an answer without a known response type
     * counts as a failure. A null handler is fire and forget.
     */
    private abstract static class RespondingCall extends ServiceCall {
        private final ResponseHandler mHandler;

        RespondingCall(final ResponseHandler handler) {
            mHandler = handler;
        }

        @Override
        void onAnswer(final Bundle answer) {
            if (mHandler == null) {
                return;
            }
            // A missing EXTRA_CALL_RESPONSE_TYPE key makes getInt return FAILURE's own code, so
            // fromResponseCode yields FAILURE.
            final Constants.CallResponseType type = ArgUtils.argOrFallback(
                    Constants.CallResponseType.fromResponseCode(
                            answer.getInt(ParameterKeys.EXTRA_CALL_RESPONSE_TYPE,
                                    Constants.CallResponseType.FAILURE.getResponseCode())),
                    Constants.CallResponseType.FAILURE);
            mHandler.onResponse(type, answer);
        }
    }
}
