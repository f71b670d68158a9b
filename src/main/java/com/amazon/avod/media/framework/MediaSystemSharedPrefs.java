/*
 * Keeps a process-wide singleton that wraps one SharedPreferences file named
 * "MediaSystemSharedPrefs" for reading and writing strings. initialize must run first; until then
 * the synchronized read and write methods throw IllegalStateException. The name constants and the
 * PASS and FAIL strings are public for callers to use as keys and values.
 */
package com.amazon.avod.media.framework;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class MediaSystemSharedPrefs {

    public static final String MEDIA_SYSTEM_PREFS_NAME = "MediaSystemSharedPrefs";
    public static final String ENCODE_DECODE_EVALUATION = "EncodeDecodeEvaluation";
	public static final String STATUS_FAIL = "FAIL";
    public static final String STATUS_PASS = "PASS";

    private SharedPreferences mSharedPreferences;

    private MediaSystemSharedPrefs() {
    }

    @Nonnull
    public static MediaSystemSharedPrefs getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void initialize(@Nonnull final Context context) {
        Preconditions.checkNotNull(context, "context");
        // Mode 0 is Context.MODE_PRIVATE. initialize is not synchronized, and calling it again
        // replaces the stored preferences object.
        mSharedPreferences = Preconditions.checkNotNull(
                context.getSharedPreferences(MEDIA_SYSTEM_PREFS_NAME, 0), "sharedPreferences");
    }

    @Nullable
    synchronized public String readFromPrefs(@Nonnull final String key) {
        Preconditions.checkState(mSharedPreferences != null, "Cannot call readFromPrefs() until initialize() is called.");
        Preconditions.checkNotNull(key, "key");
        // Returns null for a key that has never been written.
        return mSharedPreferences.getString(key, null);
    }

    synchronized public void writeToPrefs(@Nonnull final String key, @Nonnull final String value) {
        Preconditions.checkState(mSharedPreferences != null, "Cannot call writeToPrefs() until initialize() is called.");
        Preconditions.checkNotNull(key, "key");
        Preconditions.checkNotNull(value, "value");
        final SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(key, value);
        // commit writes synchronously on the calling thread while this object's lock is held; its
        // boolean result is not passed back to the caller.
        editor.commit();
    }

    /** Java Memory model guarantees the lazy loading of the instance INSTANCE. */
    static class SingletonHolder {

        /** Instance of this singleton. */
        private static final MediaSystemSharedPrefs INSTANCE =
            new MediaSystemSharedPrefs();
    }

}
