/*
 * Carries playback settings besides the spec. These are a watch session id, which is always
 * non-null once built, an optional ad treatment made of offer type and customer id, and an
 * optional client id. The Builder turns empty strings into null and, on build, replaces a missing
 * session id with a random UUID. containsAds and the client-id check are derived only from which
 * optional fields are set.
 */
package com.amazon.avod.media.playback;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Contains options that don't affect the {@link VideoSpecification} which describes the requested video,
 * but still pertain to the playback.
 */
public class VideoOptions {
    /**
     * The value is never null, because build fills in a random UUID when no session id was given.
     */
    private final String mUserWatchSessionId;
    private final String mCustomerDirectedId;
    private final String mOfferType;
    private final String mClientId;

    private VideoOptions(@Nonnull final String userWatchSessionId,
                         @Nullable final String customerDirectedId,
                         @Nullable final String offerType,
                         @Nullable final String clientId){
        mUserWatchSessionId = userWatchSessionId;
        mCustomerDirectedId = customerDirectedId;
        mOfferType = offerType;
        mClientId = clientId;
    }

    @Nonnull
    public String getUserWatchSessionId() {
        return mUserWatchSessionId;
    }

    @Nullable
    public String getCustomerDirectedId() {
        return mCustomerDirectedId;
    }

    @Nullable
    public String getOfferType() {
        return mOfferType;
    }

    /**
     * setAdTreatment is the only setter that sets the offer type, so this is true exactly when ad
     * treatment was applied.
     */
    public boolean containsAds() {
        return mOfferType != null;
    }

    @Override
    public String toString() {
        // The client id is left out of the string form.
        return MoreObjects.toStringHelper(getClass())
                .add("mOfferType", mOfferType)
                .add("mCustomerDirectedId", mCustomerDirectedId)
                .add("mUserWatchSessionId", mUserWatchSessionId)
                .toString();
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null || !(obj instanceof VideoOptions)) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        final VideoOptions other = (VideoOptions) obj;
        // mClientId takes part in neither equals nor hashCode, so two options that differ only in
        // client id compare equal.
        return  Objects.equal(mOfferType, other.mOfferType)
                && Objects.equal(mCustomerDirectedId, other.mCustomerDirectedId)
                && Objects.equal(mUserWatchSessionId, other.mUserWatchSessionId);

    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mOfferType, mCustomerDirectedId, mUserWatchSessionId);
    }

    /**
     * Each call draws a new random UUID, so two default options have different session ids and are
     * not equal.
     */
    public static VideoOptions newDefaultOptions() {
        return newBuilder().build();
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String mUserWatchSessionId = null;
        private String mCustomerDirectedId = null;
        private String mOfferType = null;
        private String mClientId = null;

        private Builder() {  }

        /**
         * Sets the WatchSession (analytic token) to use for this playback.
         */
        @Nonnull
        public Builder setUserWatchSessionId(@Nullable final String userWatchSessionId) {
            // An empty string becomes null here, so build treats it like an unset id: "" produces
            // a random UUID, while "abc" is kept as is.
            this.mUserWatchSessionId = Strings.emptyToNull(userWatchSessionId);
            return this;
        }

        /**
         * Sets the ad treatment data (offerType and customerDirectedId) for this playback.
         */
        public Builder setAdTreatment(@Nonnull final String offerType, @Nonnull final String customerDirectedId) {
            // A null or empty offer type throws NullPointerException with the message "offerType".
            // The offer type is assigned before the customer id is checked, so if only the
            // customer id is rejected, the builder keeps the new offer type.
            mOfferType = Preconditions.checkNotNull(Strings.emptyToNull(offerType), "offerType");
            mCustomerDirectedId = Preconditions.checkNotNull(Strings.emptyToNull(customerDirectedId), "customerDirectedId");
            return this;
        }

        /**
         * Sets the ClientId to use for this playback.
         */
        @Nonnull
        public Builder setClientId(@Nonnull final String clientId) {
            // A null or empty client id throws NullPointerException with the message "clientId".
            this.mClientId = Preconditions.checkNotNull(Strings.emptyToNull(clientId), "clientId");
            return this;
        }

        @Nonnull
        public VideoOptions build() {
            // Falls back to a random UUID when no watch session id was provided.
            final Optional<String> sessionId = Optional.fromNullable(this.mUserWatchSessionId);
            // The UUID argument is computed on every build, but it is used only when no session id
            // was set.
            final @Nonnull String userWatchSessionId = sessionId.or(UUID.randomUUID().toString());

            return new VideoOptions(userWatchSessionId, mCustomerDirectedId, mOfferType, mClientId);
        }
    }

    @Nullable
    public String getClientId() {
        return mClientId;
    }

    /**
     * This returns true for any non-null client id, and setClientId never leaves an empty one.
     */
    public boolean isAmazonAndroidVideoPlayer() { return mClientId != null; }
}
