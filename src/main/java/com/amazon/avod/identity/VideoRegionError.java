package com.amazon.avod.identity;

import com.amazon.avod.core.MissingAuthTokenException;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Why a household has no video region: the service's answer lacked a part, or the region could
 * not be retrieved (NOT_RETRIEVED, with a suffix naming the network failure when one caused it).
 */
public enum VideoRegionError {
    MISSING_VCR,
    MISSING_AV_MARKETPLACE,
    MISSING_VCR_AND_AV_MARKETPLACE,
    NOT_RETRIEVED,
    /** Socket timeout. */
    NOT_RETRIEVED_STE,
    /** Other socket failure. */
    NOT_RETRIEVED_SE,
    /** Unknown host. */
    NOT_RETRIEVED_UHE,
    /** No auth token. */
    NOT_RETRIEVED_MATE;

    /** Picks the reason from the first cause in the chain that names one. */
    @Nonnull
    public static VideoRegionError fromException(@Nullable final Throwable exception) {
        for (Throwable t = exception; t != null; t = t.getCause()) {
            if (t instanceof SocketTimeoutException) {
                return NOT_RETRIEVED_STE;
            } else if (t instanceof UnknownHostException) {
                return NOT_RETRIEVED_UHE;
            } else if (t instanceof SocketException) {
                return NOT_RETRIEVED_SE;
            } else if (t instanceof MissingAuthTokenException) {
                return NOT_RETRIEVED_MATE;
            }
            if (t.getCause() == t) {
                break;
            }
        }
        return NOT_RETRIEVED;
    }
}
