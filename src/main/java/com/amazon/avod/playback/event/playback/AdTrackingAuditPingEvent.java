/*
 * Bundles what an ad tracking audit ping needs: the playback position it applies to, the ping URL,
 * and four optional identifiers for the consumption, ad agency, user watch session and primitive
 * session. It does not extend PlaybackEvent, so it keeps its own position field.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.google.common.base.Preconditions;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class AdTrackingAuditPingEvent {
    @Nonnull private final TimeSpan mPlaybackPosition;
    @Nonnull private final String mAuditPingUrl;
    @Nullable private final String mConsumptionId;
    @Nullable private final String mAdAgency;
    @Nullable private final String mUserWatchSessionId;
    @Nullable private final String mPrimitiveSessionId;

    public AdTrackingAuditPingEvent(@Nonnull final TimeSpan playbackPosition, @Nonnull final String auditPingUrl, @Nullable final String consumptionId, @Nullable final String adAgency, @Nullable final String userWatchSessionId, @Nullable final String primitiveSessionId) {
        // Position and URL are checked first and throw NullPointerException when null, before any
        // optional field is set. Each of the four identifiers may be null and is stored unchanged.
        mPlaybackPosition = Preconditions.checkNotNull(playbackPosition, "playbackPosition");
        mAuditPingUrl = Preconditions.checkNotNull(auditPingUrl, "auditPingUrl");
        mConsumptionId = consumptionId;
        mAdAgency = adAgency;
        mUserWatchSessionId = userWatchSessionId;
        mPrimitiveSessionId = primitiveSessionId;
    }

    @Nonnull
    public TimeSpan getPlaybackPosition() {
        return mPlaybackPosition;
    }

    @Nonnull
    public String getAuditPingUrl() {
        return mAuditPingUrl;
    }

    @Nullable
    public String getConsumptionId() {
        return mConsumptionId;
    }

    @Nullable
    public String getAdAgency() {
        return mAdAgency;
    }

    @Nullable
    public String getUserWatchSessionId() {
        return mUserWatchSessionId;
    }

    @Nullable
    public String getPrimitiveSessionId() {
        return mPrimitiveSessionId;
    }
}
