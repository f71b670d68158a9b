package com.amazon.avod.launchscreens;

import android.os.Parcel;
import android.os.Parcelable;

import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Iterables;

import java.io.Serializable;
import java.util.Set;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Launch screens grouped by type, plus display options. The parcel layout written by writeToParcel
 * must match LaunchScreensModelCreator field for field.
 */
public class LaunchScreensModel implements Parcelable, Serializable {
    /*
     * Parcelable implementation
     */
    public static final Parcelable.Creator<LaunchScreensModel> CREATOR = new LaunchScreensModelCreator();

    /**
     * Keeps screens in insertion order per type. A type with no screens has no key, and get
     * returns an empty list for it.
     */
    private final ImmutableListMultimap<LaunchScreenType, LaunchScreenItem> mLaunchScreensMap;
    private final boolean mIsDismissButtonSecondary;
    private final int mAutoTransitionDelayMillis;
    private final boolean mShouldHideNativeButton;

    public enum LaunchScreenType {
        WELCOME, PUSH
    }

    /**
     * Constructs a new launch screen data object from the welcome, push screens and whether or not
     * the dismiss button should show as secondary.
     *
     * @param welcomeScreens  List of welcome screens.
     * @param pushScreens  List of push screens.
     * @param isDismissButtonSecondary  true if dismiss button should be secondary, false, if it should be primary.
     * @param autoTransitionDelayMillis number of milliseconds between automatic transitions from one screen to the next.
     *                                  A value of 0 indicates no automatic transitioning.
     * @param shouldHideNativeButton  If true, hides the native CTA.
     */
    public LaunchScreensModel(@Nonnull final ImmutableList<LaunchScreenItem> welcomeScreens,
                              @Nonnull final ImmutableList<LaunchScreenItem> pushScreens,
                              final boolean isDismissButtonSecondary,
                              @Nonnegative final int autoTransitionDelayMillis,
                              final boolean shouldHideNativeButton) {
        // WELCOME is added before PUSH, so it comes first in keySet and in the parcel when both
        // are non-empty.
        this(new ImmutableListMultimap.Builder<LaunchScreenType, LaunchScreenItem>()
                .putAll(LaunchScreenType.WELCOME, Preconditions.checkNotNull(welcomeScreens, "welcomeScreens"))
                .putAll(LaunchScreenType.PUSH, Preconditions.checkNotNull(pushScreens, "pushScreens"))
                .build(),
                isDismissButtonSecondary,
                autoTransitionDelayMillis,
                shouldHideNativeButton);
    }

    /**
     * Constructs a new launch screen data object from a map of launch screen type to list of launch screen items
     * and whether or not the dismiss button should show as secondary.
     *
     * @param launchScreensMap  Map of LaunchScreenTypes to launch screens for that type.
     * @param isDismissButtonSecondary  true if dismiss button should be secondary, false, if it should be primary.
     * @param autoTransitionDelayMillis number of milliseconds between automatic transitions from one screen to the next.
     *                                  A value of 0 indicates no automatic transitioning.
     * @param shouldHideNativeButton  If true, hides the native CTA.
     */
    public LaunchScreensModel(@Nonnull final ImmutableListMultimap<LaunchScreenType, LaunchScreenItem> launchScreensMap,
                              final boolean isDismissButtonSecondary,
                              @Nonnegative final int autoTransitionDelayMillis,
                              final boolean shouldHideNativeButton) {
        mLaunchScreensMap = Preconditions.checkNotNull(launchScreensMap, "launchScreensMap");
        mIsDismissButtonSecondary = isDismissButtonSecondary;
        // Negative delays throw here; 0 means no automatic transition.
        mAutoTransitionDelayMillis = Preconditions2.checkNonNegative(autoTransitionDelayMillis, "autoTransitionDelayMillis");
        mShouldHideNativeButton = shouldHideNativeButton;
    }

    @Override
    public void writeToParcel(@Nonnull final Parcel out, final int flags) {
        // Layout: dismiss byte, delay int, type count, then for each type its enum, item count and
        // items, and finally the hide byte.
        out.writeByte((byte) (mIsDismissButtonSecondary ? 1 : 0));
        out.writeInt(mAutoTransitionDelayMillis);

        final Set<LaunchScreenType> launchScreenTypes = mLaunchScreensMap.keySet();
        out.writeInt(launchScreenTypes.size());
        for (final LaunchScreenType launchScreenType : launchScreenTypes) {
            out.writeSerializable(launchScreenType);

            final ImmutableList<LaunchScreenItem> launchScreens = mLaunchScreensMap.get(launchScreenType);
            final int numLaunchScreens = launchScreens.size();
            out.writeInt(numLaunchScreens);
            for (int launchScreenIndex = 0; launchScreenIndex < numLaunchScreens; launchScreenIndex++) {
               final LaunchScreenItem launchScreen = launchScreens.get(launchScreenIndex);
               // writeParcelable also records the item's class, which readParcelable resolves with
               // the class loader passed on the read side.
               out.writeParcelable(launchScreen, flags);
            }
        }

        out.writeByte((byte) (mShouldHideNativeButton ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Gets the launch screens of the given type from the launch screens map.
     * If PUSH type is requested, only a single valid launch screen will be returned.
     *
     * @param launchScreenType Type of launch screen to get the launch screen items for.
     * @return list of launch screen items that match that launch screen type.
     */
    @Nonnull
    public ImmutableList<LaunchScreenItem> getLaunchScreens(@Nonnull final LaunchScreenType launchScreenType) {
        Preconditions.checkNotNull(launchScreenType, "launchScreenType");

        if (launchScreenType == LaunchScreenType.PUSH) {
            // Drops push screens whose url is already in the displayed set, then keeps only the
            // first that remains. Example: PUSH [a, b, c] with {a} displayed returns [b].
            final ImmutableList<LaunchScreenItem> launchScreenItemList = ImmutableList.copyOf(Iterables.filter(mLaunchScreensMap.get(LaunchScreenType.PUSH),
                                                                                                                new HasPushScreenBeenDisplayed()));

            if (launchScreenItemList.isEmpty()) {
                return ImmutableList.of();
            } else {
                final LaunchScreenItem firstPushScreenItem = launchScreenItemList.get(0);
                return ImmutableList.of(firstPushScreenItem);
            }
        } else {
            // Welcome screens are not filtered against the displayed set.
            return ImmutableList.copyOf(mLaunchScreensMap.get(launchScreenType));
        }
    }

    /**
     * Marks the given screen items as shown by adding them to the displayed push screens config
     * and setting the PushScreenShown flag to true.
     *
     * @param screenItems Items that should be marked as shown.
     */
    public void markScreensAsShown(@Nonnull final ImmutableList<LaunchScreenItem> screenItems) {
        // Every item passed is added to the displayed-push set, whatever its type. The session
        // flag is set even when the list is empty.
        LaunchScreensConfig.getInstance().addPushScreensDisplayed(Preconditions.checkNotNull(screenItems, "screenItems"));
        LaunchScreensConfig.getInstance().setPushScreenShown(true);
    }

    /**
     * Getter for whether the dismiss button should show as secondary or not.
     *
     * @return true if dismiss button should be secondary, false if it should be primary.
     */
    public boolean isDismissButtonSecondary() {
        return mIsDismissButtonSecondary;
    }

    /**
     * Getter for the number of milliseconds between automatic transitions from one screen to the next.
     *
     * @return number of milliseconds between automatic transitions from one screen to the next.
     */
    @Nonnegative
    public int getAutoTransitionDelayMillis() {
        return mAutoTransitionDelayMillis;
    }

    /**
     * Getter to check if there are actually any launch screens configured for a particular type.
     *
     * @param launchScreenType  Type of launch screen to check if there are any items.
     *
     * @return True if there are items to be shown for that type, otherwise false.
     */
    public boolean hasScreens(@Nonnull final LaunchScreenType launchScreenType) {
        Preconditions.checkNotNull(launchScreenType, "launchScreenType");

        // For PUSH this becomes false once every configured push url has been displayed, because
        // getLaunchScreens filters them out.
        return !getLaunchScreens(launchScreenType).isEmpty();
    }

    /**
     * Getter for whether we should hide the native button or not.
     *
     * @return true if we should hide native button, false otherwise.
     */
    public boolean shouldHideNativeButton() {
        return mShouldHideNativeButton;
    }

    private static class HasPushScreenBeenDisplayed implements Predicate<LaunchScreenItem> {
        /**
         * Read when the predicate is created. getLaunchScreens makes a new predicate on each call,
         * so it sees an instance replaced by resetInstance.
         */
        private LaunchScreensConfig mLaunchScreensConfig = LaunchScreensConfig.getInstance();

        @Override
        public boolean apply(@Nullable final LaunchScreenItem launchScreenItem) {
            // Items come from an ImmutableListMultimap, which holds no nulls. The displayed set is
            // read again for each item.
            return !mLaunchScreensConfig.getPushScreensDisplayed().contains(launchScreenItem.mScreenUrl);
        }
    }

    private static class LaunchScreensModelCreator implements Parcelable.Creator<LaunchScreensModel> {

        @Override
        public LaunchScreensModel createFromParcel(final Parcel in) {
            final boolean isDismissButtonSecondary = in.readByte() != 0;
            // Clamped so that a negative value in the parcel cannot make the constructor's
            // non-negative check throw.
            final int autoTransitionDelayMillis = Math.max(0, in.readInt());

            final int numLaunchScreenTypes = in.readInt();
            final ImmutableListMultimap.Builder<LaunchScreenType, LaunchScreenItem> mLaunchScreenMapBuilder = new ImmutableListMultimap.Builder<>();
            for (int launchScreenTypeIndex = 0; launchScreenTypeIndex < numLaunchScreenTypes; launchScreenTypeIndex++) {
                // Assumes the parcel holds a LaunchScreenType here; any other value fails the
                // cast.
                final LaunchScreenType launchScreenType = (LaunchScreenType) in.readSerializable();

                final int numLaunchScreens = in.readInt();
                final ImmutableList.Builder<LaunchScreenItem> launchScreensListBuilder = new ImmutableList.Builder<>();
                for (int launchScreenIndex = 0; launchScreenIndex < numLaunchScreens; launchScreenIndex++) {
                    final LaunchScreenItem launchScreen = in.readParcelable(LaunchScreenItem.class.getClassLoader());
                    // Null items are skipped, so the list can be shorter than numLaunchScreens.
                    if (launchScreen != null) {
                        launchScreensListBuilder.add(launchScreen);
                    }
                }

                // An empty list adds no key, the same as on the write side.
                mLaunchScreenMapBuilder.putAll(launchScreenType, launchScreensListBuilder.build());
            }

            final boolean shouldHideNativeButton = in.readByte() != 0;

            return new LaunchScreensModel(mLaunchScreenMapBuilder.build(), isDismissButtonSecondary, autoTransitionDelayMillis, shouldHideNativeButton);
        }

        @Override
        public LaunchScreensModel[] newArray(final int size) {
            return new LaunchScreensModel[size];
        }
    }
}
