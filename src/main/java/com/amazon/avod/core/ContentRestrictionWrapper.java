/*
 * Carries the outcome of fetching content restriction data: exactly one of a data model or a media
 * error code is present, depending on which constructor was used.
 */
package com.amazon.avod.core;

import com.amazon.avod.media.error.MediaErrorCode;
import com.google.common.base.Optional;

import javax.annotation.Nonnull;

public class ContentRestrictionWrapper {
    private final Optional<ContentRestrictionDataModel> mDataModel;
    private final Optional<MediaErrorCode> mError;

    /**
     * Neither constructor checks its argument itself, so Optional.of throws NullPointerException
     * on a null input.
     */
    public ContentRestrictionWrapper(@Nonnull final MediaErrorCode mediaErrorCode) {
        this.mDataModel = Optional.absent();
        this.mError = Optional.of(mediaErrorCode);
    }

    public ContentRestrictionWrapper(@Nonnull final ContentRestrictionDataModel dataModel) {
        this.mDataModel = Optional.of(dataModel);
        this.mError = Optional.absent();
    }

    @Nonnull
    public Optional<ContentRestrictionDataModel> getDataModel() {
        return mDataModel;
    }

    @Nonnull
    public Optional<MediaErrorCode> getError() {
        return mError;
    }
}
