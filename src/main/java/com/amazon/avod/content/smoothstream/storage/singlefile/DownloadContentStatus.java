package com.amazon.avod.content.smoothstream.storage.singlefile;

import javax.annotation.Nullable;

/**
 * The download status of the media files of a title kept in single file storage.
 */
public interface DownloadContentStatus {
    /**
     * @param fileName name of the media file (see {@link SingleFileStoreUtils#getFileNameFromSSU})
     * @return the recorded status of that file, or null if nothing is recorded for it.
     */
    @Nullable
    MediaFileStatus getMediaFileStatus(String fileName);
}
