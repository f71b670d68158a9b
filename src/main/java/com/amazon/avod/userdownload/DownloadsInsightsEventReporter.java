package com.amazon.avod.userdownload;

import com.amazon.avod.insights.InsightsEventReporter;
import com.amazon.avod.userdownload.autodownloads.AutoDownloadsConfig;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Reports various Downloads-related insights events.
 */
    public class DownloadsInsightsEventReporter {

    /**
     * Gets a process-wide singleton instance of {@link DownloadsInsightsEventReporter}.
     */
    public static DownloadsInsightsEventReporter getInstance() {
            // Never null, since setInstance rejects null and resetInstance always assigns a new
            // object.
            return SingletonHolder.INSTANCE;
        }

    /**
     * Sets a process-wide singleton instance of {@link DownloadsInsightsEventReporter}.
     */
    public static void setInstance(final @Nonnull DownloadsInsightsEventReporter downloadsInsightsEventReporter) {
            // A null argument throws NullPointerException and the current instance stays.
            SingletonHolder.INSTANCE = Preconditions.checkNotNull(downloadsInsightsEventReporter, "downloadsInsightsEventReporter");
        }
    
    /**
     * Resets the singleton instance of {@link DownloadsInsightsEventReporter}.
     */
    public static void resetInstance() {
            SingletonHolder.INSTANCE = new DownloadsInsightsEventReporter();
    }
    
    /**
     * Reports information regarding Downloads on a per-title basis
     * This method offers the convenience of taking an instance of UserDownload object
     * and no need for the caller to unpack the fields.
     * 
     * @param playbackSessionId playback session id for which the title information needs to be reported
     * @param download          instance of UserDownload that this class will unpack
     * @param extraParams       extra parameters that need to be reported
     * @param extraStringParams extra string parameters that need to be reported
     */
    public void reportDownloadTitleInfo(@Nonnull final Optional<String> playbackSessionId,
                                        @Nonnull final UserDownload download,
                                        @Nonnull final Optional<String> extraParams,
                                        @Nonnull final Optional<String> extraStringParams) {

        // State is sent as the enum constant name, so renaming a constant changes the reported
        // value. Content type and quality use their reportable strings.
        InsightsEventReporter.getInstance().reportDownloadTitleInfo(playbackSessionId,
                                                        download.getAsin(),
                                                        download.getTitleMetadata().getContentType().toReportableString(),
                                                        download.getIsAutoDownload(),
                                                        download.getIsFullyWatched(),
                                                        download.getDownloadQuality().toReportableString(),
                                                        download.getState().name(),
                                                        extraParams,
                                                        extraStringParams);
    }

    /**
     * Reports information regarding AutoDownloads settings of the customer
     */
    public void reportAutoDownloadsSettings() {
        // Settings are read from the config at call time, so the event reflects the toggles as
        // they are when this runs.
        final AutoDownloadsConfig autoDownloadsConfig = AutoDownloadsConfig.getInstance();

        InsightsEventReporter.getInstance().reportAutoDownloadsSettings(autoDownloadsConfig.isAutoDownloadsToggleOn(),
                                                  autoDownloadsConfig.getNextEpisodesToDownload(),
                                                  autoDownloadsConfig.isDeleteWatchedDownloadsToggleOn());
    }

    private static class SingletonHolder {
        /**
         * Created when any of the three static methods first touches the holder, so resetInstance
         * on first use creates two instances.
         */
        private static DownloadsInsightsEventReporter INSTANCE = new DownloadsInsightsEventReporter();
    }
    }
