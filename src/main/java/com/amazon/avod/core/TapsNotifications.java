package com.amazon.avod.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Models Taps Notifications, grouped by {@link com.amazon.avod.core.TapsNotificationReason}.
 *
 * <p>Also provides helper methods for easily checking and retrieving notifications.</p>
 *
 * <p>Notifications may have a header and a logo.</p>
 *
 * <p>Notifications may have less/more detail for use in different situations.</p>
 */
public class TapsNotifications implements Parcelable, Serializable {

    /**
     * Reasons whose notifications may be displayed, in order of preference.
     */
    private static final ImmutableList<TapsNotificationReason> REASONS_TO_DISPLAY =
            Preconditions2.checkFullListWithBlacklist(
                    TapsNotificationReason.class,
                    ImmutableList.of(
                            TapsNotificationReason.UNDEFINED,
                            TapsNotificationReason.DEFAULT,
                            TapsNotificationReason.OFFER_SUPPRESSION,
                            TapsNotificationReason.PLAYBACK_SUPPRESSION
                    ),
                    ImmutableSet.of(TapsNotificationReason.DOWNLOAD_SUPPRESSION));

    /**
     * Reads back the multimap written by writeToParcel.
     */
    public static final Parcelable.Creator<TapsNotifications> CREATOR = new Creator<TapsNotifications>() {
        @Override
        public TapsNotifications createFromParcel(final Parcel parcel) {
            return new TapsNotifications(parcel);
        }

        @Override
        public TapsNotifications[] newArray(final int i) {
            return new TapsNotifications[i];
        }
    };

    /**
     * Keyed by reason. Within one reason, notifications keep their input order, so get(0) is the
     * first one given with that reason.
     */
    private final ImmutableListMultimap<TapsNotificationReason, TapsNotification> mTapsNotifications;

    /**
     * An empty list gives an empty multimap. In that case hasNotifications is false and every
     * per-reason lookup returns null or absent.
     */
    public TapsNotifications(@Nonnull final ImmutableList<TapsNotification> tapsNotifications) {
        Preconditions.checkNotNull(tapsNotifications, "tapsNotifications");

        final ImmutableListMultimap.Builder<TapsNotificationReason, TapsNotification> builder = ImmutableListMultimap.builder();
        for (final TapsNotification notification : tapsNotifications) {
            builder.put(notification.getReason(), notification);
        }
        mTapsNotifications = builder.build();
    }

    /**
     * Whether there is any notification.
     */
    public boolean hasNotifications() {
        return !mTapsNotifications.isEmpty();
    }

    /**
     * Whether there are notifications for the given reason.
     */
    public boolean hasNotificationsForReason(@Nullable final TapsNotificationReason reason) {
        return mTapsNotifications.containsKey(reason);
    }

    public ImmutableSet<String> getIntent(@Nonnull final TapsNotificationReason reason) {
        Preconditions.checkNotNull(reason, "reason");

        final ImmutableList<TapsNotification> notifications = mTapsNotifications.get(reason);
        // Only the first notification for the reason is consulted. The result is null both when
        // there is no such notification and when it has no intent.
        return notifications.isEmpty() ? null : notifications.iterator().next().getIntent();
    }

    /**
     * Whether there are notifications for any of the given reasons.
     */
    public boolean hasNotificationsForReasons(@Nonnull final ImmutableSet<TapsNotificationReason> reasons) {
        // True when at least one of the given reasons has notifications. An empty set always gives
        // false.
        return !Sets.intersection(mTapsNotifications.keySet(), reasons).isEmpty();
    }

    /**
     * The header value for a notification of the given reason, or Optional.absent() if either
     * there is no such notification, or that notification has no header.
     */
    @Nonnull
    public Optional<CharSequence> getHeader(@Nonnull final TapsNotificationReason reason) {
        Preconditions.checkNotNull(reason, "reason");

        final ImmutableList<TapsNotification> notifications = mTapsNotifications.get(reason);
        return notifications.isEmpty() ? Optional.<CharSequence>absent() : notifications.iterator().next().getHeader();
    }

    /**
     * The headerLogo value for a notification of the given reason, or Optional.absent() if either
     * there is no such notification, or that notification has no headerLogo.
     */
    @Nonnull
    public Optional<String> getHeaderLogo(@Nonnull final TapsNotificationReason reason) {
        Preconditions.checkNotNull(reason, "reason");

        final ImmutableList<TapsNotification> notifications = mTapsNotifications.get(reason);
        return notifications.isEmpty() ? Optional.<String>absent() : notifications.iterator().next().getHeaderLogo();
    }

    /**
     * Retrieve a notification message with the given format.
     *
     * <p>Reasons are checked in the order of {@code REASONS_TO_DISPLAY}; null if none is present.</p>
     */
    @Nullable
    public CharSequence getNotificationMessage(@Nonnull final TapsMessageFormat format) {
        return getNotificationMessage(ImmutableSet.copyOf(REASONS_TO_DISPLAY), format);
    }

    /**
     * Retrieve a notification message with the given format, if there is a notification with
     * one of the given reasons. If there are multiple notifications of different reasons,
     * preference will be given to the earlier reason in the given set.
     *
     * If there is no such notification, return null.
     *
     * <p>If there is a notification with a given reason, the notification message in
     * the requested format will be returned as is with no further processing.</p>
     */
    @Nullable
    public CharSequence getNotificationMessageForReasons(@Nonnull final ImmutableSet<TapsNotificationReason> reasons, @Nonnull final TapsMessageFormat format) {
        Preconditions.checkNotNull(reasons, "reasons");
        return getNotificationMessage(reasons, format);
    }

    @Nullable
    private CharSequence getNotificationMessage(@Nonnull final ImmutableSet<TapsNotificationReason> reasons, @Nonnull final TapsMessageFormat format) {
        Preconditions.checkNotNull(format, "format");

        // The order of iteration, which is ImmutableSet insertion order, sets the preference. For
        // example, with both present, {PLAYBACK_SUPPRESSION, DEFAULT} uses the
        // PLAYBACK_SUPPRESSION notification.
        for (final TapsNotificationReason reason : reasons) {
            if (mTapsNotifications.containsKey(reason)) {
                // Returns as soon as a reason matches, even when that notification's message in
                // this format is null. Later reasons are not tried.
                return format.getMessage(mTapsNotifications.get(reason).get(0));
            }
        }
        return null;
    }

    /**
     * Get a notification to display.
     *
     * <p>The notification is chosen by reason, in the order of {@code REASONS_TO_DISPLAY},
     * so some notifications that are present may not be displayed.</p>
     */
    @Nonnull
    public Optional<TapsNotification> getNotificationToDisplay() {
        // DOWNLOAD_SUPPRESSION is not in REASONS_TO_DISPLAY. If it is the only reason present, the
        // result is absent.
        for (final TapsNotificationReason possibleReason : REASONS_TO_DISPLAY) {
            if (mTapsNotifications.containsKey(possibleReason)) {
                return Optional.of(mTapsNotifications.get(possibleReason).get(0));
            }
        }
        return Optional.absent();
    }

    // ============================================================
    // Parcelable
    // ============================================================

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The whole multimap goes through Java serialization, so each TapsNotification is stored
        // in its Serializable form, not its Parcelable form.
        dest.writeSerializable(mTapsNotifications);
    }

    @Override
    public boolean equals(final Object object) {
        if (this == object) {
            return true;
        }

        if (!(object instanceof TapsNotifications)) {
            return false;
        }

        final TapsNotifications that = (TapsNotifications) object;
        return Objects.equal(mTapsNotifications, that.mTapsNotifications);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mTapsNotifications);
    }

    // ============================================================
    // Private
    // ============================================================

    private TapsNotifications(final Parcel in) {
        // Unchecked cast; it relies on the parcel holding exactly what writeToParcel wrote.
        mTapsNotifications = (ImmutableListMultimap<TapsNotificationReason, TapsNotification>) in.readSerializable();
    }

    /**
     * The format to use when retrieving the notification message for a taps notification.
     */
    public enum TapsMessageFormat {
        /**
         * SHORT returns the short message and LONG the full message; either may be null.
         */
        SHORT {
            @Override
            @Nullable
            CharSequence getMessage(@Nonnull final TapsNotification notification) {
                Preconditions.checkNotNull(notification, "notification");
                return notification.getShortMessage();
            }
        },
        LONG {
            @Override
            @Nullable
            CharSequence getMessage(@Nonnull final TapsNotification notification) {
                Preconditions.checkNotNull(notification, "notification");
                return notification.getMessage();
            }
        };

        @Nullable
        abstract CharSequence getMessage(TapsNotification notification);
    }
}
