/*
 * Snapshots one secondary download decision: whether such downloads are now allowed, two flags
 * describing the circumstances, and the requests cancelled by it. Only the allowed flag has a
 * getter; the other two flags and the cancelled list show only in toString.
 */
package com.amazon.avod.content.event;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.media.downloadservice.DownloadRequest;
import com.google.common.collect.ImmutableList;

import java.util.Collection;

import javax.annotation.Nonnull;

/**
 * Posted when secondary downloads become allowed or not allowed, with the downloads that were
 * cancelled because of it.
 */
public class ContentEventSecondaryDownloadEligibilityStateChanged extends ContentEventBase {
    private final boolean mSecondaryDownloadsAllowed;
    private final boolean mBufferingAfterSeek;
    private final boolean mReachedMaxCancellationCount;
    private final ImmutableList<DownloadRequest> mCanceledDownloadRequests;

    public ContentEventSecondaryDownloadEligibilityStateChanged(final boolean secondaryDownloadsAllowed,
            final boolean bufferingAfterSeek, final boolean reachedMaxCancellationCount,
            @Nonnull final Collection<DownloadRequest> canceledDownloadRequests,
            @Nonnull final PlayableContent content, @Nonnull final ContentSessionType sessionType) {
        super(content, sessionType);
        mSecondaryDownloadsAllowed = secondaryDownloadsAllowed;
        mBufferingAfterSeek = bufferingAfterSeek;
        mReachedMaxCancellationCount = reachedMaxCancellationCount;
        // Copied into an immutable list so later changes to the caller's collection cannot alter
        // the event; ImmutableList.copyOf throws on a null collection or a null element.
        mCanceledDownloadRequests = ImmutableList.copyOf(canceledDownloadRequests);
    }

    public boolean areSecondaryDownloadsAllowed() {
        return mSecondaryDownloadsAllowed;
    }

    @Override
    public String toString() {
        // Prints the cancelled requests as a count rather than the requests themselves, e.g.
        // canceled=3 when three downloads were cancelled.
        return String.format("%s{allowed=%s, bufferingAfterSeek=%s, reachedMaxCancellationCount=%s, canceled=%d}",
                getClass().getSimpleName(), mSecondaryDownloadsAllowed, mBufferingAfterSeek,
                mReachedMaxCancellationCount, mCanceledDownloadRequests.size());
    }
}
