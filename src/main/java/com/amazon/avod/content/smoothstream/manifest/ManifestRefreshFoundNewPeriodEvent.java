package com.amazon.avod.content.smoothstream.manifest;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Posted when a live manifest refresh brings a period that the previous manifest did not have;
 * it names the lowest new period id and the stream it was found in.
 */
public class ManifestRefreshFoundNewPeriodEvent {
    private final String mPeriodId;
    private final StreamType mStreamType;
    private final String mLanguage;

    public ManifestRefreshFoundNewPeriodEvent(@Nonnull final String periodId, @Nonnull final StreamType streamType,
            @Nullable final String language) {
        mPeriodId = Preconditions.checkNotNull(periodId, "periodId");
        mStreamType = Preconditions.checkNotNull(streamType, "streamType");
        mLanguage = language;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("periodId", mPeriodId).add("streamType", mStreamType).add("language", mLanguage).toString();
    }
}
