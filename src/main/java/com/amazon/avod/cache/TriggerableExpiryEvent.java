/*
 * Lists the events that can expire cached responses. Each constant carries its JSON name, a bit
 * flag used for database persistence, and whether the event is scoped to a single profile.
 * getValue supplies the name that fromString matches, ignoring case.
 */
package com.amazon.avod.cache;

import com.amazon.avod.util.json.NamedEnum;
import com.fasterxml.jackson.annotation.JsonEnumDefaultValue;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

public enum TriggerableExpiryEvent implements NamedEnum {
    /**
     * Each flag is a distinct power of two, so several events can be OR'd into one long mask. For
     * example, FORCE_SYNC | PURCHASE = 1 + 16 = 17, and each bit can be tested separately. No
     * constant uses 64.
     */
    FORCE_SYNC("ForceSync", 1, false),
    PARENTAL_CONTROLS_CHANGE("ParentalControlsChange", 2, false),
    LANGUAGE_CHANGE("LanguageChange", 4, false),
    SIGNUP("Signup", 8, false),
    PURCHASE("Purchase", 16, false),
    /**
     * A true third argument marks events that apply to one profile rather than the whole account.
     */
    WATCHLIST_UPDATE("WatchlistUpdate", 32, true),
    LIST_REMOVE("ListRemove", 128, true),
    PLAYBACK("Playback", 256, true),
    DOWNLOAD("Download", 512, false),
    VIDEO_WIZARD_UPDATE("VideoWizardUpdate", 1024, true),
    CURRENT_COUNTRY_CHANGED("CurrentCountryChanged", 2048, false),
    VIDEO_COUNTRY_OF_RECORD_CHANGED("VideoCountryOfRecordChanged", 4096, false),
    AV_MARKETPLACE_CHANGED("AvMarketplaceChanged", 8192, false),
    NEW_USER_ACQUIRED("NewUserAcquired", 16384, false),
    REFRESH_APP_STARTUP_CONFIG("RefreshAppStartupConfig", 32768, false),
    LOCATION_REQUIRED("LocationRequired", 65536, false),
    LOCATION_KNOWN("LocationKnown", 131072, false),
    CLEAR_CACHED_DATA("ClearCachedData", 262144, false),
    PULL_TO_REFRESH_WATCHLIST_PAGE("PullToRefreshWatchlistPage", 524288, true),
    PULL_TO_REFRESH_LIBRARY_PAGE("PullToRefreshLibraryPage", 1048576, true),
    MFA_FIXUP_INITIATED("MFAFixupInitiated", 2097152, false),

    /**
     * Jackson uses UNDEFINED when a JSON value matches no constant. Its flag of 0 leaves any mask
     * it is OR'd into unchanged.
     */
    @JsonEnumDefaultValue
    UNDEFINED("Undefined", 0, false);


    private final String mName;
    private final long mDbPersistenceFlag;
    private final boolean mIsScopedToProfile;

    TriggerableExpiryEvent(@Nonnull final String eventName,
                           @Nonnegative final long dbPersistenceFlag,
                           final boolean isScopedToProfile) {
        mName = eventName;
        mDbPersistenceFlag = dbPersistenceFlag;
        mIsScopedToProfile = isScopedToProfile;
    }

    @Override
    @Nonnull
    public String getValue() {
        return mName;
    }

    public long getDbPersistenceFlag() {
        return mDbPersistenceFlag;
    }

    public boolean isScopedToProfile() {
        return mIsScopedToProfile;
    }

    /**
     * Linear scan over values(). "undefined" in any case returns UNDEFINED. A name that matches no
     * constant returns null rather than UNDEFINED, and so does a null argument, because
     * equalsIgnoreCase(null) is false.
     */
    public static TriggerableExpiryEvent fromString(final String mName) {
        for (final TriggerableExpiryEvent type : TriggerableExpiryEvent.values()) {
            if (type.getValue().equalsIgnoreCase(mName)) {
                return type;
            }
        }
        return null;
    }
}
