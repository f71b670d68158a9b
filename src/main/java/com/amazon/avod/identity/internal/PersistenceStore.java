package com.amazon.avod.identity.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.avod.core.InitializationException;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Saves the last known identity information locally, in a form that can later be used to detect changes in identity
 * information. To do this, Identity compares the current data against the last data known.
 */
public class PersistenceStore {

    private static final String IDENTITY_PREFERENCES = "IdentityPreferences";
    private static final String KEY_DIRECTED_ID = "current_directed_id";
    private static final String KEY_PROFILE_ID = "current_profile_id";
    private static final String KEY_AV_MARKETPLACE = "current_pfm_id";
    private static final String KEY_CURRENT_COUNTRY = "current_country";
    private static final String KEY_VCR = "vcr";

    /**
     * Assigned only in initialize(). Every public method checks the latch before using it.
     */
    private SharedPreferences mPreferencesEditor;

    private final InitializationLatch mInitializationLatch = new InitializationLatch("PersistenceStore");

    public void initialize(@Nonnull final Context context) throws InitializationException {
        mInitializationLatch.start(30, TimeUnit.MILLISECONDS);

        try {
            mPreferencesEditor = context.getSharedPreferences(IDENTITY_PREFERENCES, Context.MODE_PRIVATE);
        } finally {
            // Runs in finally, so the latch completes even when getSharedPreferences throws.
            mInitializationLatch.complete();
        }
    }

    /**
     * If data to be saved is null, this will persist an empty string instead.
     *
     * @param newData - the new data to persist. This must be non-null.
     * @return true on successful data save.
     */
    public boolean saveIdentityData(@Nonnull final IdentityPersistenceData newData) {
        Preconditions.checkNotNull(newData, "newData");
        mInitializationLatch.checkInitialized();

        // All five values go into one editor and are committed once. If a put fails, the later
        // puts and the commit are skipped, so nothing from this call is stored.
        final SharedPreferences.Editor preferencesEditor = mPreferencesEditor.edit();

        // Write everything to persistent storage at once.
        boolean result = safeWriteString(preferencesEditor, KEY_AV_MARKETPLACE, newData.getAvMarketplace())
            && safeWriteString(preferencesEditor, KEY_DIRECTED_ID, newData.getDirectedId())
            && safeWriteString(preferencesEditor, KEY_PROFILE_ID, newData.getProfileId())
            && safeWriteString(preferencesEditor, KEY_CURRENT_COUNTRY, newData.getCurrentCountry())
            && safeWriteString(preferencesEditor, KEY_VCR, newData.getVideoCountryOfRecord())
            && preferencesEditor.commit();

        // The data's toString masks the directed and profile ids.
        DLog.logf(result ? "Successfully saved new value: %s" : "Failed to save new value: %s", newData);

        return result;
    }

    /**
     * This reads from disk, so a caller should try to keep the number of retrievals to a minimum.
     *
     * @return This will return an absent Optional if neither a marketplace nor a directed ID has been saved. Otherwise, this will return an Optional
     *         with all values extracted from previous successful saves. After all subsequent calls to save data are successful in {@link #saveIdentityData}, this will be the value last persisted.
     */
    @Nonnull
    public Optional<IdentityPersistenceData> loadLastKnownIdentityData() {
        mInitializationLatch.checkInitialized();
        return loadLastKnownIdentityData(mPreferencesEditor);
    }

    @Nonnull
    private static Optional<IdentityPersistenceData> loadLastKnownIdentityData(@Nonnull final SharedPreferences preferencesEditor) {
        final Optional<IdentityPersistenceData> data;
        final String avMarketplace = safeReadString(preferencesEditor, KEY_AV_MARKETPLACE);
        final String directedId = safeReadString(preferencesEditor, KEY_DIRECTED_ID);
        final String profileId = safeReadString(preferencesEditor, KEY_PROFILE_ID);
        final String currentCountry = safeReadString(preferencesEditor, KEY_CURRENT_COUNTRY);
        final String vcr = safeReadString(preferencesEditor, KEY_VCR);

        // This tests the raw strings. A save writes "" in place of null, so once any save has
        // succeeded this returns a present value, even if both fields were null then. Absent means
        // never saved or unreadable.
        if ( avMarketplace == null && directedId == null ) {
            data = Optional.absent();
        } else {
            // The constructor turns "" back into null. A profile id saved as null is written as
            // "", read as "", and returned as null.
            data = Optional.of(new IdentityPersistenceData(avMarketplace, directedId, profileId, currentCountry, vcr));
        }
        DLog.logf("Last known value: %s", data);
        return data;
    }

    /**
     * @return Null is returned if the value was missing or could not be read. A string value with length zero may be returned as is.
     */
    private static String safeReadString(@Nonnull final SharedPreferences preferencesEditor, @Nonnull final String key) {
        // getString throws if the key holds a non-string value. That case is logged and treated as
        // missing.
        try {
            return preferencesEditor.getString(key, null);
        } catch (final Exception e) {
            DLog.exceptionf(e, "%s caught in %s while reading storage for key=[%s].", e.getClass().getSimpleName(), PersistenceStore.class.getSimpleName(), key);
            return null;
        }
    }

    /**
     * Returns false only if putString throws. Nothing reaches disk until the caller commits the
     * editor.
     */
    private static boolean safeWriteString(@Nonnull final SharedPreferences.Editor preferencesEditor, @Nonnull final String key, @Nullable final String value) {
        try {
            // SharedPreferences would drop a key written as null, so null is stored as "" to keep
            // the key present for the absence check on load.
            preferencesEditor.putString(key, Strings.nullToEmpty(value));
            return true;
        } catch (final Exception e) {
            DLog.exceptionf(e, "%s caught in %s while writing storage for key=[%s].", e.getClass().getSimpleName(), PersistenceStore.class.getSimpleName(), key);
            return false;
        }
    }

    /**
     * A Simple data bean which holds all the information considered relevant. These values can be null, or actually contain the
     * expected values for an identity.
     */
    public static class IdentityPersistenceData {
        private final String mAvMarketplace;
        private final String mDirectedId;
        private final String mProfileId;
        private final String mCurrentCountry;
        private final String mVCR;

        /**
         * Every field is stored with "" turned into null, so the getters never return an empty
         * string.
         */
        public IdentityPersistenceData(@Nullable final String avMarketplace, @Nullable final String directedId, @Nullable final String profileId, @Nullable final String currentCountry, @Nullable final String vcr) {
            mAvMarketplace = Strings.emptyToNull(avMarketplace);
            mDirectedId = Strings.emptyToNull(directedId);
            mProfileId = Strings.emptyToNull(profileId);
            mCurrentCountry = Strings.emptyToNull(currentCountry);
            mVCR = Strings.emptyToNull(vcr);
        }

        @Nullable
        public String getAvMarketplace() {
            return mAvMarketplace;
        }

        @Nullable
        public String getDirectedId() {
            return mDirectedId;
        }

        @Nullable
        public String getProfileId() {
            return mProfileId;
        }

        @Nullable
        public String getCurrentCountry() {
            return mCurrentCountry;
        }

        @Nullable
        public String getVideoCountryOfRecord() {
            return mVCR;
        }

        @Override
        public String toString() {
            // The directed and profile ids are masked in logs. The marketplace and countries are
            // logged as they are.
            return MoreObjects.toStringHelper(getClass().getSimpleName())
                    .add("userId", DLog.maskString(mDirectedId))
                    .add("profileId", DLog.maskString(mProfileId))
                    .add("marketplace", mAvMarketplace)
                    .add("currentCountry", mCurrentCountry)
                    .add("vcr", mVCR)
                    .toString();
        }
    }
}
