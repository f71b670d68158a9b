package com.amazon.avod.sdk.purchasing;

/**
 * Receives the outcome of a purchase, on the main thread.
 */
public interface PurchaseHandler {
    /**
     * The app has a message to show about the purchase that is not its outcome.
     */
    void handleOutOfBandNotification(OutOfBandNotification notification);

    /**
     * The purchase went through.
     */
    void handleSuccess();

    /**
     * The purchase failed; the response is null when the app gave no details.
     */
    void handleFailure(PurchaseErrorResponse purchaseErrorResponse);
}
