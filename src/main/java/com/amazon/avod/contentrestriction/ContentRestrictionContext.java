/*
 * Gathers the facts that decide whether and how a parental-control PIN check runs for one
 * restricted action, in one object whose fields are all final. Callers start with newBuilder,
 * which takes the six values every context needs: title id, action type, activity, UI executor,
 * video material type and a supplier of the restriction wrapper. Optional flags and a known data
 * model are added through the builder setters, and build copies the builder's current values into
 * a new context. The getters then hand these values back, and isTimeRestricted works out its
 * answer from the data model when one was supplied.
 */
package com.amazon.avod.contentrestriction;

import android.app.Activity;

import com.amazon.atvplaybackdevice.types.VideoMaterialType;
import com.amazon.avod.core.ContentRestrictionDataModel;
import com.amazon.avod.core.ContentRestrictionWrapper;
import com.amazon.avod.core.constants.RestrictionType;
import com.amazon.avod.threading.activity.ActivityUiExecutor;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;

import javax.annotation.Nonnull;

/**
 * Provides explicit context to the ContentRestrictionStateMachine best to dictate whether it should launch
 * or not.
 *
 * This should be configured by the entry point, via {@link Builder}
 * The things you can configure are the combination of:
 *
 * Whether your title is a download or not
 * Whether there is a child profile
 * Whether you are doing Continuous Play
 * Whether this is a fling
 * The type of movie we're requesting
 * The dataModel for the title in question
 * The action type to be performed to be protecting
 * The activity the check is performed on.
 *
 */
public class ContentRestrictionContext {
    private final boolean mIsDownload;
    private final boolean mIsChildProfile;
    private final boolean mIsContinuousPlay;
    private final boolean mIsFling;
    /**
     * Absent unless the builder was given a model; isTimeRestricted then returns false.
     */
    private final Optional<ContentRestrictionDataModel> mDataModel;
    /**
     * Stored but never called here, so fetching the wrapper is left to whoever reads the context.
     */
    private final Supplier<ContentRestrictionWrapper> mDataModelRetriever;
    private final String mTitleId;
    private final VideoMaterialType mVideoMaterialType;
    private final RestrictedActionType mRestrictedActionType;
    private final Activity mActivity;
    private final ActivityUiExecutor mActivityUiExecutor;

    private ContentRestrictionContext(final boolean isDownload,
                                      final boolean isChild,
                                      final boolean isContinuousPlay,
                                      final boolean isFling,
                                      @Nonnull final Optional<ContentRestrictionDataModel> contentRestrictionDataModelOptional,
                                      @Nonnull final Supplier<ContentRestrictionWrapper> dataModelRetriever,
                                      @Nonnull final Activity activity,
                                      @Nonnull final ActivityUiExecutor activityUiExecutor,
                                      @Nonnull final RestrictedActionType restrictedActionType,
                                      @Nonnull final String titleId,
                                      @Nonnull final VideoMaterialType videoMaterialType) {
        mIsDownload = isDownload;
        mIsChildProfile = isChild;
        mIsContinuousPlay = isContinuousPlay;
        mIsFling = isFling;
        // These null checks repeat the builder's checks for the required values, and also cover
        // the Optional, which the builder always sets to absent or to a present value.
        mDataModel = Preconditions.checkNotNull(contentRestrictionDataModelOptional, "dataModel");
        mDataModelRetriever = Preconditions.checkNotNull(dataModelRetriever, "itemOptional");
        mActivity = Preconditions.checkNotNull(activity, "activity");
        mActivityUiExecutor = Preconditions.checkNotNull(activityUiExecutor, "activityUiExecutor");
        mRestrictedActionType = Preconditions.checkNotNull(restrictedActionType, "restrictedActionType");
        mTitleId = Preconditions.checkNotNull(titleId, "titleId");
        mVideoMaterialType = Preconditions.checkNotNull(videoMaterialType, "videoMaterialType");
    }

    public boolean isDownload() {
        return mIsDownload;
    }

    public boolean isChildProfile() {
        return mIsChildProfile;
    }

    public boolean isContinuousPlay() {
        return mIsContinuousPlay;
    }

    public boolean isFling() {
        return mIsFling;
    }

    /**
     * The isPresent test must come first: Guava's Optional.get throws IllegalStateException when
     * absent, so the short-circuit makes a context with no model return false instead of throwing.
     */
    public boolean isTimeRestricted() {
        // Otherwise the answer comes from RestrictionType.needsTimeRestrictedPinEntry applied to
        // the model's playback restriction.
        return mDataModel.isPresent() &&
               RestrictionType.needsTimeRestrictedPinEntry(mDataModel.get().getPlaybackRestriction());
    }

    @Nonnull
    public Optional<ContentRestrictionDataModel> getContentRestrictionDataModel() {
        return mDataModel;
    }

    @Nonnull
    public Supplier<ContentRestrictionWrapper> getDataModelRetriever() {
        return mDataModelRetriever;
    }

    @Nonnull
    public String getTitleId() {
        return mTitleId;
    }

    @Nonnull
    public VideoMaterialType getVideoMaterialType() {
        return mVideoMaterialType;
    }

    @Nonnull
    public RestrictedActionType getRestrictedActionType() {
        return mRestrictedActionType;
    }

    @Nonnull
    public Activity getActivity() {
        return mActivity;
    }

    @Nonnull
    public ActivityUiExecutor getActivityUiExecutor() {
        return mActivityUiExecutor;
    }

    /**
     * Takes only the values that have no default. The Builder constructor null-checks each one, so
     * a null argument fails here rather than later at build.
     */
    @Nonnull
    public static Builder newBuilder(
            @Nonnull String titleId,
            @Nonnull RestrictedActionType restrictedActionType,
            @Nonnull Activity activity,
            @Nonnull ActivityUiExecutor activityUiExecutor,
            @Nonnull VideoMaterialType videoMaterialType,
            @Nonnull final Supplier<ContentRestrictionWrapper> dataModelRetriever) {
        return new Builder(titleId, restrictedActionType, activity, activityUiExecutor, videoMaterialType, dataModelRetriever);
    }

    public static class Builder {
        /**
         * With no setter calls, a built context is not a download, not a child profile, not
         * continuous play and not a fling, and it has no data model.
         */
        private boolean mIsDownload = false;
        private boolean mIsChildProfile = false;
        private boolean mIsContinuousPlay = false;
        private boolean mIsFling = false;
        private Optional<ContentRestrictionDataModel> mContentRestrictionDataModelOptional  = Optional.absent();
        private final Activity mActivity;
        private final ActivityUiExecutor mActivityUiExecutor;
        private final String mTitleId;
        private final RestrictedActionType mRestrictedActionType;
        private final Supplier<ContentRestrictionWrapper> mDataModelRetriever;
        private final VideoMaterialType mVideoMaterialType;

        private Builder(@Nonnull String titleId,
                        @Nonnull RestrictedActionType restrictedActionType,
                        @Nonnull Activity activity,
                        @Nonnull ActivityUiExecutor activityUiExecutor,
                        @Nonnull VideoMaterialType videoMaterialType,
                        @Nonnull final Supplier<ContentRestrictionWrapper> dataModelRetriever) {
            mTitleId = Preconditions.checkNotNull(titleId, "titleId");
            mRestrictedActionType = Preconditions.checkNotNull(restrictedActionType, "RestrictedActionType");
            mActivity = Preconditions.checkNotNull(activity, "activity");
            mActivityUiExecutor = Preconditions.checkNotNull(activityUiExecutor, "activityUiExecutor");
            mVideoMaterialType = Preconditions.checkNotNull(videoMaterialType, "videoMaterialType");
            mDataModelRetriever = Preconditions.checkNotNull(dataModelRetriever, "dataModelRetriever");
        }

        public Builder setIsDownload(final boolean isDownload) {
            mIsDownload = isDownload;
            return this;
        }

        /**
         * Sets the child-profile flag that isChildProfile later returns.
         */
        public Builder setIsChild(final boolean isChild) { mIsChildProfile = isChild; return this; }

        public Builder setIsContinuousPlay(final boolean isContinuousPlay) {
            mIsContinuousPlay = isContinuousPlay;
            return this;
        }

        public Builder setIsFling(final boolean isFling) {
            mIsFling = isFling;
            return this;
        }

        /**
         * Guava's Optional.of throws NullPointerException on null. Calling this again replaces the
         * earlier model, and there is no setter that clears it back to absent.
         */
        public Builder setContentRestrictionDataModel(@Nonnull final ContentRestrictionDataModel contentRestrictionDataModel) {
            mContentRestrictionDataModelOptional = Optional.of(contentRestrictionDataModel);
            return this;
        }

        @Nonnull
        public ContentRestrictionContext build() {
            return new ContentRestrictionContext(
                    mIsDownload,
                    mIsChildProfile,
                    mIsContinuousPlay,
                    mIsFling,
                    mContentRestrictionDataModelOptional,
                    mDataModelRetriever,
                    mActivity,
                    mActivityUiExecutor,
                    mRestrictedActionType,
                    mTitleId,
                    mVideoMaterialType);
        }
    }
}
