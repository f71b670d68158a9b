package com.amazon.avod.media.download.error;

import com.amazon.avod.media.error.MediaErrorCode;

import javax.annotation.Nonnull;

/**
 * Errors of the purchase behind a download. Told apart by name, like StandardErrorCode.
 */
public enum PurchaseErrorCode implements MediaErrorCode {
    PURCHASE_CHARGE_ERROR;

    @Override
    @Nonnull
    public String getName() {
        return name();
    }

    @Override
    public int getNumber() {
        return 0;
    }

    @Override
    @Nonnull
    public String toReportableString() {
        return name();
    }
}
