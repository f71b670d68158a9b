package com.amazon.avod.sdk.internal.purchasing;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.amazon.avod.sdk.ConnectionListener;
import com.amazon.avod.sdk.Constants;
import com.amazon.avod.sdk.internal.ArgUtils;
import com.amazon.avod.sdk.internal.BlockingBindingConnection;
import com.amazon.avod.sdk.internal.aidl.AivPurchasingResponse;
import com.amazon.avod.sdk.internal.aidl.AivPurchasingSdk;
import com.amazon.avod.sdk.purchasing.OutOfBandNotification;
import com.amazon.avod.sdk.purchasing.PurchaseErrorResponse;
import com.amazon.avod.sdk.purchasing.PurchaseHandler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Handles connectivity to the purchasing service API components.
 */
public class PurchaseConnection {
    /**
     * The default error code if the AIV client APK does not provide one.
     */
    public static final String AIV_CLIENT_DEFAULT_ERROR_CODE = "AIV_CLIENT_MISSING_CODE_FROM_APK";

    /**
     * The default error type if the AIV client APK does not provide one.
     */
    public static final String AIV_PURCHASE_DEFAULT_ERROR_TYPE = "AIV_CLIENT_MISSING_ERROR_TYPE";

    /**
     * Stateless adapter, so one static instance serves every connection. Stub.asInterface turns
     * the bound IBinder into the AIDL interface: the local object in-process, otherwise a proxy.
     */
    private static final BlockingBindingConnection.BinderAsInterface<AivPurchasingSdk> BINDER_AS_PURCHASING_SDK =
            new BlockingBindingConnection.BinderAsInterface<AivPurchasingSdk>() {
                @Override
                public AivPurchasingSdk asInterface(final IBinder service) {
                    return AivPurchasingSdk.Stub.asInterface(service);
                }
            };

    private final ExecutorService mBackgroundExecutor;
    private final BlockingBindingConnection<AivPurchasingSdk> mServiceConnection;

    /**
     * Creates a connection to the AIV APK.
     *
     * This connection should not be reused once {@link #disconnect()} has been called, since
     * that shuts down its background executor.
     *
     * @param context a {@link Context} used to bind to the APK
     * @param connectionListener a {@link ConnectionListener} that will be notified when
     * connected and disconnected
     */
    public PurchaseConnection(final Context context, final ConnectionListener connectionListener) {
        // With core 0, max 1 and an unbounded queue, at most one worker thread ever exists.
        // Purchases and the disconnect task therefore run strictly in submission order, and the
        // thread exits after 30 idle seconds.
        this(new BlockingBindingConnection<AivPurchasingSdk>(context,
                        AivPurchasingSdk.class,
                        BINDER_AS_PURCHASING_SDK,
                        connectionListener),
                new ThreadPoolExecutor(
                    0, /* corePoolSize */
                    1, /* maxPoolSize */
                    30L, TimeUnit.SECONDS, /* keep-alive time for idle threads */
                    new LinkedBlockingQueue<Runnable>()));
    }

    /* package */ PurchaseConnection(
            final BlockingBindingConnection<AivPurchasingSdk> serviceConnection,
            final ExecutorService backgroundExecutor) {
        // disconnect() relies on this executor running its tasks one at a time, after any queued
        // purchases.
        mServiceConnection = serviceConnection;
        mBackgroundExecutor = backgroundExecutor;
    }

    /**
     * Tries to connect to the AIV APK.
     *
     * Checks if the installed AV app supports the purchase service, and if it does attempts to
     * bind to it. If it is not supported it just returns false.
     *
     * @return the result of the bind attempt, or false if the purchase service is not supported.
     */
    public boolean tryConnect() {
        // If the installed app has no purchase service, no bind is attempted at all.
        if (!mServiceConnection.canBind()) {
            Log.w("AmazonInstantVideoSDK",
                    "Cannot connect to the purchase service because it is not supported by the installed AV app.");
            return false;
        }
        return mServiceConnection.bind();
    }

    /**
     * Checks if connected to the AIV APK.
     */
    public boolean isConnected() {
        return mServiceConnection.isConnected();
    }

    /**
     * Disconnects from the AIV APK.
     *
     * The unbind is done on the background thread, after waiting for any pending bind to finish.
     * The background executor is shut down afterwards.
     */
    public void disconnect() {
        // This task is queued behind any pending purchase tasks, so those requests are sent before
        // the unbind.
        mBackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (mServiceConnection.isBinding()) {
                    try {
                        // Wait for the pending bind to finish before unbinding. This is a
                        // blocking call so it is run on a background thread
                        mServiceConnection.getService();
                    } catch (final InterruptedException e) {
                        // On interrupt the wait is abandoned, but unbind() below still runs.
                        Log.e("AmazonInstantVideoSDK", "InterruptedException calling to the service during disconnect", e);
                    }
                }

                mServiceConnection.unbind();
            }
        });
        // shutdown() still lets queued tasks, including the unbind above, finish. Any later
        // purchase() or disconnect() is refused by the executor with RejectedExecutionException.
        mBackgroundExecutor.shutdown();
    }

    /**
     * Purchases a title using the provided offer.
     *
     * @param titleId
     *            the title to purchase
     * @param offerId
     *            the offer to purchase
     * @param responseHandler
     *            a PurchaseHandler to handle responses from the APK. Can be null if just fire and forget
     */
    public void purchase(final String titleId, final String offerId,
            final PurchaseHandler responseHandler) {
        // Both ids are checked on the caller's thread, so a null fails here rather than inside the
        // background task.
        ArgUtils.verifyNotNull(titleId, "titleId");
        ArgUtils.verifyNotNull(offerId, "offerId");

        final AidlPurchaseResponseHandler responseHandlerAidl;
        // With no handler the request is fire-and-forget: purchaseV2 receives a null callback and
        // no result is reported.
        if (responseHandler != null) {
            final UiProxyPurchaseHandler uiProxy = new UiProxyPurchaseHandler(new Handler(Looper.getMainLooper()),
                    responseHandler);
            // The cast selects the PurchaseHandler constructor, which wraps uiProxy in a further
            // UiProxyPurchaseHandler. Callbacks pass through both wrappers' posts to the main
            // looper before reaching responseHandler.
            responseHandlerAidl = new AidlPurchaseResponseHandler((PurchaseHandler) uiProxy);
        } else {
            responseHandlerAidl = null;
        }
        // Binding and getService() can block, so the request runs on the background thread, never
        // the caller's.
        mBackgroundExecutor.execute(new AidlBackgroundPurchaseRunnable(mServiceConnection, titleId, offerId,
                responseHandlerAidl));
    }

    /**
     * A {@link PurchaseHandler} which sends callbacks to a UI thread
     */
    static class UiProxyPurchaseHandler implements PurchaseHandler {
        /**
         * Callbacks arrive on binder threads. Each one is reposted so the wrapped handler only
         * runs on the Looper behind mUiHandler.
         */
        private final Handler mUiHandler;
        private final PurchaseHandler mPurchaseHandler;

        public UiProxyPurchaseHandler(
                final Handler uiHandler,
                final PurchaseHandler PurchaseHandler) {
            mUiHandler = ArgUtils.verifyNotNull(uiHandler, "uiHandler");
            mPurchaseHandler = ArgUtils.verifyNotNull(PurchaseHandler, "purchaseHandler");
        }

        @Override
        public void handleOutOfBandNotification(final OutOfBandNotification notification) {
            class OutOfBandNotificationRunnable implements Runnable {
                @Override
                public void run() {
                    mPurchaseHandler.handleOutOfBandNotification(notification);
                }
            }
            // post() returns at once; delivery happens later, in order with other posts to the
            // same Handler.
            mUiHandler.post(new OutOfBandNotificationRunnable());
        }

        @Override
        public void handleSuccess() {
            class SuccessRunnable implements Runnable {
                @Override
                public void run() {
                    mPurchaseHandler.handleSuccess();
                }
            }
            mUiHandler.post(new SuccessRunnable());
        }

        @Override
        public void handleFailure(final PurchaseErrorResponse purchaseErrorResponse) {
            class FailureRunnable implements Runnable {
                @Override
                public void run() {
                    mPurchaseHandler.handleFailure(purchaseErrorResponse);
                }
            }
            mUiHandler.post(new FailureRunnable());
        }
    }

    /**
     * A {@link AivPurchasingResponse.Stub} wrapper for a {@link PurchaseHandler} that will parse
     * and dispatch purchase responses
     */
    static class AidlPurchaseResponseHandler extends AivPurchasingResponse.Stub {
        /**
         * Both constructors store a UiProxyPurchaseHandler, so every dispatch below reaches the
         * caller's handler on the main thread.
         */
        private final PurchaseHandler mPurchaseHandler;

        public AidlPurchaseResponseHandler(final PurchaseHandler purchaseHandler) {
            this(new UiProxyPurchaseHandler(new Handler(Looper.getMainLooper()), purchaseHandler));
        }

        AidlPurchaseResponseHandler(final UiProxyPurchaseHandler uiProxyHandler) {
            mPurchaseHandler = ArgUtils.verifyNotNull(uiProxyHandler, "purchaseHandler");
        }

        @Override
        public void onOutOfBandNotification(final Bundle notification) throws RemoteException {
            // A notification missing its title or message is reported as a failure with a null
            // response, not dropped.
            final String heading = notification.getString("title");
            final String message = notification.getString("message");

            if (heading == null || message == null) {
                onUnknownFailure();
            } else {
                mPurchaseHandler.handleOutOfBandNotification(new OutOfBandNotification(heading, message));
            }
        }

        @Override
        public void onPurchaseResponse(final Bundle responseBundle) throws RemoteException {
            // Bundle.getInt gives 0 for a missing "type". Any code that maps to no type is treated
            // as FAILURE, so only an explicit SUCCESS counts as success.
            final Constants.CallResponseType type = ArgUtils.argOrFallback(
                    Constants.CallResponseType.fromResponseCode(responseBundle.getInt("type")),
                    Constants.CallResponseType.FAILURE);
            if (Constants.CallResponseType.SUCCESS.equals(type)) {
                mPurchaseHandler.handleSuccess();
            } else {
                final String heading = responseBundle.getString("title");
                final String message = responseBundle.getString("message");
                // Only absent codes and action types get defaults. If heading or message is
                // missing, these codes are discarded and a null failure is sent instead.
                final String errorCode = ArgUtils.argOrFallback(responseBundle.getString("errorCode"),
                        AIV_CLIENT_DEFAULT_ERROR_CODE);
                final String errorActionType = ArgUtils.argOrFallback(responseBundle.getString("errorActionType"),
                        AIV_PURCHASE_DEFAULT_ERROR_TYPE);
                if (heading == null || message == null) {
                    onUnknownFailure();
                } else {
                    mPurchaseHandler.handleFailure(new PurchaseErrorResponse(heading, message, errorCode,
                            errorActionType));
                }
            }
        }

        /**
         * PurchaseHandler implementations must accept a null PurchaseErrorResponse; this is the
         * path in this class that sends one.
         */
        public void onUnknownFailure() {
            mPurchaseHandler.handleFailure(null);
        }
    }

    /**
     * A Runnable to execute purchase requests in a background thread
     */
    static class AidlBackgroundPurchaseRunnable implements Runnable {
        private final BlockingBindingConnection<AivPurchasingSdk> mServiceConnection;
        private final String mTitleId;
        private final String mOfferId;
        /**
         * Null when the caller gave no handler; it is then passed as null to purchaseV2, and
         * failures go unreported.
         */
        private final AidlPurchaseResponseHandler mResponseHandler;

        public AidlBackgroundPurchaseRunnable(
                final BlockingBindingConnection<AivPurchasingSdk> serviceConnection,
                final String titleId,
                final String offerId,
                final AidlPurchaseResponseHandler responseHandler) {
            mServiceConnection = ArgUtils.verifyNotNull(serviceConnection, "serviceConnection");
            mTitleId = ArgUtils.verifyNotNull(titleId, "titleId");
            mOfferId = ArgUtils.verifyNotNull(offerId, "offerId");
            mResponseHandler = responseHandler;
        }

        @Override
        public void run() {
            try {
                // Binds lazily when not connected, e.g. tryConnect() was never called.
                // getService() is a blocking call, one reason this runs off the main thread.
                if (!mServiceConnection.isConnected()) {
                    mServiceConnection.bind();
                }
                mServiceConnection.getService().purchaseV2(mTitleId, mOfferId, mResponseHandler);
            } catch (final RemoteException e) {
                Log.e("AmazonInstantVideoSDK", "RemoteException calling to the service", e);

                if (mResponseHandler != null) {
                    mResponseHandler.onUnknownFailure();
                }
            } catch (final InterruptedException e) {
                Log.e("AmazonInstantVideoSDK", "InterruptedException calling to the service", e);
            }
        }
    }
}
