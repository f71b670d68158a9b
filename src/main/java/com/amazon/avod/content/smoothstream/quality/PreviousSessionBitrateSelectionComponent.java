/*
 * Serves as one step of the selection chain, reusing a fragment already held in the content store.
 * A lookup URI is built from the stream, the chosen level, the fragment number and the fragment
 * type. The store is first asked whether any copy exists and only then for its best stored
 * quality. initialize must run first, because both store calls take the session context.
 */
package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * When the content store already holds the fragment (from an earlier session of the same title) at
 * some quality, keeps that quality, so a resumed download neither mixes qualities nor fetches the
 * fragment again.
 */
public class PreviousSessionBitrateSelectionComponent implements StreamingBitrateSelectionComponent {
    private final SmoothStreamingContentStore mContentStore;
    private ContentSessionContext mContext;

    public PreviousSessionBitrateSelectionComponent(@Nonnull final SmoothStreamingContentStore contentStore) {
        mContentStore = Preconditions.checkNotNull(contentStore, "contentStore");
    }

    @Override
    public void initialize(@Nonnull final ContentSessionContext context) {
        mContext = Preconditions.checkNotNull(context, "context");
    }

    @Override
    public QualityLevel selectQuality(final StreamingBitrateSelectionState state, final QualityLevel heuristic) {
        final SmoothStreamingURI uri = new SmoothStreamingURI(state.getStream(), heuristic,
                state.getFragmentNumber(), false, state.getFragmentType());
        // With nothing stored, the chosen level passes through without any further store read.
        if (!mContentStore.isAnyFragmentAvailable(mContext, uri)) {
            return heuristic;
        }
        try {
            final SmoothStreamingURI stored = mContentStore.getBestQualityAvailable(mContext, uri);
            // A null result, or one without a quality level, keeps the chosen level.
            if (stored != null && stored.getQualityLevel() != null) {
                return stored.getQualityLevel();
            }
        } catch (final ContentException e) {
            // A ContentException is logged and the chosen level kept, so a failed read does not
            // stop selection.
            DLog.warnf("Could not read the stored quality of %s, keeping %s: %s", uri, heuristic, e.getMessage());
        }
        return heuristic;
    }
}
