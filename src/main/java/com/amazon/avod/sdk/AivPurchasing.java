package com.amazon.avod.sdk;

import static com.amazon.avod.sdk.internal.ArgUtils.verifyNotNull;

import android.content.Context;
import android.util.Log;

import com.amazon.avod.sdk.internal.purchasing.PurchaseConnection;
import com.amazon.avod.sdk.purchasing.PurchaseHandler;

import javax.annotation.Nonnull;

/**
 * This is a wrapper for the Purchase features
 */
public class AivPurchasing {

    /**
     * Purchase connection object
     */
    private final PurchaseConnection mPurchaseConnection;

    /**
     * Constructor is package private; restricting construction to AmazonInstantVideo
     *
     * @param context           to use to bind to client
     * @param connectionListener Connection callbacks
     */
    @SuppressWarnings("checkstyle:HiddenField")
    AivPurchasing(@Nonnull final Context context,
                  @Nonnull final ConnectionListener connectionListener) {
        // The context is only handed to the connection; this class does not keep it.
        verifyNotNull(context, "context must not be null");
        verifyNotNull(connectionListener, "connectionListener must not be null");

        mPurchaseConnection = new PurchaseConnection(context, connectionListener);
    }

    /**
     * Attempt to connect to the Amazon Instant Video app purchasing functions.
     * <p>
     * This method should be called by the parent application.
     *
     * @return the result of the connection attempt
     */
    public boolean connect() {
        return mPurchaseConnection.tryConnect();
    }

    /**
     * Returns whether the SDK is currently connected to Amazon Instant Video
     *
     * @return true if the SDK is currently connected to Amazon Instant Video
     */
    public boolean isConnected() {
        return mPurchaseConnection.isConnected();
    }

    /**
     * Cleanup objects and unbind from service if necessary.
     * This method should be called by the parent application.
     */
    public void cleanup() {
        mPurchaseConnection.disconnect();
    }

    /**
     * Start purchase for a video
     * @param id       of the video
     * @param purchaseHandler the callback to handle purchase result
     * @throws AppNotConnectedException if your ConnectionListener did not receive notification
     *                                  it is connected.
     * @return true if purchase was initiated.
     */
    public boolean purchase(@Nonnull String id, @Nonnull PurchaseHandler purchaseHandler) throws AppNotConnectedException {
        // With a single id, the same value is sent as both the legacy identifier and the current
        // one.
        return purchase(id, id, purchaseHandler);
    }

    /**
     * Start purchase for a video
     * @param deprecatedId legacy identifier of the video
     * @param id       of the video
     * @param purchaseHandler the callback to handle purchase result
     * @throws AppNotConnectedException if your ConnectionListener did not receive notification
     *                                  it is connected.
     * @return true if purchase was initiated.
     */
    public boolean purchase(@Nonnull String deprecatedId, @Nonnull String id,
            @Nonnull PurchaseHandler purchaseHandler) throws AppNotConnectedException {
        // Only the connection state is checked before the request is handed over.
        verifyIsConnected();
        Log.i(AmazonInstantVideo.TAG, "Purchase called in ClientSDK");
        mPurchaseConnection.purchase(deprecatedId, id, purchaseHandler);
        // true means the request was passed on. A disconnected SDK throws rather than returning
        // false.
        return true;
    }

    /**
     * Verify that we're currently connected to AIV.
     *
     * @throws AppNotConnectedException if not yet connected.
     */
    private void verifyIsConnected() throws AppNotConnectedException {
        // Shared precondition for both purchase overloads.
        if (!isConnected()) {
            throw new AppNotConnectedException();
        }
    }
}
