package com.amazon.avod.cache;

import com.amazon.avod.util.DLog;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * File helpers of the response disk cache.
 */
public final class DiskCacheUtils {
    /** Ending of the file that holds a response's Java-serialized model, beside its data file. */
    private static final String SERIALIZED_MODEL_SUFFIX = ".model";

    private DiskCacheUtils() {
    }

    /**
     * Makes a file name from a cache name. Characters that are not safe in a file name are
     * percent-encoded, so distinct cache names give distinct file names.
     */
    @Nonnull
    public static String makeCacheFileName(@Nonnull final String cacheName) {
        Preconditions.checkNotNull(cacheName, "cacheName");
        try {
            return URLEncoder.encode(cacheName, Charsets.UTF_8.name()).replace("*", "%2A");
        } catch (final UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the file that holds the serialized model of the given cache file.
     */
    @Nonnull
    public static File getSerializedModelFile(@Nonnull final File cacheFile) {
        return new File(cacheFile.getParentFile(), cacheFile.getName() + SERIALIZED_MODEL_SUFFIX);
    }

    /**
     * Deletes the files and folders in the directory, except those named in ignoreNames and those
     * whose name starts with avoidPrefix.
     */
    static void deleteExcept(@Nonnull final File directory, @Nonnull final Set<String> ignoreNames,
            @Nonnull final String avoidPrefix) {
        final File[] children = directory.listFiles();
        if (children == null) {
            return;
        }
        for (final File child : children) {
            final String name = child.getName();
            if (!ignoreNames.contains(name) && !name.startsWith(avoidPrefix)) {
                deleteRecursively(child);
            }
        }
    }

    /**
     * Deletes the file, or the directory with everything in it.
     */
    static void deleteRecursively(@Nonnull final File file) {
        final File[] children = file.listFiles();
        if (children != null) {
            for (final File child : children) {
                deleteRecursively(child);
            }
        }
        if (file.exists() && !file.delete()) {
            DLog.warnf("DiskCacheUtils: could not delete %s", DLog.maskString(file));
        }
    }
}
