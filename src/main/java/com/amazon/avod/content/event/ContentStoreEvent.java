package com.amazon.avod.content.event;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.util.DataUnit;
import com.google.common.base.Preconditions;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Notification that a type of content store is about to be used for this playback session.
 */
public class ContentStoreEvent extends ContentEventBase {
    private final StoreType mStoreType;
    private final long mAllocatedHeapInBytes;
    private final long mNativeMemoryAllocationMaxInBytes;
    private final long mNativeMemoryAllocationMinInBytes;

    /**
     * Constructs a {@link ContentStoreEvent}.
     *
     * @param movie                          The movie
     * @param type                           The session type of the session that is downloading data
     * @param storeType                      The type of content store used
     * @param allocatedHeapInBytes           The heap allocation for the content store
     * @param maxNativeMemoryInBytes         The max amount of native memory size allocation for
     *                                       the content store; must be zero for a file store
     * @param minNativeMemoryInBytes         The min amount of native memory size allocation for
     *                                       the content store
     */
    public ContentStoreEvent(@Nonnull final PlayableContent movie,
                             @Nonnull final ContentSessionType type,
                             @Nonnull final StoreType storeType,
                             final long allocatedHeapInBytes,
                             final long maxNativeMemoryInBytes,
                             final long minNativeMemoryInBytes) {
        // content and type are checked here before being handed to the base class.
        super(Preconditions.checkNotNull(movie), Preconditions.checkNotNull(type));
        mStoreType = Preconditions.checkNotNull(storeType);
        // The heap allocation and the minimum native allocation are stored without any range
        // check.
        mAllocatedHeapInBytes = allocatedHeapInBytes;
        // Only FILESTORE must have a zero native maximum. FILESTORE_FALLBACK and MEMSTORE accept
        // any value.
        if (mStoreType == StoreType.FILESTORE) {
            Preconditions.checkArgument(maxNativeMemoryInBytes == 0, "maxHeapSizeInBytes has to be zero to generate FILE ContentStoreEvent");
        }
        mNativeMemoryAllocationMaxInBytes = maxNativeMemoryInBytes;
        mNativeMemoryAllocationMinInBytes = minNativeMemoryInBytes;
    }

    /**
     * @return A condensed human-readable description of the content store details.
     */
    @Nonnull
    public String getContentStoreInfo() {
        // Locale.US keeps '.' as the decimal separator on every device. A FILESTORE with all sizes
        // 0 prints "File,MaxMB:0.0,MinMB:0.0,AllocMB:0.0".
        return String.format(Locale.US,"%s,MaxMB:%.1f,MinMB:%.1f,AllocMB:%.1f",
                mStoreType.getName(),
                DataUnit.BYTES.toMegaBytes(mNativeMemoryAllocationMaxInBytes),
                DataUnit.BYTES.toMegaBytes(mNativeMemoryAllocationMinInBytes),
                DataUnit.BYTES.toMegaBytes(mAllocatedHeapInBytes));
    }

    /**
     * Enum that contains each of the possible types of content store.
     */
    public static enum StoreType {
        /**
         * These names are the first field of getContentStoreInfo, so renaming one changes that
         * output.
         */
        MEMSTORE("Memory"),
        FILESTORE_FALLBACK("FileFallback"),
        FILESTORE("File");

        private final String mName;

        private StoreType(final String name) {
            mName = name;
        }

        @Nonnull
        public String getName() {
            return mName;
        }
    }
}
