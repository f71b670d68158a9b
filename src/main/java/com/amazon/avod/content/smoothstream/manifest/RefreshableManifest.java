/*
 * Wraps a manifest so that a newer one can be swapped in while callers keep holding one stable
 * object. refresh replaces the underlying manifest under a write lock, points each
 * RefreshableStreamIndex at the matching new stream, and then releases the old manifest. Before
 * the swap it can run a validator, and it compares the old and new video period ids, posting an
 * event on the content management bus for the lowest id that is new. Most getters delegate to the
 * current manifest under a read lock, while stream lookups search the wrappers created once in
 * newManifest. Stream count, HD, HDR, availability start, front margin and minimum update period
 * are final fields copied from the first manifest, so refresh never changes them.
 */
package com.amazon.avod.content.smoothstream.manifest;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.media.TimeSpan;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

/**
 * Instances come only from newManifest, because the constructor is private and takes the already
 * built wrapper list.
 */
public class RefreshableManifest implements Manifest {

    /**
     * Guards mLatestManifest: refresh holds the write lock and each delegating getter holds the
     * read lock, so a getter cannot run while refresh swaps and releases a manifest.
     */
    private final ReadWriteLock mLock = new ReentrantReadWriteLock();

    /**
     * Holds one wrapper per stream of the original manifest, in the same order; this class never
     * resizes the list and only refreshes each element's content.
     */
    private final List<RefreshableStreamIndex> mRefreshableStreamIndices;

    /**
     * Replaced only inside refresh; every read is under the read lock except in
     * getCurrentUnderlyingManifest.
     */
    private Manifest mLatestManifest;

    /**
     * A snapshot taken from the original manifest, which refresh does not update, so it can differ
     * from the latest manifest's stream count.
     */
    private final int mNumStreams;

    private final boolean mIsHD;
    
    private final boolean mIsHdr;

    private final long mAvailabilityStartTimeMillis;

    private final TimeSpan mSuggestedFromMargin;
    private final TimeSpan mMinUpdatePeriod;

    private final ContentManagementEventBus mContentManagementEventBus;

    private RefreshableManifest(@Nonnull final Manifest originalManifest, 
            @Nonnull final List<RefreshableStreamIndex> refreshableStreamIndices, 
            @Nonnull final ContentManagementEventBus contentManagementEventBus) {
        mRefreshableStreamIndices = checkNotNull(refreshableStreamIndices, "refreshableStreamIndices");
        mLatestManifest = checkNotNull(originalManifest, "originalManifest");
        mNumStreams = mLatestManifest.getNumStreams();
        mIsHD = mLatestManifest.isHD();
        mIsHdr = mLatestManifest.isHdr(); 
        mAvailabilityStartTimeMillis = mLatestManifest.getAvailabilityStartTimeMillis();
        mSuggestedFromMargin = mLatestManifest.getSuggestedFrontMargin();
        mMinUpdatePeriod = mLatestManifest.getMinimumUpdatePeriod();
        mContentManagementEventBus = contentManagementEventBus;
    }

    /**
     * Wraps each stream of originalManifest in list order, so position i in the wrapper list is
     * matched with stream i of every manifest later passed to refresh.
     */
    @Nonnull
    public static RefreshableManifest newManifest(@Nonnull final Manifest originalManifest,
            @Nonnull final ContentManagementEventBus contentManagementEventBus) {
        checkNotNull(originalManifest, "originalManifest");
        checkNotNull(contentManagementEventBus, "contentManagementEventBus");
        final List<RefreshableStreamIndex> refreshableStreamIndices = 
                Lists.newArrayListWithCapacity(originalManifest.getNumStreams());
        for (final StreamIndex streamIndex : originalManifest.getStreams()) {
            refreshableStreamIndices.add(RefreshableStreamIndex.newStringIndex(streamIndex));
        }    
        return new RefreshableManifest(originalManifest, refreshableStreamIndices, contentManagementEventBus);
    }

    /**
     * Passes false for isValueFactsBypassed, so on this path the validator is never run.
     */
    public void refresh(@Nonnull final Manifest newManifest, 
            @Nullable final RefreshableManifestValidator manifestValidator,  
            @Nonnull final ContentUrl currentContentUrl) throws ContentException {
        refresh(newManifest, manifestValidator, false, currentContentUrl);
    }
    
    public void refresh(@Nonnull final Manifest newManifest, 
            @Nullable final RefreshableManifestValidator manifestValidator, 
            final boolean isValueFactsBypassed, @Nonnull final ContentUrl currentContentUrl) throws ContentException {
        checkNotNull(newManifest, "manifest");
        checkNotNull(currentContentUrl, "currentContentUrl");
        
        mLock.writeLock().lock();
        try {
            // The validator runs only when one is given, the flag is true and the current manifest
            // is dynamic; if it throws, the finally block drops the write lock and the current
            // manifest stays in place.
            if (manifestValidator != null && isValueFactsBypassed && mLatestManifest.isDynamic()) {
                manifestValidator.validate(mLatestManifest, newManifest, currentContentUrl);
            }
            // Runs before the swap and before oldManifest.release(), while the old manifest's
            // video stream can still be read.
            triggerNewVideoPeriodEventsBasedOnManifestRefresh(mLatestManifest, newManifest, mContentManagementEventBus);
            final Manifest oldManifest = mLatestManifest;
            mLatestManifest = newManifest;
            
            // Streams are paired by position and the loop stops at the shorter count: with 3
            // wrappers and 4 new streams the fourth new stream gets no wrapper, and with 2 new
            // streams the third wrapper keeps its previous content.
            for (int i = 0; i < mLatestManifest.getNumStreams() && i < mRefreshableStreamIndices.size(); i++) {
                mRefreshableStreamIndices.get(i).refresh(mLatestManifest.getStreams().get(i));
            }
            // Done last, after the wrappers point at the new streams, while the write lock still
            // keeps readers out.
            oldManifest.release();
        } finally {
            mLock.writeLock().unlock();
        }
    }
    
    /**
     * Compares the video streams of the old and new manifests, provided the old manifest has a native handle
     * and both have a video stream.
     */
    private static void triggerNewVideoPeriodEventsBasedOnManifestRefresh(
            @Nonnull final Manifest oldManifest,
            @Nonnull final Manifest newManifest,
            @Nonnull final ContentManagementEventBus contentManagementEventBus) {

        if ((oldManifest.getManifestHandle() != 0L) && (oldManifest.getVideoStream() != null) && (newManifest.getVideoStream() != null)) {
            triggerNewVideoPeriodEventsBasedOnManifestRefresh(oldManifest.getVideoStream(), newManifest.getVideoStream(), contentManagementEventBus);
        } 
    }
    
    /*
     * Posts an event for the lowest period id that appears in the new video index but not in the old one.
     */
    protected static void triggerNewVideoPeriodEventsBasedOnManifestRefresh(
            @Nonnull final StreamIndex oldIndex,
            @Nonnull final StreamIndex newIndex,
            @Nonnull final ContentManagementEventBus contentManagementEventBus) {

        checkNotNull(contentManagementEventBus, "contentManagementEventBus");

        checkNotNull(oldIndex, "oldIndex");
        checkNotNull(newIndex, "newIndex");

        checkNotNull(oldIndex.getType(), "oldIndex.getType()");
        checkNotNull(newIndex.getType(), "newIndex.getType()");

        checkState(oldIndex.getType().equals(StreamType.VIDEO), "we only test on video indexes");
        checkState(newIndex.getType().equals(StreamType.VIDEO), "we only test on video indexes");
        
        // Copying into TreeSets gives sorted, duplicate-free period ids, so the difference and
        // first() below work on ordered sets.
        final TreeSet<String> oldPeriodIds = new TreeSet<String>(RefreshableManifestValidator.getPeriodIds(oldIndex));
        final TreeSet<String> newPeriodIds = new TreeSet<String>(RefreshableManifestValidator.getPeriodIds(newIndex));
        
        if ((oldIndex.getType() != null) && (newIndex.getType() != null)) {
            checkState(oldIndex.getType().equals(newIndex.getType()));
        }

        if ((oldIndex.getLanguage() != null) && (newIndex.getLanguage() != null)) {
            checkState(oldIndex.getLanguage().equals(newIndex.getLanguage()));
        }

        // For example, old ids {"a","b"} and new ids {"b","c","d"} give {"c","d"}.
        final TreeSet<String> setNewPeriodIds = findNewPeriodEventsBasedOnManifestRefresh(oldPeriodIds, newPeriodIds);

        if (!setNewPeriodIds.isEmpty()) {
            // first() is the smallest id in String order, which compares character by character:
            // of new ids "9" and "10", "10" is posted; only one event is sent per refresh, however
            // many ids are new.
            final String lowestNewPeriodId = setNewPeriodIds.first();

            final ManifestRefreshFoundNewPeriodEvent event = new ManifestRefreshFoundNewPeriodEvent(
                    lowestNewPeriodId, newIndex.getType(), newIndex.getLanguage());
            contentManagementEventBus.postEvent(event);
        }
    }

    /**
     * Find the set of new Period Ids by subtracting oldPeriodIds from newPeriodIds.
     */
    private static TreeSet<String> findNewPeriodEventsBasedOnManifestRefresh(
            @Nullable final TreeSet<String> oldPeriodIds, 
            @Nullable final TreeSet<String> newPeriodIds) {

        // Null inputs count as empty sets, and the result is built in a fresh set so the caller's
        // newPeriodIds is left as it was.
        final TreeSet<String> workingOldPeriodIds = (oldPeriodIds == null) ? new TreeSet<String>() : oldPeriodIds;
        final TreeSet<String> workingNewPeriodIds = (newPeriodIds == null) ? new TreeSet<String>() : newPeriodIds;

        final TreeSet<String> setNewPeriodIds = new TreeSet<String>(workingNewPeriodIds);
        setNewPeriodIds.removeAll(workingOldPeriodIds);

        return setNewPeriodIds;
    }
        
    @Override
    public TimeSpan getDuration() {        
        readLock();
        try {
            return mLatestManifest.getDuration();
        } finally {
            unlock();
        }
    }

    @Override
    public int getNumStreams() {        
        return mNumStreams;
    }

    @Nonnull
    @Override
    public List<StreamIndex> getStreams() {        
        readLock();
        try {
            // Returns the wrapper list itself, not a copy, so the same elements show the data of
            // later refreshes; the raw cast is needed because a List of RefreshableStreamIndex is
            // not a List of StreamIndex.
            return (List)mRefreshableStreamIndices;
        } finally {
            unlock();
        }
    }

    @Nullable
    @Override
    public StreamIndex getVideoStream() {
        readLock();
        try {
            // Returns the first wrapper in list order whose isVideo is true, or null when none is.
            for (final RefreshableStreamIndex streamIndex : mRefreshableStreamIndices) {
                if (streamIndex.isVideo()) {
                    return streamIndex;
                }
            }
            return null;
        } finally {
            unlock();
        }
    }

    @Nullable
    @Override
    public StreamIndex getAudioStream(@Nonnull final String codec, @Nullable final String language) {
        readLock();
        try {
            checkNotNull(codec, "fourCC");
    
            // An index of -1 means no audio stream matched the codec and language so far.
            int maxBitrate = Integer.MIN_VALUE;
            int maxBitrateStreamIndex = -1;
            int minBitrate = Integer.MAX_VALUE;
            int minBitrateStreamIndex = -1;
            
            for (int streamIndex = 0; streamIndex < getNumStreams(); streamIndex++) {
                final StreamIndex index = mRefreshableStreamIndices.get(streamIndex);
                if (index.getType() == StreamType.AUDIO) {
                    final QualityLevel[] sortedQualityLevels = index.getSortedQualityLevels(0);
                    // Codec is taken from the first sorted quality level and compared ignoring
                    // case; a null language accepts any stream's language.
                    if (codec.equalsIgnoreCase(sortedQualityLevels[0].getFourCC()) && ((language == null) || language.equalsIgnoreCase(index.getLanguage()))) {
                        final QualityLevel firstQualityLevel = sortedQualityLevels[0];
                        final QualityLevel lastQualityLevel = sortedQualityLevels[sortedQualityLevels.length - 1];
                        // The first level's bitrate drives the minimum and the last level's the
                        // maximum, with strict comparisons so ties keep the earlier stream:
                        // streams at 1 (64000 first, 128000 last) and 3 (96000 first, 192000 last)
                        // give min index 1 and max index 3.
                        if (firstQualityLevel.getBitrate() < minBitrate) {
                            minBitrate = firstQualityLevel.getBitrate();
                            minBitrateStreamIndex = streamIndex;
                        }
                        if (lastQualityLevel.getBitrate() > maxBitrate) {
                            maxBitrate = lastQualityLevel.getBitrate();
                            maxBitrateStreamIndex = streamIndex;
                        }
                    }
                }
            }
            // With this config on, the minimum choice replaces the maximum one, so the example
            // above returns stream 1 instead of 3.
            if (SmoothStreamingPlaybackConfig.INSTANCE.shouldSelectLowerAudioBitrates()) {
                maxBitrateStreamIndex = minBitrateStreamIndex;
            }
            // When a language was given and nothing matched, the search repeats once for any
            // language with the same codec; the retry cannot recurse again because language is
            // then null, and the reentrant read lock lets the nested call lock again.
            if ((maxBitrateStreamIndex < 0) && (language != null)) {
                return getAudioStream(codec, null);
            }
            return maxBitrateStreamIndex >= 0 ? mRefreshableStreamIndices.get(maxBitrateStreamIndex) : null;
        } finally {
            unlock();
        }
    }

    @Nullable
    @Override
    public StreamIndex getSubtitleStream() {
        readLock();
        try {
            // Returns the first subtitle wrapper in list order, or null when the loop finds none.
            for (final RefreshableStreamIndex streamIndex : mRefreshableStreamIndices) {
                if (streamIndex.getType() == StreamType.SUBTITLES) {
                    return streamIndex;
                }
            }
        } finally {
            unlock();
        }
        return null;
    }

    @Override
    public boolean isHD() {        
        return mIsHD;
    }

    @Override
    public boolean isHdr() {
        return mIsHdr;
    }

    @Override
    public boolean isEncrypted() {        
        readLock();
        try {
            return mLatestManifest.isEncrypted();
        } finally {
            unlock();
        }
    }

    @Nullable
    @Override
    public ProtectionHeader getProtectionHeader() {        
        readLock();
        try {
            return mLatestManifest.getProtectionHeader();
        } finally {
            unlock();
        }
    }

    @Override
    public void release() {        
        readLock();
        try {
            // Acts on the current manifest only; each manifest replaced by a completed refresh was
            // already released inside refresh.
            mLatestManifest.release();
        } finally {
            unlock();
        }
    }

    @Nullable
    @Override
    public TimeSpan getTimeshiftBufferDuration() {        
        readLock();
        try {
            return mLatestManifest.getTimeshiftBufferDuration();
        } finally {
            unlock();
        }
    }

    @Nonnull
    @Override
    public Set<String> getAvailableAudioLanguages(final String codecName) {        
        readLock();
        try {
            return mLatestManifest.getAvailableAudioLanguages(codecName);
        } finally {
            unlock();
        }
    }

    @Nonnull
    @Override
    public Set<String> getAvailableAudioLanguagesAcrossAudioStreams() {
        readLock();
        try {
            return mLatestManifest.getAvailableAudioLanguagesAcrossAudioStreams();
        } finally {
            unlock();
        }
    }

    @Override
    public long getAvailabilityStartTimeMillis() {
        return mAvailabilityStartTimeMillis;
    }

    @Nonnull
    @Override
    public TimeSpan getManifestStartTime() {
        readLock();
        try {
            return mLatestManifest.getManifestStartTime();
        } finally {
            unlock();
        }
    }

    @Nonnull
    @Override
    public TimeSpan getManifestEndTime() {
        readLock();
        try {
            return mLatestManifest.getManifestEndTime();
        } finally {
            unlock();
        }
    }

    @Nonnull
    @Override
    public TimeSpan getSuggestedFrontMargin() {
        return mSuggestedFromMargin;
    }

    @Nonnull
    @Override
    public TimeSpan getMinimumUpdatePeriod() {
        return mMinUpdatePeriod;
    }
    
    @Nonnull
    @Override
    public List<StreamIndex> getSupportedAudioStreams(@Nullable final String language, @Nonnull final List<String> supportedAudioCodecs) {
        readLock();
        try {
            // Unlike getAudioStream, this skips streams with no quality levels and matches the
            // codec with an exact, case-sensitive contains on the list.
            checkNotNull(supportedAudioCodecs, "supportedCodecs");

            final ImmutableList.Builder<StreamIndex> supportedAudioStreams = ImmutableList.builder();
            for (final StreamIndex streamIndex : mRefreshableStreamIndices) {
                if (streamIndex.getType() != StreamType.AUDIO) {
                    continue;
                }

                final QualityLevel[] sortedQualityLevels = streamIndex.getSortedQualityLevels(0);
                if (sortedQualityLevels.length > 0 && supportedAudioCodecs.contains(sortedQualityLevels[0].getFourCC())
                        && ((language == null) || language.equalsIgnoreCase(streamIndex.getLanguage()))) {
                    // Every matching stream is kept in list order, not just the one with the
                    // highest bitrate.
                    supportedAudioStreams.add(streamIndex);
                }
            }

            final ImmutableList<StreamIndex> streams = supportedAudioStreams.build();
            // An empty result for a given language retries once for any language; the retry cannot
            // recurse again because language is then null.
            if (streams.isEmpty() && language != null) {
                return getSupportedAudioStreams(null, supportedAudioCodecs);
            }
            return streams;
        } finally {
            unlock();
        }
    }

    @Override
    public long getManifestHandle() {
        readLock();
        try {
            return mLatestManifest.getManifestHandle();
        } finally {
            unlock();
        }
    }

    @Override
    public boolean isDynamic() {
        readLock();
        try {
            return mLatestManifest.isDynamic();
        } finally {
            unlock();
        }
    }

    @Override
    public boolean hasMultiPeriodSupport() {
        readLock();
        try {
            return mLatestManifest.hasMultiPeriodSupport();
        } finally {
            unlock();
        }
    }

    @Nullable
    @Override
    public Boolean isPatternTemplateManifest() {
        readLock();
        try {
            return mLatestManifest.isPatternTemplateManifest();
        } finally {
            unlock();
        }
    }

    @Nullable
    @Override
    public QualityLevel getHighestVideoQualityLevel() {
        readLock();
        try {
            return mLatestManifest.getHighestVideoQualityLevel();
        } finally {
            unlock();
        }
    }

    /**
     * Get access to the underlying representation of the manifest that is currently loaded. Note that
     * the object returned may be swapped out for a newer one by a later call to
     * {@link #refresh(Manifest, RefreshableManifestValidator, boolean, ContentUrl)}.
     *
     * @deprecated prefer the methods on {@link RefreshableManifest}, which always use the latest manifest.
     */
    @Nonnull
    @Deprecated
    public Manifest getCurrentUnderlyingManifest() {
        return mLatestManifest;
    }
    
    /**
     * Each delegating getter calls this before its try block and calls unlock in finally, so every
     * read lock taken is released even when the delegate throws.
     */
    private void readLock() {
        mLock.readLock().lock();
    }
    
    private void unlock() {
        // Releases only the read lock; the write lock taken in refresh is released in refresh's
        // own finally block.
        mLock.readLock().unlock();
    }
}
