package com.amazon.avod.media.contentcache;

import com.amazon.avod.download.Downloadable;
import com.amazon.avod.media.TimeSpan;

import java.util.Date;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One cached unit of the content cache as {@link VideoCacheManager#queryFor} hands it out: what is
 * stored for a specification, how far it got and where the request came from.
 */
public interface CacheRecord extends Downloadable {
    /**
     * How much of the record's span (start time to start time plus duration) is on disk.
     */
    enum RecordState {
        NOT_STARTED,
        IN_PROGRESS,
        FULLY_CACHED,
    }

    @Nullable
    Date getDownloadTime();

    /**
     * @return the time up to which the content is cached.
     */
    TimeSpan getLastCachedTime();

    int getPriority();

    String getInitialSource();

    String getLatestSource();

    @Nonnull
    Set<String> getAllSources();

    boolean isDeferrable();

    boolean coversTimestamp(TimeSpan timestamp);

    boolean beginsAtTimestamp(TimeSpan timestamp);

    RecordState getCacheState();

    /**
     * @return false once the record is tombstoned (its content is to be deleted).
     */
    boolean isCurrentGeneration();
}
