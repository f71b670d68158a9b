package com.amazon.avod.graphics.disk;

import android.graphics.Bitmap;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.annotation.Nonnull;

public class BitmapFileWriter {

    /**
     * Config class containing the configuration details for writing the bitmap to disk.
     */
    public static class Config {
        private static final int COMPRESS_QUALITY = 85;
        private static final Bitmap.CompressFormat COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;
        /**
         * Appends to the full path, so "img/a.jpg" becomes "img/a.jpg.tmp". The temp file then
         * sits in the destination's own directory for the final rename.
         */
        private static final String TMP_FILE_FORMAT = "%s.tmp";

        /**
         * Returns the configured compress format.
         */
        public Bitmap.CompressFormat getCompressFormat() {
            return COMPRESS_FORMAT;
        }

        /**
         * Returns a temporary file path for a given destination file path.
         */
        public String getTempFilepath(final String filepath) {
            return String.format(TMP_FILE_FORMAT, filepath);
        }

        /**
         * Returns the configured compress quality.
         */
        public int getCompressQuality() {
            return COMPRESS_QUALITY;
        }
    }

    private final BitmapFileWriter.Config mConfig;

    public BitmapFileWriter() {
        this(new Config());
    }

    BitmapFileWriter(@Nonnull final BitmapFileWriter.Config config) {
        mConfig = Preconditions.checkNotNull(config, "config");
    }

    /**
     * Writes a Bitmap to a local file.
     *
     * @param fileName  Filename of the file to be written.
     * @param bitmap    Bitmap to be written to a file.
     * @param replaceExistingFile Whether an existing destination file may be overwritten.
     * @return True if process succeeded. False in case of error.
     */
    public boolean writeToFile(final String fileName, final Bitmap bitmap, final boolean replaceExistingFile) {
        final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "BitmapFileWriter:WriteToFile");
        try {
            final String tempFilename = mConfig.getTempFilepath(fileName);
            final File tempOutputFile = new File(tempFilename);
            final File outputFile = new File(fileName);

            final File parentDirectory = tempOutputFile.getParentFile();
            // A failure here is only logged. Creating the temp file then fails, and the write
            // returns false.
            if (!parentDirectory.exists() && !parentDirectory.mkdirs()) {
                DLog.warnf("Could not create directory %s", DLog.maskString(parentDirectory));
            }

            // Checked before any temp file exists, so refusing leaves nothing behind.
            if (!replaceExistingFile && outputFile.exists()) {
                DLog.warnf("Could not write image file %s to disk. Destination file already exists.",
                              DLog.maskString(fileName));
                return false;
            }

            try {
                if (!tempOutputFile.createNewFile()) {
                    DLog.warnf("Could not create temporary file %s", DLog.maskString(tempFilename));
                    return false;
                }
                // Writing to a temp file first means a failed compression never leaves a partial
                // image at the destination path.
                compressToTempFile(bitmap, tempOutputFile);

                // The old file is deleted first because the rename may not replace an existing
                // destination. The message is logged only when a file was actually deleted.
                if (replaceExistingFile && outputFile.delete()) {
                    DLog.logf("Overwriting preexisting file %s.", DLog.maskString(fileName));
                }

                if (!tempOutputFile.renameTo(outputFile)) {
                    final String renameFilure = outputFile.exists() ? "Destination file already exists" : "Failed moving temp file.";
                    throw new IOException(renameFilure);
                }
                return true;
            } catch (final IOException e) {
                DLog.exceptionf(e, "Error creating %s", DLog.maskString(fileName));
                return false;
            } finally {
                // Removes the temp file after any failure. After a successful rename it no longer
                // exists.
                if (tempOutputFile.exists() && !tempOutputFile.delete()) {
                    DLog.errorf("Couldn't remove temp image file: %s", DLog.maskString(tempFilename));
                }
            }
        } finally {
            // Ends the trace on every return path, including the early ones.
            Profiler.endTrace(traceKey);
        }
    }


    /**
     * Compress the image to a temporary file.
     *
     * @param bitmap          Bitmap to be compressed.
     * @param tempOutputFile  Temporary file receiving the compressed image.
     * @throws IOException        in case of error while compressing the image.
     */
    private void compressToTempFile(final Bitmap bitmap, final File tempOutputFile) throws IOException {
        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(tempOutputFile);
            final boolean foundAnError = !bitmap.compress(mConfig.getCompressFormat(), mConfig.getCompressQuality(), outputStream);
            // Flushed and closed before the result is checked, so the file is complete and
            // released. The close in finally covers exceptions, and closing twice has no effect.
            outputStream.flush();
            outputStream.close();
            if (foundAnError) {
                throw new IOException("Bitmap compression failed while compressing to a temp file.");
            }
        } finally {
            if (outputStream != null) {
                outputStream.close();
            }
        }
    }
}
