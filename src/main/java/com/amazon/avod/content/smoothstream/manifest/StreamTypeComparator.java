package com.amazon.avod.content.smoothstream.manifest;

import com.amazon.avod.media.AudioStreamType;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders {@link StreamIndex}s with video first, then audio (ordered by
 * {@link com.amazon.avod.media.AudioStreamType} where known), then all other types.
 * Null entries are ordered last.
 */
public class StreamTypeComparator implements Comparator<StreamIndex>, Serializable {

    @Override
    public int compare(final StreamIndex lhs, final StreamIndex rhs) {
        // Nulls sort last: a null lhs against a non-null rhs returns 1.
        if (lhs == null) {
            return (rhs == null) ? 0 : 1;
        }
        if (rhs == null) {
            return -1;
        }

        // Same instance compares equal without calling getType.
        if (lhs == rhs) {
            return 0;
        }

        final StreamType lhsType = lhs.getType();
        final StreamType rhsType = rhs.getType();

        // Pick VIDEO first, if both are type VIDEO, they are equal
        if (lhsType == StreamType.VIDEO) {
            return (rhsType == StreamType.VIDEO) ? 0 : -1;
        } else if (rhsType == StreamType.VIDEO) {
            return 1;
        }

        // Neither is VIDEO; pick AUDIO over any other type.
        if (lhsType == StreamType.AUDIO) {
            if (rhsType == StreamType.AUDIO) {
                // Both audio: order by audio stream type when both are known
                final AudioStreamType lhsAudioType = getAudioFourCCOrder(lhs);
                final AudioStreamType rhsAudioType = getAudioFourCCOrder(rhs);
                if (lhsAudioType != null && rhsAudioType != null) {
                    // Both types are known, so the order follows AudioStreamType's declaration
                    // order.
                    return lhsAudioType.compareTo(rhsAudioType);
                }
                // Unknown audio types sort after known ones; two unknowns are equal
                if (lhsAudioType == null) {
                    return (rhsAudioType == null) ? 0 : 1;
                }
            }

            return -1;
        }
        // lhs is neither VIDEO nor AUDIO, so an AUDIO rhs goes first; other types are equal
        return (rhsType == StreamType.AUDIO) ? 1 : 0;
    }

    /*
     * Get the AudioStreamType of the StreamIndex, or null if its FourCC is not known.
     */
    private AudioStreamType getAudioFourCCOrder(final StreamIndex streamIndex) {
        // Returns null when the FourCC is not recognised.
        return AudioStreamType.Companion.fromFourCC(streamIndex.getFourCC());
    }
}
