package com.amazon.avod.playback.smoothstream.diagnostics;

import com.amazon.avod.media.TimeSpan;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The playback failed over from one CDN to another at this time, by the given failover rule.
 */
public class CdnSwitchedDataPoint extends DataPoint {
    private final String mOldCdn;
    private final String mNewCdn;
    private final String mFailoverRuleId;

    public CdnSwitchedDataPoint(@Nonnull final TimeSpan timeStamp, @Nullable final String oldCdn,
            @Nullable final String newCdn, @Nullable final String failoverRuleId) {
        super(timeStamp);
        mOldCdn = oldCdn;
        mNewCdn = newCdn;
        mFailoverRuleId = failoverRuleId;
    }

    @Nullable
    public String getNewCdn() {
        return mNewCdn;
    }
}
