package com.amazon.avod.readynow;

/**
 * Told of each ReadyNow item whose license ReadyNow released, then of the end of the release.
 */
public interface ReleaseLicenseCallback {
    void onItemDeleteComplete(long readyNowId, boolean hasError);

    void onDeleteOperationComplete();
}
