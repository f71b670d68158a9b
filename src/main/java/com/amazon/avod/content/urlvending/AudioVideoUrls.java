package com.amazon.avod.content.urlvending;

import com.amazon.avod.media.framework.config.TimeShiftPolicyConfig;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Container class for a list of {@link ContentUrl} as well as other pertinent data.
 */
public class AudioVideoUrls {

    /**
     * Never empty: the constructor rejects an empty list, so index 0 is always present for callers
     * such as ContentUrlSelectorFactory.
     */
    private final ImmutableList<ContentUrl> mContentUrls;
    private final ImmutableList<AudioTrackMetadata> mAudioTrackMetadataList;
    @Nullable private final String mEncodeId;
    private final Map<String, String> mPlaybackSettingsOverride;
    @Nullable private final FailoverManager mFailoverManager;
    @Nullable private final ReturnedTitleRendition mReturnedTitleRendition;
    private final TimeShiftPolicyConfig mTimeShiftPolicyConfig;

    public AudioVideoUrls(
            @Nonnull final ImmutableList<ContentUrl> contentUrls,
            @Nonnull final ImmutableList<AudioTrackMetadata> audioTrackMetadataList,
            @Nullable final String encodeId,
            @Nonnull final Map<String, String> playbackSettingsOverride,
            @Nullable final FailoverManager failoverManager,
            @Nullable final ReturnedTitleRendition returnedTitleRendition
    ) {
        // Reads the TimeShiftPolicyConfig singleton; the package-private overload below lets tests
        // inject their own config instead.
        this(contentUrls, audioTrackMetadataList, encodeId, playbackSettingsOverride, failoverManager, returnedTitleRendition,
                TimeShiftPolicyConfig.getInstance());
    }

    @VisibleForTesting
    AudioVideoUrls(
            @Nonnull final ImmutableList<ContentUrl> contentUrls,
            @Nonnull final ImmutableList<AudioTrackMetadata> audioTrackMetadataList,
            @Nullable final String encodeId,
            @Nonnull final Map<String, String> playbackSettingsOverride,
            @Nullable final FailoverManager failoverManager,
            @Nullable final ReturnedTitleRendition returnedTitleRendition,
            @Nonnull final TimeShiftPolicyConfig timeShiftPolicyConfig
    ) {
        mContentUrls = Preconditions.checkNotNull(contentUrls, "ContentUrls cannot be null.");
        // An empty list fails with IllegalStateException (checkState), not
        // IllegalArgumentException.
        Preconditions.checkState(!contentUrls.isEmpty(), "ContentUrls cannot be empty.");
        mAudioTrackMetadataList = Preconditions.checkNotNull(audioTrackMetadataList, "audioTrackMetadataList");
        mEncodeId = encodeId;
        mPlaybackSettingsOverride = Preconditions.checkNotNull(playbackSettingsOverride, "playbackSettingsOverride");
        mFailoverManager = failoverManager;
        mReturnedTitleRendition = returnedTitleRendition;
        mTimeShiftPolicyConfig = Preconditions.checkNotNull(timeShiftPolicyConfig, "timeShiftPolicyConfig");
    }

    @Nonnull
    public ImmutableList<ContentUrl> getContentUrls() {
        return mContentUrls;
    }

    @Nonnull
    public ImmutableList<AudioTrackMetadata> getAudioTrackMetadataList() {
        return mAudioTrackMetadataList;
    }

    @Nonnull
    public Map<String, String> getPlaybackSettingsOverride() {
        return mPlaybackSettingsOverride;
    }

    @Nullable
    public String getEncodeId() {
        return mEncodeId;
    }

    @Nullable
    public FailoverManager getFailoverManager() {
        return mFailoverManager;
    }

    @Nullable
    public ReturnedTitleRendition getReturnedTitleRendition() {
        return mReturnedTitleRendition;
    }

    /**
     * Returns whether the session has a time-shift policy that restricts any of the play/pause or seek controls.
     * @return true if the strategy changed, false otherwise.
     */
    public boolean hasTimeShiftPolicyChanged() {
        // Needs a policy on the rendition. Without one this is false even when the configured
        // defaults disable controls. With a policy, it is also true when the override keys are
        // off, because each control check then returns false.
        return mReturnedTitleRendition != null &&
                mReturnedTitleRendition.getTimeShiftPolicy() != null &&
                (!isPlayPauseControlEnabled() || !isSeekBackwardEnabled() || !isSeekForwardEnabled());
    }

    /**
     * Returns the value of playPauseControlEnabled. If the override keys are disabled this returns false; without a
     * TimeShiftPolicy the configured default is returned.
     * @return whether the play/pause control should be enabled or not.
     */
    public boolean isPlayPauseControlEnabled() {
        // Both the global player-control key and this control's key must be on; otherwise false,
        // whatever the policy or default says. When enabled, a policy on the rendition takes
        // precedence over the configured default.
        if (mTimeShiftPolicyConfig.isPlayerControlOverrideKeyEnabled() && mTimeShiftPolicyConfig.isPlayPauseOverrideKeyEnabled()) {
            if (mReturnedTitleRendition == null || mReturnedTitleRendition.getTimeShiftPolicy() == null) {
                return mTimeShiftPolicyConfig.isPlayPauseEnabled();
            } else {
                return mReturnedTitleRendition.getTimeShiftPolicy().isPlayPauseControlEnabled();
            }
        }

        return false;
    }

    /**
     * Returns the value of seekBackwardEnabled. If the override keys are disabled this returns false; without a
     * TimeShiftPolicy the configured default is returned.
     * @return whether the seekbackward control should be enabled or not.
     */
    public boolean isSeekBackwardEnabled() {
        // Same gating as isPlayPauseControlEnabled, using the seek-backward override key.
        if (mTimeShiftPolicyConfig.isPlayerControlOverrideKeyEnabled() && mTimeShiftPolicyConfig.isSeekBackwardOverrideKeyEnabled()) {
            if (mReturnedTitleRendition == null || mReturnedTitleRendition.getTimeShiftPolicy() == null) {
                return mTimeShiftPolicyConfig.isSeekBackwardEnabled();
            } else {
                return mReturnedTitleRendition.getTimeShiftPolicy().isSeekBackwardEnabled();
            }
        }

        return false;
    }

    /**
     * Returns the value of seekForwardEnabled. If the override keys are disabled this returns false; without a
     * TimeShiftPolicy the configured default is returned.
     * @return whether the seekforward should be enabled or not.
     */
    public boolean isSeekForwardEnabled() {
        // Same gating as isPlayPauseControlEnabled, using the seek-forward override key.
        if (mTimeShiftPolicyConfig.isPlayerControlOverrideKeyEnabled() && mTimeShiftPolicyConfig.isSeekForwardOverrideKeyEnabled()) {
            if (mReturnedTitleRendition == null || mReturnedTitleRendition.getTimeShiftPolicy() == null) {
                return mTimeShiftPolicyConfig.isSeekForwardEnabled();
            } else {
                return mReturnedTitleRendition.getTimeShiftPolicy().isSeekForwardEnabled();
            }
        }


        return false;
    }

    @Override
    public String toString() {
        // The time-shift config is not included in this output.
        return MoreObjects.toStringHelper(this)
                .add("urls", mContentUrls)
                .add("encodeId", mEncodeId)
                .add("audioTrackMetadataList", mAudioTrackMetadataList)
                .add("playbackSettingsOverride", mPlaybackSettingsOverride)
                .add("failoverManager", mFailoverManager)
                .add("returnedTitleRendition", mReturnedTitleRendition)
                .toString();
    }

    @Nullable
    public String getAuditPingUrl(@Nonnull final String adAgencyName) {
        Preconditions.checkNotNull(adAgencyName, "adAgencyName");

        // Returns null when there is no rendition, no ping list, or no matching agency. The first
        // match in list order wins.
        if (mReturnedTitleRendition != null) {
            final ImmutableList<AuditPing> auditPings = mReturnedTitleRendition.getAuditPings();
            if (auditPings != null) {
                for (final AuditPing auditPing : auditPings) {
                    // Called on adAgencyName, which is checked non-null above, so a ping with a
                    // null agency just fails to match instead of throwing.
                    if (adAgencyName.equalsIgnoreCase(auditPing.getAdReportingAgency())) {
                        return auditPing.getUrl();
                    }
                }
            }
        }

        return null;
    }
}
