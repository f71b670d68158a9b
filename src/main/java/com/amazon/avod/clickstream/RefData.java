/*
 * Holds clickstream reference data as an immutable string map keyed by parameter names such as
 * refMarker, plus optional A9 analytics and an optional JSON payload kept in text form. Instances
 * come from the static factories, which all go through Builder, or from modifyRefMarker, which
 * copies an instance with a rewritten refMarker. All three fields take part in parceling, equality
 * and hashing. The JSON text is parsed into a JSONObject only when getJsonValues is called.
 */
package com.amazon.avod.clickstream;

import android.os.Parcel;
import android.os.Parcelable;

import com.amazon.avod.clickstream.api.A9Analytics;
import com.amazon.avod.clickstream.util.RefMarkerUtils;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.ParcelUtils;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clickstream reference data: the refMarker analytics map, optional A9 analytics and optional
 * JSON values.
 */
public class RefData implements Parcelable, Serializable {

    // Analytics map, including the refMarker.
    private final ImmutableMap<String, String> mAnalytics;
    /**
     * Optional; this is null when no A9 analytics were supplied.
     */
    private final A9Analytics mA9Analytics;
    /**
     * Stored as JSON text rather than as a JSONObject, so equality compares text and the value
     * parcels as a plain string. Null or empty means there are no JSON values.
     */
    private final String mJsonString;

    /**
     * Creates a RefData holding only the given refMarker.
     *
     * @param refMarker The refMarker string
     * @return A RefData instance with refMarker set
     */
    @Nonnull
    public static RefData fromRefMarker(@Nonnull final String refMarker) {
        return RefData.builder(refMarker).build();
    }

    @Nonnull
    public static RefData fromA9Analytics(@Nonnull final String refMarker, @Nullable final A9Analytics a9Analytics) {
        return RefData.builder(refMarker).withA9Analytics(a9Analytics).build();
    }

    /**
     * Construct a RefData from given analytics map.
     *
     * @param analytics the analytics map
     * @return  RefData instance
     */
    @JsonCreator
    @Nonnull
    public static RefData fromAnalytics(@Nonnull ImmutableMap<String, String> analytics) {
        return RefData.builder(analytics).build();
    }

    /**
     * Construct a Builder from raw refMarker.
     *
     * @param refMarker raw ref
     * @return  builder
     */
    @Nonnull
    public static Builder builder(@Nonnull final String refMarker) {
        // The map holds a single entry, from refMarker to the given string. ImmutableMap.of throws
        // NullPointerException on a null refMarker.
        return new Builder(ImmutableMap.of(ClickstreamConstants.SingleApiCallParams.REF_MARKER, refMarker));
    }

    /**
     * Construct a Builder from analytics map.
     *
     * @param analytics ref analytics
     * @return builder
     */
    @Nonnull
    public static Builder builder(@Nonnull final ImmutableMap<String, String> analytics) {
        return new Builder(analytics);
    }

    /**
     * Construct a builder from a pre-existing RefData. Useful, for example, to allow
     * constructing a new instance with slightly modified data while leaving the original
     * instance intact.
     *
     * @param data base data
     * @return  builder
     */
    @Nonnull
    public static Builder builder(@Nonnull final RefData data) {
        // The builder starts from all three fields of data, so calling build() with no changes
        // yields an equal instance.
        return new Builder(data);
    }

    @Nonnull
    public static RefData modifyRefMarker(@Nonnull final RefData data,
            @Nonnull final String prefix, @Nonnull final String suffix) {
        Preconditions.checkNotNull(data, "refData");
        Preconditions.checkNotNull(prefix, "prefix");
        Preconditions.checkNotNull(suffix, "suffix");

        // The LinkedHashMap copy keeps the original key order, which ImmutableMap.copyOf then
        // preserves.
        final Map<String, String> mutableAnalytics =
                Maps.newLinkedHashMap(data.mAnalytics);

        // The inner join combines prefix with the existing refMarker, and the outer join combines
        // that result with suffix. All other map entries are left as they were.
        mutableAnalytics.put(ClickstreamConstants.SingleApiCallParams.REF_MARKER,
                             RefMarkerUtils.join(
                                     RefMarkerUtils.join(
                                                 prefix,
                                                 mutableAnalytics.get(ClickstreamConstants.SingleApiCallParams.REF_MARKER)), suffix)
                             );

        // A new instance shares the optional fields with the source, so the source RefData stays
        // unchanged.
        return new RefData(ImmutableMap.copyOf(mutableAnalytics), data.mA9Analytics, data.mJsonString);
    }

    private RefData(@Nonnull final ImmutableMap<String, String> refAnalytics,
                    @Nullable final A9Analytics a9Analytics,
                    @Nullable final String jsonString) {
        // Only the map is required; the A9 analytics and the JSON text may be null.
        mAnalytics = Preconditions.checkNotNull(refAnalytics, "analytics");
        mA9Analytics = a9Analytics;
        mJsonString = jsonString;
    }

    /**
     * @return raw analytics
     */
    @Deprecated
    @Nonnull
    public ImmutableMap<String, String> getAnalytics() {
        return mAnalytics;
    }

    /**
     * @return raw A9 analytics
     */
    @Deprecated
    @Nullable
    public A9Analytics getA9Analytics() {
        return mA9Analytics;
    }

    /**
     * @return raw JSON values
     */
    @Deprecated
    @Nonnull
    public JSONObject getJsonValues() {
        // Starts empty, so callers always get a non-null object, including on a parse failure,
        // where only a warning is logged. Each call parses again and returns a new object, so
        // editing the result does not alter this RefData.
        JSONObject jsonObject = new JSONObject();
        if (!Strings.isNullOrEmpty(mJsonString)) {
            try {
                jsonObject = new JSONObject(mJsonString);
            } catch (final JSONException e) {
                DLog.warnf("Couldn't create a JSONObject from the jsonString provided. Values: %s", mJsonString);
            }
        }
        return jsonObject;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        // Uses instanceof rather than PageAction's exact-class check, so subclass instances can
        // compare equal.
        if (!(obj instanceof RefData)) {
            return false;
        }

        final RefData other = (RefData) obj;
        return Objects.equal(mAnalytics, other.mAnalytics)
                && Objects.equal(mA9Analytics, other.mA9Analytics)
                && Objects.equal(mJsonString, other.mJsonString)
                ;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mAnalytics, mA9Analytics, mJsonString);
    }

    @Override
    public String toString() {
        // Only the refMarker and the map size are shown, not the other analytics entries.
        final String refMarker = mAnalytics.get(ClickstreamConstants.SingleApiCallParams.REF_MARKER);
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("ref", refMarker)
                .add("analyticsSize", mAnalytics.size())
                .add("a9Analytics", mA9Analytics)
                .add("jsonValues", mJsonString)
                .toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The write order must match the reads in CREATOR: the map, then the A9 parcelable, then
        // the JSON string.
        dest.writeMap(mAnalytics);
        dest.writeParcelable(mA9Analytics, flags);
        dest.writeString(mJsonString);
    }

    public static final Creator<RefData> CREATOR = new Creator<RefData>() {
        @Override
        public RefData createFromParcel(final Parcel source) {
            final ImmutableMap<String, String> analytics = ParcelUtils.readImmutableMap(source, String.class, String.class);
            // Passes the A9Analytics class loader so the parcelable class can be resolved while
            // unparceling.
            final A9Analytics a9Analytics = source.readParcelable(A9Analytics.class.getClassLoader());
            final String jsonString = source.readString();
            // If the map reads back as null, null is returned instead of a RefData, because the
            // constructor requires a map.
            return analytics != null ? new RefData(analytics, a9Analytics, jsonString) : null;
        }

        @Override
        public RefData[] newArray(final int size) {
            return new RefData[size];
        }
    };

    /**
     * Builder for {@link RefData} since there's a lot of complex optional params.
     */
    public static class Builder {
        private final ImmutableMap<String, String> mAnalytics;
        private A9Analytics mA9Analytics;
        private String mJsonString;

        private Builder (@Nonnull final ImmutableMap<String, String> analytics) {
            // Only the map is required here; the optional fields stay null until their with
            // methods set them.
            mAnalytics = Preconditions.checkNotNull(analytics, "analytics");
        }


        private Builder(@Nonnull final RefData refData) {
            mAnalytics = refData.mAnalytics;
            mA9Analytics = refData.mA9Analytics;
            mJsonString = refData.mJsonString;
        }

        @Nonnull
        public Builder withA9Analytics(@Nullable final A9Analytics a9Analytics) {
            mA9Analytics = a9Analytics;
            return this;
        }

        @Nonnull
        public Builder withJsonValues(@Nonnull final JSONObject jsonValues) {
            // The JSON is frozen as text at this point, so later changes to jsonValues are not
            // seen by this builder or by the RefData it builds.
            mJsonString = Preconditions.checkNotNull(jsonValues.toString(), "jsonValues");
            return this;
        }

        @Nonnull
        public RefData build() {
            // Each call creates a new instance from the builder's current fields, so one builder
            // can produce several RefData values.
            return new RefData(mAnalytics, mA9Analytics, mJsonString);
        }
    }
}
