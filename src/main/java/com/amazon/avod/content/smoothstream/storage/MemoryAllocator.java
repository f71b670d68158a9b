package com.amazon.avod.content.smoothstream.storage;

import com.amazon.avod.media.framework.error.MediaException;

import java.nio.ByteBuffer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The memory allocator interface.
 */
public interface MemoryAllocator {
    /**
     * Call once before allocating or freeing any memory.
     */
    void begin(final int heapSizeInBytes, final float growthFactorForHeap, final int heapInitialGrowthSizeInBytes, final int blockSizeInBytes, final boolean issueBehaviorNote) throws MediaException, OutOfMemoryError;

    /**
     * Call when finished.
     */
    void end() throws MediaException;

    /**
     * Allocates a block of memory from the allocator.
     * @param sizeInBytes the number of bytes requested from the allocator.
     * @return the memory handle.
     */
    long allocate(final int sizeInBytes) throws MediaException;

    /**
     * Frees the block of memory identified by the provided handle.
     * @param handle the handle of a previous allocation returned by {@link #allocate(int)}.
     */
    void free(final long handle) throws MediaException;

    /**
     * Maps the block of memory identified by the provided handle into a buffer.
     * @param handle the handle of a previous allocation returned by {@link #allocate(int)}.
     * @return the buffer mapping the memory identified by the provided handle, or null.
     */
    @Nullable
    ByteBuffer map(long handle) throws MediaException;

    /**
     * Unmaps any previously mapped memory that underlies the provided byte buffer.
     */
    void unmap(@Nonnull ByteBuffer buffer) throws MediaException;

    /**
     * @return the currently available memory for further allocations.
     */
    int getAvailableSizeInBytes() throws MediaException;

    /**
     * @return the allocated size of the heap.
     */
    int getHeapAllocatedSizeInBytes() throws MediaException;

    /**
     * @return the total size of all used memory in the heap.
     */
    int getHeapUsedSizeInBytes() throws MediaException;

}
