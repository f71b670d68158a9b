package com.amazon.video.sdk.avod.playbackclient.subtitle.download;

import com.amazon.avod.core.Subtitle;

import java.io.File;

/**
 * Told when a subtitle language's file is on disk.
 */
public interface LanguageDownloadListener {
    /**
     * @param downloadTimeMillis how long the download took (0 when the file was already on disk)
     */
    void onLanguageDownload(Subtitle subtitle, long downloadTimeMillis, File downloadedFile);
}
