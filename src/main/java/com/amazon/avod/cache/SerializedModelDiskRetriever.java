/*
 * Loads a cached response from a serialized Java object file that sits beside the given cache
 * path, and otherwise hands the same path to a wrapped retriever. The file is located through
 * DiskCacheUtils, read through a buffered object stream, and returned only when it deserializes to
 * a non-null object. A missing file, a null result or any exception while reading all end in the
 * fallback call.
 */
package com.amazon.avod.cache;

import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;

import javax.annotation.Nonnull;

public class SerializedModelDiskRetriever<T extends Serializable> implements DiskRetriever<T> {

    private static final int DEFAULT_BUFFER_SIZE = 8192;
    /**
     * 4 × 8192 gives a 32768-byte read buffer for the object stream.
     */
    private static final int BUFFER_SIZE = 4 * DEFAULT_BUFFER_SIZE;
    /**
     * Receives the original cache path, not the serialized-model file.
     */
    private final DiskRetriever<T> mFallbackRetriever;

    public SerializedModelDiskRetriever(@Nonnull final DiskRetriever<T> fallbackRetriever) {
        mFallbackRetriever = Preconditions.checkNotNull(fallbackRetriever, "fallbackRetriever");
    }

    @SuppressWarnings("unchecked")
    @Override
    public T get(@Nonnull final File cachePath) throws Exception {
        final File serializedModelFile = DiskCacheUtils.getSerializedModelFile(cachePath);

        if (serializedModelFile.exists()) {
            ObjectInputStream objectStream = null;
            try {
                final InputStream inputStream = new FileInputStream(serializedModelFile);
                final InputStream bufferedInputStream = new BufferedInputStream(inputStream, BUFFER_SIZE);
                objectStream = new ObjectInputStream(bufferedInputStream);
                // The cast to T is erased at runtime, so an object of another type is not rejected
                // here.
                final T deSerializedModel = (T) objectStream.readObject();

                // A null object is not returned; control falls through to the fallback.
                if (deSerializedModel == null) {
                    DLog.logf("Successfully de-serialized model, but it was null. Using fallback retriever for %s",
                            DLog.maskString(serializedModelFile));
                } else {
                    DLog.logf("Successfully de-serialized model: %s", deSerializedModel.getClass().getSimpleName());
                    return deSerializedModel;
                }
            } catch (final Exception e) {
                // Log the error and fall back to the fallback retriever if the object could not be deserialized
                DLog.warnf("Serialized model file exists but could not be de-serialized for %s. Error %s",
                        DLog.maskString(serializedModelFile), e);
            } finally {
                // clean up object stream if it was opened
                if (objectStream != null) {
                    try {
                        // Closing the object stream also closes the buffered and file streams it
                        // wraps.
                        objectStream.close();
                    } catch (final IOException e) {
                        // There is nothing to be done about this failure (the stream is probably dead already)
                    }
                }
            }
        }

        // Reached when the file is missing, reading threw, or the result was null.
        return mFallbackRetriever.get(cachePath);
    }
}
