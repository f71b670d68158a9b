/*
 * Keeps a process-wide singleton that holds the identity, device identity, localization,
 * terminator id and player name. Until initialize replaces them, the defaults come from the
 * identity, device properties and localization singletons. Each initialize call overwrites every
 * field, except that a null localization keeps the current one. The player name is used only by
 * isSDKPlayer.
 */
package com.amazon.avod.media.framework;

import com.amazon.avod.identity.AndroidIdentity;
import com.amazon.avod.identity.DeviceProperties;
import com.amazon.avod.identity.Identity;
import com.amazon.avod.locale.AndroidLocalization;
import com.amazon.avod.locale.Localization;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class MediaSystemSharedDependencies {
    public static final String PV_PLAYER_NAME = "Android Player";
    public static final String SDK_PLAYER_NAME = "Android Player SDK";

    /**
     * The holder class creates the instance on first getInstance, and these field initializers
     * read the other singletons at that moment.
     */
    private AndroidIdentity mIdentity = Identity.getInstance();
    private DeviceIdentity mDeviceIdentity = DeviceProperties.getInstance();
    private String mTerminatorId;
    private AndroidLocalization mLocalization = Localization.getInstance();

    private String mPlayerName = PV_PLAYER_NAME;

    private MediaSystemSharedDependencies() {
    }

    public static MediaSystemSharedDependencies getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void initialize(@Nonnull final AndroidIdentity identity,
                           @Nonnull final DeviceIdentity deviceIdentity,
                           @Nullable final AndroidLocalization localization,
                           @Nullable final String terminatorId,
                           @Nonnull final String playerName) {
        mIdentity = Preconditions.checkNotNull(identity, "AndroidIdentity");
        mDeviceIdentity = Preconditions.checkNotNull(deviceIdentity, "deviceIdentity");
        // A null localization keeps the current value instead of clearing it.
        if (localization != null) {
            mLocalization = localization;
        }
        // Stored even when null, which replaces any earlier terminator id.
        mTerminatorId = terminatorId;
        // Stored without a null check, and isSDKPlayer later calls equals on it.
        mPlayerName = playerName;
    }

    public AndroidIdentity getIdentity() {
        return mIdentity;
    }

    public DeviceIdentity getDeviceIdentity() {
        return mDeviceIdentity;
    }

    public String getTerminatorId() {
        return mTerminatorId;
    }

    /**
     * @return the {@link Localization} object that corresponds to this context.
     */
    public AndroidLocalization getLocalization() {
        return mLocalization;
    }

    /**
     * @return true if used for the Player SDK.
     */
    public boolean isSDKPlayer() {
        // Exact, case-sensitive match, so the default "Android Player" gives false and only
        // "Android Player SDK" gives true.
        return mPlayerName.equals(SDK_PLAYER_NAME);
    }

    /** Java Memory model guarantees the lazy loading of the instance INSTANCE. */
    static class SingletonHolder {
        
        /** Instance of this singleton. */
        private static final MediaSystemSharedDependencies INSTANCE = 
            new MediaSystemSharedDependencies();
    }

}
