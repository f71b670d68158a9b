package com.amazon.avod.playback.sye.listeners;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.valvovik.sye.syeClient.audio.ISyeAudioTrack;
import com.valvovik.sye.syeClient.playerListeners.IAudioTrackListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds the available audio tracks, keyed by language, and the currently selected audio track.
 */
public class AudioTracksHolder implements IAudioTrackListener {
    private Map<String, ISyeAudioTrack> mLanguageAudioTrackMap;
    private ISyeAudioTrack mCurrentAudioTrack;
    /**
     * One lock guards both the language map and the current track, because the player callbacks
     * and the getters may run on different threads.
     */
    private final Object mMutext = new Object();

    @Override
    public void onAudioTracks(final List<? extends ISyeAudioTrack> list) {
        Preconditions.checkNotNull(list, "list of ISyeAudioTrack cannot be null");
        // An empty list keeps the previously reported tracks rather than clearing them.
        if (list.isEmpty()) {
            return;
        }
        synchronized (mMutext) {
            // Each report replaces the whole map. Tracks that share a language overwrite each
            // other, so the last one in the list wins.
            mLanguageAudioTrackMap = new HashMap<>(list.size());
            for (ISyeAudioTrack audioTrack: list) {
                mLanguageAudioTrackMap.put(audioTrack.getLanguage(), audioTrack);
            }
        }
    }
    
    @Override
    public void onAudioTrackChange(final ISyeAudioTrack prevTrack, final ISyeAudioTrack newTrack) {
        synchronized (mMutext) {
            // prevTrack is ignored. A null newTrack makes getCurrentAudioLanguage return null.
            mCurrentAudioTrack = newTrack;
        }
    }

    /**
     * Get a Set of all available audio languages. language is represented as String.
     * The set is empty when no audio tracks have been reported yet.
     */
    @Nonnull
    public Set<String> getAudioLanguages() {
        synchronized (mMutext) {
            return MoreObjects.firstNonNull(mLanguageAudioTrackMap, Collections.<String, ISyeAudioTrack>emptyMap()).keySet();
        }
    }

    /**
     * @return the language of the current audio track, or null if no audio track change has been reported.
     */
    @Nullable
    public String getCurrentAudioLanguage() {
        synchronized (mMutext) {
            return mCurrentAudioTrack != null ? mCurrentAudioTrack.getLanguage() : null;
        }
    }
}
