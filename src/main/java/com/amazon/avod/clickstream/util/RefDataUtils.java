package com.amazon.avod.clickstream.util;

import android.content.Intent;

import com.amazon.avod.clickstream.ClickstreamConstants;
import com.amazon.avod.clickstream.RefData;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reads the clickstream {@link RefData} an activity was started with from its intent.
 */
public final class RefDataUtils {
    /** Extra holding the whole {@link RefData} (a Parcelable). */
    private static final String EXTRA_REF_DATA = "refData";
    /** Extra holding only a ref marker. */
    private static final String EXTRA_REF_MARKER = "refMarker";

    private RefDataUtils() {
    }

    /**
     * @return the intent's RefData; else one made from its ref marker; null when it carries neither
     */
    @Nullable
    public static RefData getRefData(@Nonnull final Intent intent) {
        Preconditions.checkNotNull(intent, "intent");
        final RefData refData = intent.getParcelableExtra(EXTRA_REF_DATA);
        if (refData != null) {
            return refData;
        }
        final String refMarker = intent.getStringExtra(EXTRA_REF_MARKER);
        return refMarker == null ? null : RefData.fromRefMarker(refMarker);
    }

    /**
     * @return the ref marker in the RefData's analytics, or null without a RefData or marker
     */
    @Nullable
    public static String getRefMarker(@Nullable final RefData refData) {
        return refData == null ? null : refData.getAnalytics().get(ClickstreamConstants.SingleApiCallParams.REF_MARKER);
    }
}
