package com.amazon.avod.identity;

import com.amazon.avod.profile.model.GetProfilesResponse;
import com.amazon.avod.profile.model.ProfileModel;
import com.amazon.avod.util.DLog;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.io.Serializable;

import javax.annotation.Nonnull;

/**
 * Contains the profile metadata and currently selected profile.
 */
public class Profiles implements Serializable {

    /**
     * There are three possible states in which the user profiles could be modeled, and the status
     * indicates which of the three states the object represents. The typical scenarios are:
     *     <ul>
     *         <li>
     *             {@link #AVAILABLE} - the user is signed in to a registered account and the device
     *             is configured to support user profiles.
     *         </li>
     *         <li>
     *             {@link #UNAVAILABLE_NOT_REGISTERED} - no user is signed in or the user signed in
     *             is unregistered. No profile metadata is available.
     *         </li>
     *         <li>
     *             {@link #UNAVAILABLE_FEATURE_TURNED_OFF} - although the user has an account and is
     *             signed in, the device is not configured to support profiles and no profile
     *             metadata is available.
     *         </li>
     *     </ul>
     * <p>
     * The state reflected in this object is consistent over the lifetime of the object.  The state
     * may change (ie, go from being unavailable to available), but the status for any existing
     * object <em>will not change</em>; a new object is created instead.
     */
    public enum Status {
        /** User has profiles available. */
        AVAILABLE,
        /** User is unregistered or not signed in (ie, does not have an account). */
        UNAVAILABLE_NOT_REGISTERED,
        /** Feature is turned off. */
        UNAVAILABLE_FEATURE_TURNED_OFF
    };

    /**
     * All fields are final and the collections are immutable. Switching the current profile builds
     * a new object rather than mutating this one.
     */
    private final Status mStatus;
    private final Optional<ProfileModel> mCurrentProfile;
    private final Optional<ProfileModel> mDefaultProfile;
    private final ImmutableList<ProfileModel> mProfiles;
    private final ImmutableMap<String, ProfileModel> mProfileLookup;
    private final boolean mCanCreateProfileHint;
    private final boolean mShowFreeTimeIngress;

    /**
     * @param currentProfile The currently selected profile. Must not be {@code null}, but may be an
     *          empty {@link Optional}.
     * @param defaultProfile Default profile. Must not be {@code null}, and must be present.
     * @param profiles List of all user profiles.  Must not be empty or {@code null}.
     * @param profileLookup The cached mapping of profile IDs to the {@link ProfileModel} object
     *          containing the profile info.  Must not be empty or {@code null}; must represent the
     *          contents of {@code profiles}.
     * @param canCreateProfileHint True if a new profile can be created.
     * @param showFreeTimeIngress Whether to show ingress for Amazon Kids
     */
    private Profiles(
            @Nonnull final Optional<ProfileModel> currentProfile,
            @Nonnull final Optional<ProfileModel> defaultProfile,
            @Nonnull final ImmutableList<ProfileModel> profiles,
            @Nonnull final ImmutableMap<String, ProfileModel> profileLookup,
            final boolean canCreateProfileHint,
            final boolean showFreeTimeIngress) {
        // This constructor always yields AVAILABLE. The unavailable statuses come only from the
        // single-argument constructor.
        mStatus = Status.AVAILABLE;
        mCurrentProfile = Preconditions.checkNotNull(currentProfile, "currentProfile");
        mDefaultProfile = Preconditions.checkNotNull(defaultProfile, "defaultProfile");
        mProfiles = Preconditions.checkNotNull(profiles, "profiles");
        mProfileLookup = Preconditions.checkNotNull(profileLookup, "profileLookup");
        mCanCreateProfileHint = canCreateProfileHint;
        mShowFreeTimeIngress = showFreeTimeIngress;

        // These checks run after the fields are assigned. A failure throws IllegalStateException,
        // not IllegalArgumentException.
        Preconditions.checkState(defaultProfile.isPresent(),
                "defaultProfile must be present - check the Factory logic");
        Preconditions.checkState(profiles.size() > 0, "profiles data must be present - check "
                + "the Factory logic");
        // Only the sizes are compared, not the contents. Duplicate profile IDs cannot produce
        // equal sizes through fromServiceResponse, because Maps.uniqueIndex rejects them first.
        Preconditions.checkState(profiles.size() == profileLookup.size(), "mismatch in collections "
                + "- check the Factory logic");
    }

    /**
     * Constructs an "unavailable" profile status for the case where the profiles feature is either
     * disabled or when the user isn't signed in or otherwise registered.
     *
     * @param unavailableStatus Status for the object, must be one of the "unavailable" statuses.
     *
     * @see Status#UNAVAILABLE_NOT_REGISTERED
     * @see Status#UNAVAILABLE_FEATURE_TURNED_OFF
     */
    private Profiles(@Nonnull final Status unavailableStatus) {
        mStatus = Preconditions.checkNotNull(unavailableStatus, "unavailableStatus");
        // Passing AVAILABLE here throws IllegalStateException, because an available object needs
        // profile data.
        Preconditions.checkState(unavailableStatus != Status.AVAILABLE,
                "cannot use %s for this constructor - check the Factory logic", unavailableStatus);
        // Unavailable objects hold absent optionals and empty collections, never null. Getters
        // return empty values instead of failing.
        mCurrentProfile = Optional.absent();
        mDefaultProfile = Optional.absent();
        mProfiles = ImmutableList.of();
        mProfileLookup = ImmutableMap.of();
        mCanCreateProfileHint = false;
        mShowFreeTimeIngress = false;
    }

    /**
     * @return The status of the profile metadata for this object.
     */
    @Nonnull
    public Status getStatus() {
        return mStatus;
    }

    /**
     * @return The currently selected user profile.  Will be {@link Optional#absent()} if no profile
     *         is selected (either because {@link #getStatus()} is not {@link Status#AVAILABLE} or
     *         because no profile has been switched to yet).  If you are attempting to
     *         access this value to determine where to look up profile information on the server,
     *         instead call {@link #getDefaultProfile} directly.
     */
    @Nonnull
    public Optional<ProfileModel> getCurrentProfile() {
        return mCurrentProfile;
    }

    /**
     * @return The default user profile.  Will be {@link Optional#absent()} if
     *         {@link #getStatus()} is not {@link Status#AVAILABLE}.
     */
    @Nonnull
    public Optional<ProfileModel> getDefaultProfile() {
        return mDefaultProfile;
    }

    /**
     * @return The {@link ImmutableList} of all {@link ProfileModel} objects associated with the
     *         user.  Empty if {@link #getStatus()} is not {@link Status#AVAILABLE}.
     */
    @Nonnull
    public ImmutableList<ProfileModel> getAllProfiles() {
        return mProfiles;
    }

    /**
     * Looks for a profile by ID in the stored profile data.
     *
     * @param id ID for the profile. Cannot be {@code null}.
     * @return The matching {@link ProfileModel} object.
     */
    @Nonnull
    public Optional<ProfileModel> getProfile(@Nonnull final String id) {
        Preconditions.checkNotNull(id, "profileId");
        // An unknown ID yields absent rather than throwing. On an unavailable object the lookup is
        // empty, so every ID yields absent.
        return Optional.fromNullable(mProfileLookup.get(id));
    }

    /**
     * @return True if a new profile can be created.
     */
    public boolean getCanCreateProfileHint() {
        return mCanCreateProfileHint;
    }

    /**
     * @return Returns if Amazon Kids ingress should be displayed
     */
    public boolean getShowFreeTimeIngress() {
        return mShowFreeTimeIngress;
    }

    @Override
    @Nonnull
    public String toString() {
        // omitNullValues drops isDefault when there is no current profile. Otherwise the two
        // Optionals are compared by their contents.
        return MoreObjects.toStringHelper(this).omitNullValues()
                .add("currentProfile", DLog.maskString(mCurrentProfile.orNull()))
                .add("isDefault", mCurrentProfile.isPresent()
                        ? Objects.equal(mCurrentProfile, mDefaultProfile)
                        : null)
                .add("numProfiles", mProfiles.size())
                .add("canCreate", mCanCreateProfileHint)
                .add("showFreeTimeIngress", mShowFreeTimeIngress)
                .add("status", mStatus)
                .toString();
    }

    /**
     * Builds a {@link Profiles} object, filling it in with initial data from the
     * {@link GetProfilesResponse} object provided by the service.
     */
    public static class Factory {

        /** Ready-made profiles object for when there is no user signed in or user is unregistered. */
        public static final Profiles UNAVAILABLE_NOT_REGISTERED =
                new Profiles(Status.UNAVAILABLE_NOT_REGISTERED);
        /** Ready-made profiles object for when the feature is turned off. **/
        public static final Profiles UNAVAILABLE_FEATURE_TURNED_OFF =
                new Profiles(Status.UNAVAILABLE_FEATURE_TURNED_OFF);

        /**
         * Changes the current profile of a {@link Profiles} object.
         *
         * @param profiles The {@link Profiles} object being updated to set the with the new profile
         * @param newProfileId The profile ID of the new current user profile.
         */
        @Nonnull
        public Profiles switchCurrentProfile(
                @Nonnull final Profiles profiles, @Nonnull final String newProfileId) {
            // On an unavailable object the lookup is empty, so this always fails with
            // IllegalArgumentException.
            final Optional<ProfileModel> newCurrentProfile = profiles.getProfile(newProfileId);
            Preconditions.checkArgument(newCurrentProfile.isPresent(),
                    "Profile %s must be present in the profiles object",
                    DLog.maskString(newProfileId));

            // The default profile, list and lookup are shared with the source object. Only the
            // current profile differs.
            return new Profiles(
                    newCurrentProfile, profiles.mDefaultProfile, profiles.mProfiles,
                    profiles.mProfileLookup, profiles.mCanCreateProfileHint,
                    profiles.mShowFreeTimeIngress);
        }

        /**
         * Constructs a {@link Profiles} object so long as the profile information is valid.
         *
         * @param getProfilesResponse Data returned by the server from a get profiles call.  Cannot
         *          be {@code null}, must be valid and contain a default profile.
         */
        @Nonnull
        public Profiles fromServiceResponse(@Nonnull final GetProfilesResponse getProfilesResponse) {
            // The current profile starts absent until a switch. Iterables.find throws
            // NoSuchElementException if no profile is marked default, including for an empty list,
            // and returns the first match if several are marked. Maps.uniqueIndex throws
            // IllegalArgumentException on duplicate profile IDs.
            return new Profiles(
                    Optional.<ProfileModel>absent(),
                    Optional.of(Iterables.find(getProfilesResponse.getProfiles(),
                            ProfileModel::isDefaultProfile)),
                    getProfilesResponse.getProfiles(),
                    Maps.uniqueIndex(getProfilesResponse.getProfiles(), ProfileModel::getProfileId),
                    getProfilesResponse.getCanCreateProfileHint(),
                    getProfilesResponse.getShowFreeTimeIngress());
        }
    }
}
