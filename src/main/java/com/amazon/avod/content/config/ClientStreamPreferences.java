package com.amazon.avod.content.config;

import com.amazon.avod.playbackclient.audiotrack.AudioTrackPreference;
import com.google.common.base.Preconditions;

import java.util.ArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * <p>ClientStreamPreferences is a class on the client that stores the stream preferences specified by the client.</p>
 *
 * <p>This class stores audio track preferences.</p>
 */
public class ClientStreamPreferences {

    private ArrayList<AudioTrackPreference> mAudioTrackPreferences;

    /**
     * Created on the first getInstance call; JVM class initialization runs this only once, even
     * across threads.
     */
    private static class SingletonHolder {
        private static ClientStreamPreferences INSTANCE = new ClientStreamPreferences();
    }

    /**
     * Returns the holder instance of {@link ClientStreamPreferences}.
     *
     * @return The <code>ClientStreamPreferences</code> singleton instance.
     */
    public static ClientStreamPreferences getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private ClientStreamPreferences() { }

    /**
     * Method to store audio track preferences.
     *
     * @param audioTrackPreferences audio track preferences.
     */
    public void setAudioTrackPreferences(@Nonnull final ArrayList<AudioTrackPreference> audioTrackPreferences) {
        // A null list throws NullPointerException and keeps the prior list. The list is stored
        // without a copy, so later changes by the caller show through.
        mAudioTrackPreferences = Preconditions.checkNotNull(audioTrackPreferences, "audioTrackPreferences");
    }

    /**
     * Method to retrieve audio track preferences.
     */
    @Nullable
    public ArrayList<AudioTrackPreference> getAudioTrackPreferences() {
        return mAudioTrackPreferences;
    }
}
