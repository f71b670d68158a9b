package com.amazon.avod.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.amazon.avod.util.MarkedUpStringFormatter;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Information about a Taps notification.
 */
public class TapsNotification implements Parcelable, Serializable {

    /**
     * A single formatter shared by all instances. It is used both at construction and in
     * readObject, so formatted text always comes from the raw strings.
     */
    private static final MarkedUpStringFormatter FORMATTER = new MarkedUpStringFormatter();

    /**
     * The client action type of this notification, if any.
     */
    @Nullable
    private final String mClientActionType;

    /**
     * The reason this notification is shown.
     */
    @Nonnull
    private final TapsNotificationReason mReason;
    /**
     * The human readable notification message, possibly with markup.
     */
    @Nullable
    private final String mMessageRaw;
    /**
     * Transient and derived from mMessageRaw. Java serialization stores only the raw string, and
     * readObject rebuilds this field.
     */
    private transient CharSequence mMessage;
    /**
     * A short human readable notification message, possibly with markup.
     */
    @Nullable
    private final String mShortMessageRaw;
    /**
     * Transient and derived from mShortMessageRaw; readObject rebuilds it after deserialization.
     */
    private transient CharSequence mShortMessage;
    /**
     * A free-text description of the type of this notification.
     */
    @Nullable
    private final String mType;

    /**
     * This will be present if we should display a header with this notification
     */
    @Nonnull
    private final Optional<String> mHeaderRaw;
    /**
     * Transient and derived from mHeaderRaw. It holds the formatter's Optional result for the raw
     * header, or for null when the raw header is absent.
     */
    private transient Optional<CharSequence> mHeader;

    /**
     * This will be present if we should display a logo (in the header)
     */
    @Nonnull
    private final Optional<String> mHeaderLogo;

    /**
     * Optional intent to include with the taps which can be used to perform some action
     */
    @Nullable
    private final ImmutableSet<String> mIntent;

    /**
     * The reason was already resolved by the Builder constructor, so it is never null here. The
     * formatted fields are computed once, and the getters return these cached values.
     */
    private TapsNotification(@Nonnull final Builder builder) {
        mReason = builder.mReason;
        mClientActionType = builder.mClientActionType;
        mMessageRaw = builder.mMessage;
        mType = builder.mType;
        mHeaderRaw = builder.mHeader;
        mHeaderLogo = builder.mHeaderLogo;
        mShortMessageRaw = builder.mShortMessage;
        mIntent = builder.mIntent;

        // These three format calls are repeated in readObject. Keep both places in step, or
        // deserialized instances will differ from built ones.
        mMessage = FORMATTER.formatMarkedUpString(mMessageRaw).orNull();
        mShortMessage = FORMATTER.formatMarkedUpString(mShortMessageRaw).orNull();
        mHeader = FORMATTER.formatMarkedUpString(mHeaderRaw.orNull());
    }

    @Nullable
    public CharSequence getMessage() {
        return mMessage;
    }

    @Nullable
    public CharSequence getShortMessage() {
        return mShortMessage;
    }

    @Nullable
    public String getClientActionType() {
        return mClientActionType;
    }

    @Nonnull
    public TapsNotificationReason getReason() {
        return mReason;
    }

    public Optional<CharSequence> getHeader() {
        return mHeader;
    }

    public Optional<String> getHeaderLogo() {
        return mHeaderLogo;
    }

    @Nullable
    public String getType() {
        return mType;
    }

    @Nullable
    public ImmutableSet<String> getIntent() {
        return mIntent;
    }

    // ============================================================
    // Parcelable
    // ============================================================

    public static final Parcelable.Creator<TapsNotification> CREATOR = new Creator<TapsNotification>() {

        @Override
        public TapsNotification createFromParcel(final Parcel parcel) {
            // Reads must follow the exact order of writeToParcel: reason name, client action type,
            // message, type, header, header logo, short message, intent. The reason name goes
            // through the Builder, so an unknown or null name becomes UNDEFINED.
            final TapsNotification.Builder builder = new TapsNotification.Builder(
                    parcel.readString())
                    .setClientActionType(parcel.readString())
                    .setMessage(parcel.readString())
                    .setType(parcel.readString())
                    .setHeader(Optional.fromNullable(parcel.readString()))
                    .setHeaderLogo(Optional.fromNullable(parcel.readString()))
                    .setShortMessage(parcel.readString());
            final List<String> intent = parcel.createStringArrayList();
            if (intent != null) {
                builder.setIntent(ImmutableSet.copyOf(intent));
            }
            return builder.build();
        }

        @Override
        public TapsNotification[] newArray(final int i) {
            return new TapsNotification[i];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The enum name is written rather than its ordinal, and lookup resolves it by name.
        // Reordering the reason constants therefore does not change what a parcel means. The order
        // of these writes must match createFromParcel.
        dest.writeString(mReason.name());
        dest.writeString(mClientActionType);
        dest.writeString(mMessageRaw);
        dest.writeString(mType);
        // An absent Optional is written as a null string and read back with Optional.fromNullable,
        // so absent round-trips as absent.
        dest.writeString(mHeaderRaw.orNull());
        dest.writeString(mHeaderLogo.orNull());
        dest.writeString(mShortMessageRaw);
        dest.writeStringList(mIntent == null ? null : mIntent.asList());
    }

    /**
     * defaultReadObject restores only the non-transient raw fields. Without the lines below, the
     * formatted fields would stay null; mHeader would be null rather than absent.
     */
    private void readObject(final ObjectInputStream inputStream) throws IOException, ClassNotFoundException {
        inputStream.defaultReadObject();
        mMessage = FORMATTER.formatMarkedUpString(mMessageRaw).orNull();
        mShortMessage = FORMATTER.formatMarkedUpString(mShortMessageRaw).orNull();
        mHeader = FORMATTER.formatMarkedUpString(mHeaderRaw.orNull());
    }

    /**
     * Equality compares the raw strings, not the formatted CharSequences, which matches the fields
     * used by hashCode.
     */
    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TapsNotification)) {
            return false;
        }
        final TapsNotification that = (TapsNotification) other;

        return Objects.equal(mReason, that.mReason)
                && Objects.equal(mClientActionType, that.mClientActionType)
                && Objects.equal(mMessageRaw, that.mMessageRaw)
                && Objects.equal(mShortMessageRaw, that.mShortMessageRaw)
                && Objects.equal(mType, that.mType)
                && Objects.equal(mHeaderRaw, that.mHeaderRaw)
                && Objects.equal(mHeaderLogo, that.mHeaderLogo)
                && Objects.equal(mIntent, that.mIntent);

    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mReason, mClientActionType, mMessageRaw, mShortMessageRaw, mType, mHeaderRaw, mHeaderLogo, mIntent);
    }

    // ============================================================
    // Builder
    // ============================================================

    /**
     * Builder class for TapsNotification.
     */
    public static class Builder {
        @Nullable
        private String mClientActionType;

        /**
         * Set only in the constructor from lookup, which never returns null.
         */
        @Nonnull
        private TapsNotificationReason mReason;
        @Nullable
        private String mMessage;
        @Nullable
        private String mShortMessage;

        @Nullable
        private String mType;

        @Nonnull
        private Optional<String> mHeader = Optional.absent();

        @Nonnull
        private Optional<String> mHeaderLogo = Optional.absent();

        @Nullable
        private ImmutableSet<String> mIntent;

        /**
         * Constructor for Builder.
         *
         * @param reason    Name of the TapsNotificationReason; unknown or null names map to UNDEFINED.
         */
        public Builder(@Nullable final String reason) {
            // For example, "DEFAULT" gives DEFAULT, while "default" or null gives UNDEFINED.
            mReason = TapsNotificationReason.lookup(reason);
        }

        @Nonnull
        public Builder setClientActionType(@Nullable final String clientActionType) {
            mClientActionType = clientActionType;
            return this;
        }

        @Nonnull
        public Builder setMessage(@Nullable final String message) {
            mMessage = message;
            return this;
        }

        @Nonnull
        public Builder setShortMessage(@Nullable final String shortMessage) {
            mShortMessage = shortMessage;
            return this;
        }

        /**
         * Sets the type for this TapsNotification.
         *
         * @param type The desired type of the TapsNotification.
         *
         * @return Reference to the Builder.
         */
        @Nonnull
        public Builder setType(@Nullable final String type) {
            mType = type;
            return this;
        }

        /**
         * Sets the header.
         *
         * @param header Desired header text, or
         *               Optional.<code>{@link Optional#absent()}</code>
         *               if no header should be used.
         *
         * @return Reference to the Builder.
         */
        @Nonnull
        public Builder setHeader(@Nonnull final Optional<String> header) {
            // Null is rejected and absence is expressed as Optional.absent(). This lets the
            // notification call mHeaderRaw.orNull() without a null check.
            this.mHeader = Preconditions.checkNotNull(header, "header");
            return this;
        }

        /**
         * Sets the header logo.
         *
         * @param headerLogo Desired header logo url, or
         *                   Optional.<code>{@link Optional#absent()}</code>
         *                   if no header logo should be used.
         *
         * @return Reference to the Builder.
         */
        @Nonnull
        public Builder setHeaderLogo(@Nonnull final Optional<String> headerLogo) {
            this.mHeaderLogo = Preconditions.checkNotNull(headerLogo, "headerLogo");
            return this;
        }

        /**
         * Sets the intent.
         *
         * @param intent Desired intent; must not be null.
         *
         * @return Reference to the Builder.
         */
        @Nonnull
        public Builder setIntent(@Nonnull final ImmutableSet<String> intent) {
            // If this is never called, mIntent stays null and the notification's getIntent returns
            // null.
            this.mIntent = Preconditions.checkNotNull(intent, "intent");
            return this;
        }

        @Nonnull
        public TapsNotification build() {
            // Each call creates a new instance from the builder's current fields, so the builder
            // can be changed and built again.
            return new TapsNotification(this);
        }
    }
}
