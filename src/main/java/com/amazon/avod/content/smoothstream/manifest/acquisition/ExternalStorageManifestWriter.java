/*
 * Saves each manifest payload it is given as a JSON file on external storage. Files go in one
 * directory per device and consumption ID, with one file per capture timestamp. Directory and I/O
 * failures are logged rather than thrown, so the loop goes on to the next payload.
 */
package com.amazon.avod.content.smoothstream.manifest.acquisition;

import com.amazon.avod.util.DLog;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.List;

import javax.annotation.Nonnull;

/** Writes the manifest to external (SD card) storage. */
public class ExternalStorageManifestWriter implements ManifestUploader {
    @Override
    public void upload(@Nonnull final List<PostManifestPayload> payloads) {
        Preconditions.checkNotNull(payloads, "payloads");
        for (final PostManifestPayload payload : payloads) {
            saveToDisk(payload);
        }
    }

    private void saveToDisk(final PostManifestPayload payload) {
        try {
            // The path is download root / device ID / consumption ID. For example, root /sdcard/m,
            // device d1 and consumption c9 give /sdcard/m/d1/c9.
            final File file = new File(String.format("%s/%s/%s", ManifestCapturerConfig.INSTANCE.getExternalStorageDownloadPath(),
                    payload.getDeviceId(), payload.getConsumptionId()));
            if (!file.exists()) {
                // mkdirs also creates missing parents. If it fails, this payload is skipped
                // because the file below could not be opened.
                if (!file.mkdirs()) {
                    DLog.errorf("Failed to create directory at: %s", file.getAbsolutePath());
                    return;
                }
            }
            // The file name is the capture time in milliseconds, so two payloads with the same
            // timestamp in one directory write to the same file.
            final File cache = new File(file.getAbsolutePath(), String.valueOf(payload.getMsSinceEpoch()));
            // The JSON is encoded as UTF-8 whatever the platform default charset is.
            final OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(cache.getAbsoluteFile()), Charsets.UTF_8);
            writer.write(payload.toJSON());
            writer.close();
        } catch (final UnsupportedEncodingException | FileNotFoundException ex) {
            DLog.errorf("Cannot save manifest: %s", ex.getMessage());
        } catch (final IOException ex) {
            DLog.errorf("Cannot save file: %s", ex.getMessage());
        }
    }
}
