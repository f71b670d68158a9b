package com.amazon.avod.content.smoothstream.storage.singlefile;

import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.google.common.base.Preconditions;

import java.io.File;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Names of the files of single file (byte range) storage: each stream of a title is downloaded
 * into one media file, and one status file in the title's storage folder records, per media file,
 * the bitrate it holds and how many bytes of it are on disk.
 */
public final class SingleFileStoreUtils {
    private static final String DOWNLOAD_STATUS_FILE_NAME = "downloadStatus.json";
    private static final String MEDIA_FILE_EXTENSION = ".part";

    private SingleFileStoreUtils() {
    }

    /**
     * @return the path of the download status file in the given storage folder.
     */
    @Nonnull
    public static String buildDownloadStatusFilePath(@Nonnull final File storagePath) {
        Preconditions.checkNotNull(storagePath, "storagePath");
        return new File(storagePath, DOWNLOAD_STATUS_FILE_NAME).getAbsolutePath();
    }

    /**
     * @return the name of the media file that holds the stream of the given URI, for example
     * "audio-2.part". All quality levels of a stream share the file, so the bitrate it holds is
     * read from the status file.
     */
    @Nonnull
    public static String getFileNameFromSSU(@Nonnull final SmoothStreamingURI uri) {
        Preconditions.checkNotNull(uri, "uri");
        final StreamIndex stream = uri.getStream();
        return String.format(Locale.US, "%s-%d%s",
                stream.getType().name().toLowerCase(Locale.US), stream.getIndex(), MEDIA_FILE_EXTENSION);
    }
}
