package com.amazon.avod.content.smoothstream.manifest;

import android.support.v4.util.SparseArrayCompat;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Responsible for mapping and retaining StreamIndex identity information across Periods.
 * <br>Each Period may result in unique set of StreamIndex instances with native handles, yet the underlying logical
 * streams may be identical from Period to Period. This class exists to support storing a StreamIndexId which can be
 * used to identify logically equivalent StreamIndex instances across Periods.
 */
public class MultiPeriodStreamIndexSynchronizer {
    /**
     * Maps a StreamIndex position to its identity. Each index holds one identity, but nothing
     * stops the same identity being stored under several indices.
     */
    private final SparseArrayCompat<StreamIndexIdentity> mStreamIndexIdentities;
    
    public MultiPeriodStreamIndexSynchronizer() {
        mStreamIndexIdentities = new SparseArrayCompat<>();
    }

    /**
     * @return the index of a stream that has the {@code StreamIndexIdentity} or {@code -1}, if not found.
     */
    public int getIndexByIdentity(@Nonnull final StreamIndexIdentity id) {
        Preconditions.checkNotNull(id, "id");
        for (int i = 0; i < mStreamIndexIdentities.size(); i++) {
            if (mStreamIndexIdentities.valueAt(i).equals(id)) {
                // Keys are kept in ascending order, so if an identity sits under several indices
                // the lowest one is returned. The scan is linear in the number of entries.
                return mStreamIndexIdentities.keyAt(i);
            }
        }

        return -1;
    }

    /**
     * Associates the given index with the {@code streamIndexId}.
     * 
     * @param streamIndexIdentity The identity to store.
     * @param index The index of the associated StreamIndex instance.
     */
    public void putIdentityAtIndex(@Nonnull final StreamIndexIdentity streamIndexIdentity, final int index) {
        Preconditions.checkNotNull(streamIndexIdentity, "id");
        // Overwrites any identity already stored at this index.
        mStreamIndexIdentities.put(index, streamIndexIdentity);
    }

    /**
     * @return the stored associated {@link StreamIndexIdentity} at the given {@code index}
     */
    public StreamIndexIdentity getStreamIndexId(final int index) {
        // Null when no identity has been stored at the index.
        return mStreamIndexIdentities.get(index);
    }

    /**
     * @return {@code true} if the data store contains the {@code streamIndexIdentity}, {@code false} otherwise.
     */
    public boolean contains(@Nonnull final StreamIndexIdentity streamIndexIdentity) {
        Preconditions.checkNotNull(streamIndexIdentity, "id");
        // An identity stored under a negative index is reported as absent.
        return getIndexByIdentity(streamIndexIdentity) >= 0;
    }

    /**
     * @return {@code true} if the data store contains the {@code indexToFind}, {@code false} otherwise.
     */
    public boolean containsIndex(final int indexToFind) {
        for (int i = 0; i < mStreamIndexIdentities.size(); i++) {
            int key = mStreamIndexIdentities.keyAt(i);
            if (key == indexToFind) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the size of this collection.
     */
    public int size() {
        // Counts stored indices, not distinct identities.
        return mStreamIndexIdentities.size();
    }
}
