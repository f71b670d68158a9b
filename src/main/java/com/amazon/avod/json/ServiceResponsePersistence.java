package com.amazon.avod.json;

import android.os.Environment;

import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Writes raw service responses to external storage, for inspecting them while debugging. Failures
 * are logged and never reach the caller, so persisting cannot break a service call.
 */
final class ServiceResponsePersistence {
    private ServiceResponsePersistence() {
    }

    /**
     * Writes the bytes to a file of the given name in the external storage root, replacing an
     * earlier file of that name.
     */
    static void persistToDisk(@Nonnull final byte[] response, @Nonnull final String filename) {
        Preconditions.checkNotNull(response, "response");
        Preconditions.checkNotNull(filename, "filename");
        final File outputFile = new File(Environment.getExternalStorageDirectory(), filename);
        try {
            Files.write(response, outputFile);
            DLog.logf("Service response written to %s", outputFile.getAbsolutePath());
        } catch (final IOException e) {
            DLog.errorf("Failed to write service response to %s: %s", outputFile.getAbsolutePath(), e.getMessage());
        }
    }
}
