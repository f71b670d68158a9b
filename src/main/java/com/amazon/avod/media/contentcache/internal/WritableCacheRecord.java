/*
 * Holds the changeable metadata for one cached item. The user and the VideoSpecification are fixed
 * at construction; download state, caching progress, priority, attempts, file size, licensing,
 * URLs, offline key and request sources are filled in through setters. The constructor sets
 * progress to the specification's start time, so a new record reports NOT_STARTED. getCacheState
 * and coversTimestamp compare against the window from the start time to the start time plus the
 * duration. The storage path is built from the shared directory, the session type's data partition
 * and the specification's unique identifier.
 */
package com.amazon.avod.media.contentcache.internal;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.DownloadStoreType;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.download.Downloadable;
import com.amazon.avod.identity.User;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.contentcache.CacheRecord;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Range;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Represents a single cached unit for the cache.
 */
public class WritableCacheRecord implements CacheRecord {
    /* Keys for metadata */
    private final User mUser;
    /**
     * Supplies the title id, start time, duration, live flag and unique identifier; every time
     * check and the storage path come from it.
     */
    private final VideoSpecification mSpecification;

    /* Metadata values */
    private Date mDownloadTime;
    /**
     * Null until setState is called; isCurrentGeneration counts any value other than TOMBSTONED,
     * null included, as current.
     */
    private Downloadable.DownloadableState mState;
    private AudioVideoUrls mAudioVideoUrls;
    /**
     * Caching progress, assigned only through setEndTime, which refuses any value before the
     * specification's start time.
     */
    private TimeSpan mLastCachedTime;
    private int mPriority;
    /**
     * Changed either by incrementAttemptCount, one at a time, or overwritten by
     * setNumberOfAttempts.
     */
    private int mAttempts;
    private long mFilesizeKb;
    private boolean mIsLicensable;
    private boolean mIsDeferrable;
    private String mOfflineKeyId;
    
    /* Track sources */
    private String mInitialSource;
    private String mLatestSource;
    /**
     * Starts empty; addSource writes into whichever set is current, so after setAllSources the
     * caller's own set is modified and returned.
     */
    private Set<String> mAllSources = new HashSet<String>();
    
    /**
     * Used only by toString, to render the download time.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");


    /**
     * Creates a new, empty {@link CacheRecord} instance from the given
     * {@link VideoSpecification}.
     */
    public WritableCacheRecord(final VideoSpecification specification, final User user) {
        mUser = user;
        mSpecification = specification;
        // Passing the start time meets the setEndTime precondition and makes getCacheState begin
        // at NOT_STARTED; a null specification fails here.
        setEndTime(specification.getStartTime());
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this)
            .add("titleId", mSpecification.getTitleId())
            .add("isTrailer", mSpecification.isTrailer())
            .add("initialSource", mInitialSource)
            .add("latestSource", mLatestSource)
            .add("startTime", mSpecification.getStartTime())
            .add("endTime", mLastCachedTime);

        // Formatting is skipped when no download time has been set, and the entry shows null
        // instead.
        if (mDownloadTime != null) {
            toStringHelper.add("downloadtime", dateFormat.format(mDownloadTime));
        } else{
            toStringHelper.add("downloadtime", null);
        }

        toStringHelper
            .add("isCurrentGeneration", isCurrentGeneration())
            .add("priority", mPriority)
            .add("isLicensable", mIsLicensable)
            .add("audioTrackIds", mSpecification.getAudioTrackIds())
            .add("allSources", mAllSources)
            .add("isDeferrable", mIsDeferrable)
            .add("offlineKeyId", mOfflineKeyId);

        return toStringHelper.toString();
    }

    @Override
    public @Nonnull VideoSpecification getSpecification() {
        return mSpecification;
    }

    @Override
    public @Nonnull File getStoragePath() {
        // The session type picks the partition subdirectory, so live and non-live records of the
        // same identifier land in different folders.
        File storageDirectory = new File(StorageHelper.getInstance().getGlobalSharedDir(), getSessionType().getDataPartition());
        return new File(storageDirectory, getSpecification().getUniqueIdentifier());
    }

    @Override
    public @Nonnull User getUser() {
        return mUser;
    }

    @Override
    public @Nullable  Date getDownloadTime() {
        return mDownloadTime;
    }

    @Override
    public @Nonnull ContentSessionType getSessionType() {
        return mSpecification.isLiveStream() ? ContentSessionType.LIVE_CACHE : ContentSessionType.CONTENT_CACHE;
    }

    @Override
    public AudioVideoUrls getAudioVideoUrls() {
        return mAudioVideoUrls;
    }

    @Override
    public @Nonnull DownloadableState getDownloadableState() {
        return mState;
    }

    @Override
    public TimeSpan getLastCachedTime() {
        return mLastCachedTime;
    }

    @Override
    public int getPriority() {
        return mPriority;
    }

    @Override
    public String getInitialSource() {
        return mInitialSource;
    }

    @Override
    public String getLatestSource() {
        return mLatestSource;
    }

    @Override
    public @Nonnull Set<String> getAllSources() {
        return mAllSources;
    }

    @Override
    public boolean isDeferrable() {
        return mIsDeferrable;
    }

    @Override
    public boolean coversTimestamp(final TimeSpan timestamp) {
        final TimeSpan itemStartTime = getSpecification().getStartTime();
        final TimeSpan itemEndTime = TimeSpan.add(itemStartTime, getSpecification().getDuration());
        // The range is half-open: with start 100 s and duration 8 s it covers 100 up to just under
        // 108, so 108 itself is not covered.
        final Range<TimeSpan> itemRange = Range.closedOpen(itemStartTime, itemEndTime);
        return itemRange.contains(timestamp);
    }

    @Override
    public boolean beginsAtTimestamp(final TimeSpan timestamp) {
        // Equality is judged on getTotalSeconds values, not on the TimeSpan objects themselves.
        return (getSpecification().getStartTime().getTotalSeconds() == timestamp.getTotalSeconds());
    }

    @Override
    public RecordState getCacheState() {
        final TimeSpan itemStartTime = getSpecification().getStartTime();
        final TimeSpan itemEndTime = TimeSpan.add(itemStartTime, getSpecification().getDuration());
        // With start 100 s and duration 8 s, progress 108 gives FULLY_CACHED, 104 gives
        // IN_PROGRESS, and 100 or no progress gives NOT_STARTED.
        final TimeSpan endTime = MoreObjects.<TimeSpan>firstNonNull(mLastCachedTime, itemStartTime);

        // Cached up to (or past) the item's end => complete record.
        if (endTime.greaterThanEquals(itemEndTime)) {
            return RecordState.FULLY_CACHED;
        }

        // itemStartTime < endTime => partial record.
        if (endTime.greaterThan(itemStartTime)) {
            return RecordState.IN_PROGRESS;
        }

        return RecordState.NOT_STARTED;
    }

    @Override
    public boolean isCurrentGeneration() {
        return (getDownloadableState() != DownloadableState.TOMBSTONED);
    }

    @Override
    public boolean isLicensable() {
        return mIsLicensable;
    }

    @Override
    public String getQosNote() {
        return String.format("Latest request source: %s", mLatestSource);
    }

    public int getNumberOfAttempts() {
        return mAttempts;
    }

    public long getFilesizeKB() {
        return mFilesizeKb;
    }

    /**
     * Sets the last cached time, which indicates the progress in the caching.
     *
     * @param timeSpan
     *            The {@link TimeSpan} for which this item was last cached.
     *            Fails precondition if less than start time
     */
    public void setEndTime(final TimeSpan timeSpan) {
        // Throws IllegalArgumentException for a time before the start, so progress can never
        // precede the item.
        Preconditions.checkArgument(timeSpan.greaterThanEquals(mSpecification.getStartTime()));
        mLastCachedTime = timeSpan;
    }

    public void setAudioVideoUrls(@Nullable AudioVideoUrls audioVideoUrls) {
        mAudioVideoUrls = audioVideoUrls;
    }

    public void setState(final DownloadableState state) {
        mState = state;
    }

    public void setPriority(final int priority) {
        mPriority = priority;
    }

    public void setInitialSource(String source) {
        this.mInitialSource = source;
    }

    public void setLatestSource(String source) {
        this.mLatestSource = source;
    }

    public void addSource(String source) {
        this.mAllSources.add(source);
    }

    public void setAllSources(Set<String> sources) {
        // Replaces the reference rather than copying, so later addSource calls mutate the passed
        // set.
        this.mAllSources = sources;
    }

    public void setNumberOfAttempts(final int attempts) {
        mAttempts = attempts;
    }

    public void setFilesizeKb(final long filesizeKb) {
        mFilesizeKb = filesizeKb;
    }

    public void setIsLicensable(final boolean isLicensable) {
        mIsLicensable = isLicensable;
    }

    public void setDownloadTime(Date date) {
        mDownloadTime = date;
    }
    
    public void incrementAttemptCount() {
        this.mAttempts++;
    }

    @Override
    public boolean isEquivalent(final Downloadable downloadable) {
        // This class does not override equals, so this is an identity comparison with the given
        // Downloadable.
        return this.equals(downloadable);
    }
    
    public void setDeferrable(boolean isDeferrable) {
        this.mIsDeferrable = isDeferrable;
    }

    @Override
    public @Nullable String getOfflineKeyId() {
        return mOfflineKeyId;
    }

    @Override
    public @Nonnull DownloadStoreType getDownloadStoreType() {
        // Returns FRAGMENTED for every record, whatever its fields hold.
        return DownloadStoreType.FRAGMENTED;
    }

    public void setOfflineKeyId(final @Nullable String offlineKeyId) {
        mOfflineKeyId = offlineKeyId;
    }

    @Override
    public @Nullable DrmScheme getDrmScheme() {
        // For now we only cache Fragmented
        return null;
    }

    @Override
    public @Nullable RendererSchemeType getRendererSchemeType() {
        // Returns null for every record, like getDrmScheme.
        return null;
    }
}
