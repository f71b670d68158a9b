package com.amazon.video.sdk.avod.playbackclient.subtitle.download;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.core.Subtitle;
import com.amazon.avod.core.constants.UrlType;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.download.plugin.ContentFetcherPluginContext;
import com.amazon.avod.media.download.plugin.DownloadData;
import com.amazon.avod.media.download.plugin.PluginLoadStatus;
import com.amazon.avod.media.download.plugin.PluginLogConstants;
import com.amazon.avod.media.download.plugin.action.ContentPluginActionResult;
import com.amazon.avod.media.download.plugin.action.RetriablePluginDownloader;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.downloadservice.PriorityTier;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.SimpleTimerMetric;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleConfig;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleLanguage;
import com.amazon.avod.threading.Tickers;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.DataUnit;
import com.amazon.avod.util.URLUtils;
import com.google.common.base.Stopwatch;

import java.io.File;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

/**
 * Subtitle file download action that handles the downloading of one subtitle id.
 * If there are more subtitle ids to download,
 * SubtitleDownloadAction sets itself as the next action so the subtitle ids can be downloaded
 * sequentially.
 */
class SubtitleDownloadAction extends RetriablePluginDownloader {
    @Nonnull
    private final StorageHelper mStorageHelper;
    @Nonnull
    private final SubtitleConfig mSubtitleConfig;
    @Nonnull
    private final NetworkConnectionManager mNetworkConnectionManager;
    @Nullable
    private LanguageDownloadListener mLanguageDownloadListener;
    @Nonnull
    private final SubtitlePluginResponseHolder mSubtitlePluginResponseHolder;
    /**
     * Must be set through setSubtitleList before call() runs. call() removes entries from the
     * front of this list, so it must be mutable, and the caller's list shrinks with it because
     * only the reference is stored.
     */
    @Nonnull
    private List<Subtitle> mSubtitleList;

    /**
     * Size hint of 200 kilobytes passed with every download request.
     */
    private static final int ESTIMATED_SUBTITLE_SIZE = (int) DataUnit.KILOBYTES.toBytes(200);
    private static final TimeSpan SUBTITLE_DOWNLOAD_TIMEOUT = TimeSpan.fromMinutes(5);
    private static final String METRIC_NAME = "Subtitles-Download-PlayerTime";
    /**
     * Passed as the start argument of every reported timer metric, so only the duration differs
     * between reports.
     */
    private static final long START_TIME = -1L;
    /**
     * Download time given to the listener when the file is already on disk, so cached files always
     * report 0 ms.
     */
    private static final long SUBTITLE_DOWNLOAD_NO_EFFORT_TIME = 0L;

    /**
     * Construct a SubtitleDownloadAction object
     *
     * @param downloadService A valid DownloadService object. This is needed by the superclass to manage the file
     *                        download.
     */
    SubtitleDownloadAction(@Nonnull final DownloadService downloadService, @Nonnull final SubtitlePluginResponseHolder subtitlePluginResponseHolder) {
        this(downloadService, StorageHelper.getInstance(), SubtitleConfig.getInstance(), NetworkConnectionManager.getInstance(), subtitlePluginResponseHolder);

    }

    /**
     * All other constructors redirect here.
     *
     * @param downloadService A valid DownloadService object. This is needed by the superclass to manage the file
     *                        downloads.
     * @param storageHelper A valid StorageHelper object.
     * @param subtitleConfig A valid SubtitleConfig object.
     */
    SubtitleDownloadAction(@Nonnull final DownloadService downloadService,
                           @Nonnull final StorageHelper storageHelper,
                           @Nonnull final SubtitleConfig subtitleConfig,
                           @Nonnull final NetworkConnectionManager networkConnectionManager,
                           @Nonnull final SubtitlePluginResponseHolder subtitlePluginResponseHolder) {
        super(downloadService);
        mStorageHelper = checkNotNull(storageHelper, "storageHelper");
        mSubtitleConfig = checkNotNull(subtitleConfig, "subtitleConfig");
        mNetworkConnectionManager = checkNotNull(networkConnectionManager, "networkConnectionManager");
        mSubtitlePluginResponseHolder = checkNotNull(subtitlePluginResponseHolder, "subtitlePluginResponseHolder");
    }

    /**
     * Sets the list of subtitles to download. This action stays the next action while further subtitles
     * are left on the list to download.
     * @param subtitleList Non null List of subtitles to download
     */
    public void setSubtitleList(@Nonnull final List<Subtitle> subtitleList) {
        this.mSubtitleList = checkNotNull(subtitleList, "subtitleList");
    }

    /**
     * @param languageDownloadListener An implementation of LanguageDownloadListener or null. Can be null if the
     *                                 listener is not required.
     */
    public void setLanguageDownloadListener(@Nullable final LanguageDownloadListener languageDownloadListener) {
        this.mLanguageDownloadListener = languageDownloadListener;
    }

    /**
     * Executes the download action. The first subtitle in mSubtitleList is popped off and
     * downloaded, and this action is set as the next action to download the next subtitle.
     * @return  1. A failed result if a download error occurs or the subtitle URL is invalid
     *          2. A successful result with no next action when no further subtitles need to be downloaded
     *          3. A successful result with this action as next action when a subtitle was downloaded or
     *          already present
     */
    @Override
    public ContentPluginActionResult call() {

        final ContentFetcherPluginContext pluginContext = getPluginContext();
        // Throws IllegalStateException if call() runs before the plugin context is set.
        checkState(pluginContext != null, "Must initialize the plugin context");

        // An empty list ends the chain. Clearing the next action is what stops this action from
        // being invoked again.
        if (mSubtitleList.isEmpty()) {
            setNextAction(null);
            return createSuccessfulResult("All subtitle languages downloaded");
        }
        // From here on, every outcome keeps this action as the next one, failures included.
        setNextAction(this);

        SubtitlePluginLog.Builder subtitleLogBuilder = mSubtitlePluginResponseHolder.getSubtitleLogBuilder();
        // Started before the disk check but read only on the network path. The time it gives
        // therefore includes URL encoding as well as the download.
        Stopwatch subtitleFileDownloadTimer = Stopwatch.createStarted(Tickers.androidTicker());

        // Removed before any early return, so a subtitle that fails here is not put back on the
        // list. The next call moves on to the following subtitle.
        final Subtitle subtitle = mSubtitleList.remove(0);
        final String languageCode = subtitle.getLanguageCode();
        final SubtitleLanguage subtitleLanguage = new SubtitleLanguage(subtitle);
        final UrlType urlType = pluginContext.isTrailer() ? UrlType.TRAILER : UrlType.CONTENT;

        SubtitleLanguageLog.SubtitleLanguageLogBuilder individualSubtitleLanguageLog =
                SubtitleLanguageLog.newBuilder(subtitleLanguage);

        // Content and trailer files share this directory. They are kept apart by the URL type that
        // is passed to the config.
        final File destinationFile = new File(pluginContext.getStoragePath(), "subtitles");
        final File languageFile = mSubtitleConfig.getSubtitleFileForTitle(destinationFile,
                subtitleLanguage,
                UrlType.toLegacyValue(urlType));
        final boolean languageFileExists = languageFile.exists();
        final File legacyLanguageFile = mSubtitleConfig.getLegacySubtitleFile(destinationFile,
                subtitleLanguage,
                UrlType.toLegacyValue(urlType));
        // Either the current or the legacy file counts as already downloaded. The current file
        // wins when both exist.
        if (languageFileExists || legacyLanguageFile.exists()) {
            final File destFile = languageFileExists ? languageFile : legacyLanguageFile;
            DLog.logf("Subtitle file %s already exists, skipping download", languageCode);
            notifyDownloadedListener(subtitle, SUBTITLE_DOWNLOAD_NO_EFFORT_TIME, destFile);

            subtitleLogBuilder.withIndividualSubtitleLanguageLog(
                    individualSubtitleLanguageLog.withSubtitleFileSource(PluginLoadStatus.Source.DISK)
                            .withSubtitleFileSize(destFile.length())
                            .build());
            return createSuccessfulResult(String.format("Subtitle file %s already exists, skipping download",
                                                        subtitle));
        } else if (!mNetworkConnectionManager.hasDataConnection()) {
            DLog.warnf("%s file for language %s does not exist and we do not have a data connection to download it",
                       subtitle.isForcedNarrative() ? "Narrative" : "Subtitle", languageCode);

            subtitleLogBuilder.withIndividualSubtitleLanguageLog(
                    individualSubtitleLanguageLog.withSubtitleFileDownloadError(
                            PluginLogConstants.DownloadError.NO_DATA_CONNECTION)
                            .withSubtitleFileSource(PluginLoadStatus.Source.NETWORK)
                            .build()
            );
            return createFailedResult(String.format("No data connection, cannot download subtitle"));
        } else {
            final String encodedUrl;
            try {
                // Any exception from encoding is treated as an invalid URL and fails this
                // subtitle.
                encodedUrl = URLUtils.createEncodedURL(subtitle.getURL());
            } catch (Exception exception) {
                DLog.exceptionf(exception, "DWNLD Failed to download subtitles due to invalid URL: %s", subtitle);
                subtitleLogBuilder.withIndividualSubtitleLanguageLog(
                        individualSubtitleLanguageLog.withSubtitleFileDownloadException(exception)
                                .withSubtitleFileSource(PluginLoadStatus.Source.NETWORK)
                                .build()
                );
                return createFailedResult(String.format("Failed to download subtitles due to invalid URL: %s", subtitle));
            }
            DLog.logf("DWNLD SubtitleDownloadAction downloading subtitle: %s", languageCode);
            final DownloadData<File> downloadData;
            // Both branches write to the current-format path, never to the legacy one. Only the
            // non-retriable branch passes an explicit priority tier.
            if (mSubtitleConfig.isRetriableSubtitleDownloadsEnabled()) {
                downloadData = downloadFileDataFromURL(languageFile,
                        encodedUrl,
                        SUBTITLE_DOWNLOAD_TIMEOUT,
                        ESTIMATED_SUBTITLE_SIZE);
            } else {
                downloadData = downloadFileDataFromURL(languageFile,
                        encodedUrl,
                        SUBTITLE_DOWNLOAD_TIMEOUT,
                        ESTIMATED_SUBTITLE_SIZE,
                        PriorityTier.AUXILIARY_REQUIRED);
            }
            final File subtitleFile = downloadData.getDownloadData();
            // Reported to the profiler even when no file came back.
            reportPlayersDownloadTime(downloadData.getDownloadTime());

            // A null file fails the result, and the listener is not notified.
            if (subtitleFile == null) {
                DLog.warnf("DWNLD Subtitle file failed to download for language %s", languageCode);
                subtitleLogBuilder.withIndividualSubtitleLanguageLog(
                        individualSubtitleLanguageLog.withSubtitleFileDownloadError(
                                PluginLogConstants.DownloadError.NULL_FILE)
                                .withSubtitleFileSource(PluginLoadStatus.Source.NETWORK)
                                .build());
                return createFailedResult(String.format("Subtitle file failed to download for subtitle: %s", subtitle));
            }

            // Done only for freshly downloaded files. Files found on disk skip this call.
            mStorageHelper.shareFile(subtitleFile);

            // Measures everything since the timer started, unlike the download time reported to
            // the profiler above.
            TimeSpan subtitleDownloadTimeSpan = new TimeSpan(subtitleFileDownloadTimer.stop());
            notifyDownloadedListener(subtitle, subtitleDownloadTimeSpan.getTotalMilliseconds(), subtitleFile);
            subtitleLogBuilder.withIndividualSubtitleLanguageLog(
                    individualSubtitleLanguageLog.withSubtitleFileSize(languageFile.length())
                            .withSubtitleFileDownloadTime(subtitleDownloadTimeSpan.getTotalMilliseconds())
                            .withSubtitleFileSource(PluginLoadStatus.Source.NETWORK)
                            .build()
            );
            return createSuccessfulResult(String.format("Subtitle file %s downloaded", subtitle));
        }
    }

    /**
     * If the language download listener is not null, notifies it of a subtitle download success and also
     * supplies some metrics.
     * @param subtitle The subtitle information that is used to download the subtitle.
     * @param downloadTimeMillis  the number of milliseconds that it took to do the download.  If it was already downloaded
     *                            then value is 0.
     * @param subtitleFile The subtitle file that has been downloaded.
     */
    private void notifyDownloadedListener(final Subtitle subtitle, final long downloadTimeMillis,
                                          final File subtitleFile) {
        // The listener is optional. Without one, notifications are dropped.
        if (mLanguageDownloadListener != null) {
            mLanguageDownloadListener.onLanguageDownload(subtitle, downloadTimeMillis, subtitleFile);
        }
    }

    /**
     * @param downloadTimeMillis The time it takes to download the subtitle file in milliseconds
     */
    private void reportPlayersDownloadTime(final long downloadTimeMillis) {
        Profiler.reportTimerMetric(new SimpleTimerMetric(METRIC_NAME, START_TIME, downloadTimeMillis));
    }
}
