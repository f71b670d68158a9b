package com.amazon.avod.profile.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.io.Serializable;

import javax.annotation.Nonnull;

/** See {@link ProfileModel} */
public class AvatarUrls implements Serializable {
    private final String mRound;
    private final String mSquare;

    /**
     * Built by Jackson. Both URLs are mandatory, so a response lacking the "round" or "square" key
     * fails to deserialize instead of yielding a null URL.
     */
    @JsonCreator
    AvatarUrls(@JsonProperty("round") @Nonnull final String round,
                 @JsonProperty("square") @Nonnull final String square) {
        mRound = Preconditions.checkNotNull(round, "round");
        mSquare = Preconditions.checkNotNull(square, "square");
    }

    /**
     * @return the url for retrieving the image as a circular figure instead of a square.
     * @see #getSquareAvatarUrl()
     */
    @Nonnull
    public String getRoundAvatarUrl() {
        return mRound;
    }


    /**
     * @return the url for retrieving the square image.
     * @see #getRoundAvatarUrl()
     */
    @Nonnull
    public String getSquareAvatarUrl() {
        return mSquare;
    }
}
