package com.amazon.avod.activity.id;

import android.os.Bundle;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Identifies an activity instance across recreation (orientation and configuration changes): the
 * id is kept in the saved instance state and read back from it.
 */
public class ActivityId {

    private static final String SAVED_STATE_KEY = "amazon.android.activityId";

    private final String mId;

    /**
     * @param savedInstanceState the activity's saved state; a new id is made when it is null or holds none.
     */
    public ActivityId(@Nullable final Bundle savedInstanceState) {
        final String savedId = savedInstanceState == null ? null : savedInstanceState.getString(SAVED_STATE_KEY);
        mId = savedId != null ? savedId : UUID.randomUUID().toString();
    }

    public void onSaveInstanceState(@Nonnull final Bundle outState) {
        outState.putString(SAVED_STATE_KEY, mId);
    }

    @Override
    public String toString() {
        return mId;
    }
}
