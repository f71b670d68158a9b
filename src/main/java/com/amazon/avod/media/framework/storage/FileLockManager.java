package com.amazon.avod.media.framework.storage;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.Nonnull;

/**
 * Hands out read and write locks by file path: every caller naming the same path shares one
 * read/write lock, so readers of a path run together and a writer runs alone.
 */
public class FileLockManager {
    private final ConcurrentMap<String, ReadWriteLock> mLocks = new ConcurrentHashMap<>();

    @Nonnull
    public Lock getReadLock(@Nonnull final String path) {
        return getLock(path).readLock();
    }

    @Nonnull
    public Lock getWriteLock(@Nonnull final String path) {
        return getLock(path).writeLock();
    }

    private ReadWriteLock getLock(final String path) {
        return mLocks.computeIfAbsent(path, p -> new ReentrantReadWriteLock());
    }
}
