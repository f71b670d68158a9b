package com.amazon.avod.media.download.plugin;

/**
 * Values the content plugins (subtitles, trickplay) write into their download logs.
 */
public final class PluginLogConstants {
    /**
     * Why a plugin could not fetch a file.
     */
    public enum DownloadError {
        /** The file was not on disk and there was no data connection to download it. */
        NO_DATA_CONNECTION("No data connection"),
        /** The download finished without giving a file. */
        NULL_FILE("Downloaded file is null");

        private final String mError;

        DownloadError(final String error) {
            mError = error;
        }

        /**
         * @return the reason written into the log
         */
        public String getError() {
            return mError;
        }
    }

    private PluginLogConstants() {
    }
}
