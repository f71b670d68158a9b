/*
 * Holds, as an immutable value read and written by Jackson, seven optional fields the playback
 * resources service reports for a title. Each getter carries the same JSON name as its constructor
 * parameter, so serializing an instance writes back the same properties it was read from. toString
 * lists six of the fields, leaving out the audit pings.
 */
package com.amazon.avod.content.urlvending;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nullable;

/**
 * What the playback resources service says it returned for a title: its qualities, material
 * type, ids, audit pings and time shift policy. Any of them may be missing.
 */
public class ReturnedTitleRendition {
    private final String mAudioQuality;
    private final String mContentId;
    private final String mVideoQuality;
    private final String mVideoMaterialType;
    private final String mTitleId;
    private final ImmutableList<AuditPing> mAuditPings;
    private final TimeShiftPolicy mTimeShiftPolicy;

    /**
     * Jackson maps each named property to its parameter; an absent property arrives as null and is
     * stored as null, with no default put in its place.
     */
    @JsonCreator
    public ReturnedTitleRendition(@JsonProperty("audioQuality") @Nullable final String audioQuality,
            @JsonProperty("contentId") @Nullable final String contentId,
            @JsonProperty("videoQuality") @Nullable final String videoQuality,
            @JsonProperty("videoMaterialType") @Nullable final String videoMaterialType,
            @JsonProperty("titleId") @Nullable final String titleId,
            @JsonProperty("auditPings") @Nullable final List<AuditPing> auditPings,
            @JsonProperty("timeShiftPolicy") @Nullable final TimeShiftPolicy timeShiftPolicy) {
        mAudioQuality = audioQuality;
        mContentId = contentId;
        mVideoQuality = videoQuality;
        mVideoMaterialType = videoMaterialType;
        mTitleId = titleId;
        // The pings are copied into an ImmutableList, so later changes to the caller's list do not
        // show here; a null list stays null rather than becoming empty, and a list holding a null
        // element makes copyOf throw.
        mAuditPings = auditPings == null ? null : ImmutableList.copyOf(auditPings);
        mTimeShiftPolicy = timeShiftPolicy;
    }

    @JsonProperty("audioQuality")
    @Nullable
    public String getAudioQuality() {
        return mAudioQuality;
    }

    @JsonProperty("contentId")
    @Nullable
    public String getContentId() {
        return mContentId;
    }

    @JsonProperty("videoQuality")
    @Nullable
    public String getVideoQuality() {
        return mVideoQuality;
    }

    @JsonProperty("videoMaterialType")
    @Nullable
    public String getVideoMaterialType() {
        return mVideoMaterialType;
    }

    @JsonProperty("titleId")
    @Nullable
    public String getTitleId() {
        return mTitleId;
    }

    /**
     * Returns the stored immutable copy, or null when the response had no audit pings.
     */
    @JsonProperty("auditPings")
    @Nullable
    public ImmutableList<AuditPing> getAuditPings() {
        return mAuditPings;
    }

    @JsonProperty("timeShiftPolicy")
    @Nullable
    public TimeShiftPolicy getTimeShiftPolicy() {
        return mTimeShiftPolicy;
    }

    @Override
    public String toString() {
        // Audit pings are left out of this text.
        return MoreObjects.toStringHelper(this)
                .add("titleId", mTitleId)
                .add("contentId", mContentId)
                .add("videoQuality", mVideoQuality)
                .add("audioQuality", mAudioQuality)
                .add("videoMaterialType", mVideoMaterialType)
                .add("timeShiftPolicy", mTimeShiftPolicy)
                .toString();
    }
}
