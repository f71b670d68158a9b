/*
 * Tracks cached URIs with their byte sizes in insertion order and keeps a running total for
 * size-bounded trimming. Writes hold one private lock. containsThenUpdates moves a hit to the end,
 * so iteration runs from least to most recently added or looked up, and trimTo removes from the
 * front.
 */
package com.amazon.avod.media.framework.uriproxy;

import com.google.common.base.Preconditions;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Internal class to hold a mapping between the cached URIs and size in bytes.
 */
class UriCacheMap {
    private final Object mLock;
    /**
     * Created insertion-ordered, so only removing and re-adding an entry moves it to the end.
     */
    private final LinkedHashMap<URI, Long /* sizeInBytes */> mCacheMap;

    /**
     * Sum of all stored sizes, adjusted together with the map on every add, remove, trim and
     * clear.
     */
    private long mTotalSizeInBytes;

    public UriCacheMap() {
        mLock = new Object();
        mTotalSizeInBytes = 0;
        mCacheMap = new LinkedHashMap<URI, Long /* sizeInBytes */>();
    }

    public long getTotalSizeInBytes() {
        return mTotalSizeInBytes;
    }

    public int size() {
        return mCacheMap.size();
    }

    public Set<URI> keys() {
        return mCacheMap.keySet();
    }

    public boolean contains(final URI uri) {
        return mCacheMap.containsKey(uri);
    }

    public boolean containsThenUpdates(final URI uri) {
        Preconditions.checkNotNull(uri);
        synchronized (mLock) {
            // Removing and putting back re-inserts the entry at the end. A plain get would leave
            // the order unchanged, because the map is insertion-ordered.
            Long cachedContentSizeInByte = mCacheMap.remove(uri);
            if (null != cachedContentSizeInByte) {
                mCacheMap.put(uri, cachedContentSizeInByte);
                return true;
            } else {
                return false;
            }
        }
    }

    public void add(@Nonnull final URI uri, final long sizeInBytes) {
        Preconditions.checkNotNull(uri);
        synchronized (mLock) {
            // Replacing an existing URI subtracts its old size first. For example, re-adding a
            // 100-byte entry as 150 bytes raises the total by 50, not 150.
            final Long previousSizeInBytes = mCacheMap.put(uri, sizeInBytes);
            if (previousSizeInBytes != null) {
                mTotalSizeInBytes -= previousSizeInBytes;
            }
            mTotalSizeInBytes += sizeInBytes;
        }
    }

    public void clear() {
        synchronized (mLock) {
            mCacheMap.clear();
            mTotalSizeInBytes = 0;
        }
    }

    public List<URI> trimTo(final long targetSizeInBytes) {
        List<URI> removed = new ArrayList<URI>();
        synchronized (mLock) {
            Iterator<Map.Entry<URI, Long>> iterator = mCacheMap.entrySet().iterator();
            // Removes entries from the front until the total is at or below the target. For
            // example, sizes 40, 30 and 50 (total 120) trimmed to 60 removes 40 and 30 and leaves
            // 50.
            while (mTotalSizeInBytes > targetSizeInBytes && iterator.hasNext()) {
                Map.Entry<URI, Long> entry = iterator.next();
                mTotalSizeInBytes -= entry.getValue();
                removed.add(entry.getKey());
                iterator.remove();
            }
            return removed;
        }
    }

    public void trimIfNotIn(List<URI> uris) {
        synchronized (mLock) {
            // Nothing is removed unless the map has more entries than the list, and removal stops
            // as soon as the two counts match.
            if (mCacheMap.size() <= uris.size()) {
                return;
            }
            Iterator<Map.Entry<URI, Long>> iterator = mCacheMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<URI, Long> entry = iterator.next();
                if (!uris.contains(entry.getKey())) {
                    mTotalSizeInBytes -= entry.getValue();
                    iterator.remove();
                    if (mCacheMap.size() == uris.size()) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns the URI when it was present and its size was subtracted, otherwise null.
     */
    public URI remove(URI uri) {
        synchronized (mLock) {
            final Long cacheSize = mCacheMap.remove(uri);
            if (cacheSize != null) {
                mTotalSizeInBytes -= cacheSize;
                return uri;
            }
        }
        return null;
    }
}
