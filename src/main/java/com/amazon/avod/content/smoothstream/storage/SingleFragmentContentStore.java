/*
 * Wraps one SmoothStreamingContentStore, the same one for every session type, and stores fragments
 * through the decorating superclass. After a successful store of an upgrade fragment, it deletes
 * that chunk at every other quality level through the wrapped store, leaving only the upgrade's
 * bitrate on disk. Fragments of any other type are stored and nothing is deleted.
 */
package com.amazon.avod.content.smoothstream.storage;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.dash.quality.heuristic.FragmentType;
import com.amazon.avod.content.downloading.FragmentValidator;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.google.common.base.Preconditions;

import java.io.InputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Keeps a single quality of each chunk: once an upgrade fragment is stored, the other qualities of
 * the same chunk (the baseline downloaded before it) are deleted from the store.
 */
public class SingleFragmentContentStore extends AbstractDecoratingContentStore {
    /**
     * Used both as the superclass's delegate and for the direct deletions below.
     */
    private final SmoothStreamingContentStore mDelegate;

    public SingleFragmentContentStore(@Nonnull final SmoothStreamingContentStore delegate) {
        mDelegate = Preconditions.checkNotNull(delegate, "delegate");
    }

    /**
     * The session type is ignored, so all sessions share one delegate.
     */
    @Override
    protected SmoothStreamingContentStore getDelegate(final ContentSessionType sessionType) {
        return mDelegate;
    }

    @Override
    public void storeFragment(@Nonnull final ContentSessionContext context,
            @Nonnull final SmoothStreamingURI fragmentUri,
            @Nonnull final InputStream inputStream,
            final int expectedFragmentSize,
            @Nullable final String encodeId) throws ContentException {
        // Store first, delete second: if storing throws, the exception leaves before the delete,
        // so the older quality is kept and the chunk is never left with no copy.
        super.storeFragment(context, fragmentUri, inputStream, expectedFragmentSize, encodeId);
        deleteOtherQualitiesOfUpgrade(context, fragmentUri, encodeId);
    }

    @Override
    public void validateAndStoreFragment(@Nonnull final ContentSessionContext context,
            @Nonnull final SmoothStreamingURI fragmentUri,
            @Nonnull final InputStream inputStream,
            final int expectedFragmentSize,
            @Nonnull final FragmentValidator validator,
            @Nullable final String encodeId) throws ContentException {
        // Same order as storeFragment; a fragment that fails validation or storage causes no
        // deletion.
        super.validateAndStoreFragment(context, fragmentUri, inputStream, expectedFragmentSize, validator, encodeId);
        deleteOtherQualitiesOfUpgrade(context, fragmentUri, encodeId);
    }

    private void deleteOtherQualitiesOfUpgrade(final ContentSessionContext context, final SmoothStreamingURI fragmentUri,
            @Nullable final String encodeId) {
        // A fragment with no quality level has no bitrate to keep, so nothing can be picked for
        // deletion.
        if (fragmentUri.getFragmentType() != FragmentType.UPGRADE || fragmentUri.getQualityLevel() == null) {
            return;
        }
        // Levels are looked up for this chunk index, since the set of levels can differ from chunk
        // to chunk.
        final QualityLevel[] qualityLevels = fragmentUri.getStream().getSortedQualityLevels(fragmentUri.getChunkIndex());
        if (qualityLevels == null) {
            return;
        }
        // Matching is by bitrate only. With levels at 400000, 800000 and 1600000 and an upgrade
        // stored at 1600000, the loop deletes the 400000 and 800000 copies and keeps the 1600000
        // one.
        final int storedBitrate = fragmentUri.getQualityLevel().getBitrate();
        for (final QualityLevel qualityLevel : qualityLevels) {
            if (qualityLevel.getBitrate() != storedBitrate) {
                // Deletion goes straight to the wrapped store, not through the superclass, and is
                // asked for every other level whether or not a copy of it exists.
                mDelegate.deleteFragmentAtQuality(context.getSessionType(), context.getStoragePath(), context.getContent(),
                        encodeId, qualityLevel.getBitrate(), fragmentUri.getSmoothStreamingUriForQuality(qualityLevel));
            }
        }
    }
}
