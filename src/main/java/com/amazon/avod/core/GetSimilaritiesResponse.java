/*
 * Holds the result of a similarity query: an immutable list of cover-art title models and an
 * optional localized carousel label, both of which can be carried across Android parcels. The
 * public constructor rejects null arguments. The private parcel constructor rebuilds the same two
 * fields, reading them in the order writeToParcel writes them: the label string first, then the
 * typed list.
 */
package com.amazon.avod.core;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;

public class GetSimilaritiesResponse implements Parcelable {
    private final ImmutableList<CoverArtTitleModel> mItemList;
    private final Optional<String> mSimsCarouselLabel;

    /**
     * Constructor for immutable SIMS information bundle.
     *
     * @param itemList         List of items that match a similarity query.
     * @param carouselLabel Localized label to display for the SIMs carousel.
     */
    public GetSimilaritiesResponse(@Nonnull final ImmutableList<CoverArtTitleModel> itemList,
                                   @Nonnull final Optional<String> carouselLabel) {
        mItemList = Preconditions.checkNotNull(itemList, "itemList");
        mSimsCarouselLabel = Preconditions.checkNotNull(carouselLabel, "carouselLabel");
    }

    public Optional<String> getSimsCarouselLabel() {
        return mSimsCarouselLabel;
    }

    public ImmutableList<CoverArtTitleModel> getSimsItemList() {
        return mItemList;
    }


    @Override
    public String toString() {
      if (mItemList == null) {
          return "empty";
      }
      return String.format(Locale.US, "%d items: %s", mItemList.size(), TextUtils.join(", ", mItemList));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@Nonnull final Parcel out, final int flags) {
        // A missing label is written as a null string, which the parcel constructor turns back
        // into an absent Optional.
        out.writeString(mSimsCarouselLabel.orNull());
        out.writeTypedList(mItemList);
    }

    /**
     * Android finds this field by name when it recreates responses from a parcel; it hands the
     * parcel to the private constructor.
     */
    public static final Parcelable.Creator<GetSimilaritiesResponse> CREATOR = new Parcelable.Creator<GetSimilaritiesResponse>() {
        @Override
        public GetSimilaritiesResponse createFromParcel(@Nonnull final Parcel in) {
            return new GetSimilaritiesResponse(in);
        }

        @Override
        public GetSimilaritiesResponse[] newArray(final int size) {
            return new GetSimilaritiesResponse[size];
        }
    };

    private GetSimilaritiesResponse(@Nonnull final Parcel in) {
        mSimsCarouselLabel = Optional.fromNullable(in.readString());

        final List<CoverArtTitleModel> resultList = new ArrayList<>();
        // The parcel is read through CoverArtTitleModel.CREATOR into a mutable list, and that list
        // is then copied into an immutable one, so the field never holds the list the parcel
        // filled.
        in.readTypedList(resultList, CoverArtTitleModel.CREATOR);
        mItemList = ImmutableList.copyOf(resultList);
    }
}
