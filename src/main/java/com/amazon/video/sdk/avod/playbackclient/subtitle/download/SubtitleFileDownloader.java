/*
 * Downloads subtitle files through a content plugin, parses each one in the background and reports
 * the parsed subtitles to a load listener. initialize registers the internal and caller listeners
 * on the proxies and turns on handling. startDownload then gives the plugin relaying proxies for
 * language-supported and language-downloaded events. Each downloaded-file event starts one
 * SubtitleParseTask per language, and the task's result goes through the load proxy both to the
 * caller and to an internal listener that forgets the finished task. destroy cancels pending parse
 * tasks and empties the proxies, after which download events are ignored.
 */
package com.amazon.video.sdk.avod.playbackclient.subtitle.download;

import com.amazon.avod.core.Subtitle;
import com.amazon.avod.events.proxy.EventListenerProxy;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleCollection;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleDataProvider;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleLanguage;
import com.amazon.avod.threading.ATVAndroidAsyncTask;
import com.amazon.avod.threading.Tickers;
import com.amazon.avod.util.DLog;
import com.amazon.video.sdk.avod.perf.PlaybackSubtitleMetrics;
import com.amazon.video.sdk.avod.playbackclient.activity.feature.PlaybackSubtitleFeature.SubtitleLoadListener;
import com.amazon.video.sdk.avod.playbackclient.subtitle.SubtitleLoader;
import com.amazon.video.sdk.avod.playbackclient.utils.HandlerBasedListenerProxyFactory;
import com.google.common.base.Optional;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Maps;

import java.io.File;
import java.util.Map;

import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkNotNull;

public class SubtitleFileDownloader implements SubtitleDownloader {
    /**
     * Gates download handling. initialize sets it and destroy clears it, so files reported outside
     * that window are not parsed, and a second destroy returns at once.
     */
    private boolean mIsInitialized;
    @Nonnull
    private final Stopwatch mTimer;
    @Nonnull
    private final SubtitleDataProvider mSubtitleDataProvider;
    @Nonnull
    private final SubtitleLoadListenerProxy mSubtitleLoadListenerProxy;
    @Nonnull
    private final HandlerBasedListenerProxyFactory mHandlerBasedListenerProxyFactory;
    @Nonnull
    private final LanguageSupportedListenerProxy mLanguageSupportedListenerProxy;
    @Nonnull
    private final LanguageDownloadListenerProxy mLanguageDownloadListenerProxy;
    /**
     * Parse tasks still running, keyed by language. An entry is added when a task starts and
     * removed when its result is delivered, which lets startSubtitleParseTask skip a language that
     * is already being parsed.
     */
    @Nonnull
    private final Map<SubtitleLanguage, SubtitleParseTask> mSubtitleParseTasks;
    @Nonnull
    private final LanguageSupportedListener mLanguageSupportedListener;
    @Nonnull
    private final SubtitleLoadListener mSubtitleLoadListener;
    @Nonnull
    private final SubtitleContentPlugin mSubtitlePlugin;

    public SubtitleFileDownloader(@Nonnull final LanguageSupportedListener languageSupportedListener,
            @Nonnull final SubtitleLoadListener subtitleLoadListener,
            @Nonnull final SubtitleContentPlugin subtitlePlugin) {
        this(new SubtitleDataProvider(),
             new SubtitleLoadListenerProxy(),
             new HandlerBasedListenerProxyFactory(),
             new LanguageSupportedListenerProxy(),
             new LanguageDownloadListenerProxy(),
             languageSupportedListener,
             subtitleLoadListener,
             subtitlePlugin);
    }

    /**
     * Constructor taking all dependencies explicitly. All other constructors re-direct here.
     */
    SubtitleFileDownloader(@Nonnull final SubtitleDataProvider subtitleDataProvider,
                              @Nonnull final SubtitleLoadListenerProxy subtitleLoadListenerProxy,
                              @Nonnull final HandlerBasedListenerProxyFactory handlerBasedListenerProxyFactory,
                              @Nonnull final LanguageSupportedListenerProxy languageSupportedListenerProxy,
                              @Nonnull final LanguageDownloadListenerProxy languageDownloadListenerProxy,
                              @Nonnull final LanguageSupportedListener languageSupportedListener,
                              @Nonnull final SubtitleLoadListener subtitleLoadListener,
                              @Nonnull final SubtitleContentPlugin subtitlePlugin) {
        mTimer = Stopwatch.createUnstarted(Tickers.androidTicker());
        mSubtitleDataProvider = checkNotNull(subtitleDataProvider, "SubtitleDataProvider cannot be null");
        mSubtitleLoadListenerProxy = checkNotNull(subtitleLoadListenerProxy,
                                                  "SubtitleLoadListenerProxy cannot be null");
        mHandlerBasedListenerProxyFactory =
                checkNotNull(handlerBasedListenerProxyFactory, "HandlerBasedListenerProxyFactory cannot be null");
        mLanguageSupportedListenerProxy = checkNotNull(languageSupportedListenerProxy,
                                                  "LanguageSupportedListenerProxy cannot be null");
        mLanguageDownloadListenerProxy = checkNotNull(languageDownloadListenerProxy,
                                                  "LanguageDownloadListenerProxy cannot be null");
        mSubtitleParseTasks = Maps.newHashMap();
        mLanguageSupportedListener = checkNotNull(languageSupportedListener, "languageSupportedListener");
        mSubtitleLoadListener = checkNotNull(subtitleLoadListener, "subtitleLoadListener");
        mSubtitlePlugin = checkNotNull(subtitlePlugin, "subtitlePlugin");
    }

    /**
     * Parses one downloaded subtitle file with SubtitleLoader in doInBackground. It then hands the
     * resulting collection to the listener, keyed by a SubtitleLanguage rebuilt from the same
     * Subtitle.
     */
    private static class SubtitleParseTask extends ATVAndroidAsyncTask<Void, Void, SubtitleCollection> {

        @Nonnull
        private final File mFile;
        @Nonnull
        private final SubtitleLoader mSubtitleLoader;
        @Nonnull
        private final Subtitle mSubtitleData;
        @Nonnull
        private final SubtitleLoadListener mSubtitleLoadListener;

        SubtitleParseTask(@Nonnull final File file,
                                 @Nonnull final Subtitle subtitleData,
                                 @Nonnull final SubtitleLoadListener subtitleLoadListener,
                                 @Nonnull final SubtitleDataProvider subtitleDataProvider) {
            this(file, subtitleData, subtitleLoadListener, new SubtitleLoader(subtitleDataProvider));
        }

        SubtitleParseTask(@Nonnull final File file,
                          @Nonnull final Subtitle subtitleData,
                          @Nonnull final SubtitleLoadListener subtitleLoadListener,
                          @Nonnull final SubtitleLoader subtitleLoader) {
            mFile = checkNotNull(file, "subtitleFile");
            mSubtitleData = checkNotNull(subtitleData, "subtitleData");
            mSubtitleLoadListener = checkNotNull(subtitleLoadListener, "SubtitleLoadListener cannot be null");
            mSubtitleLoader = checkNotNull(subtitleLoader, "subtitleLoader");
        }

        @Override
        protected SubtitleCollection doInBackground(final Void... params) {
            return mSubtitleLoader.loadFromFile(mFile, mSubtitleData);
        }

        /**
         * Both time fractions are reported absent for a file parse. The language is built the same
         * way as the key stored in mSubtitleParseTasks, so the removal listener can find that
         * entry.
         */
        @Override
        public void onPostExecute(SubtitleCollection subtitles) {
            final SubtitleLanguage language = new SubtitleLanguage(mSubtitleData);
            mSubtitleLoadListener.onDataLoadResponded(language, subtitles, Optional.<Long>absent(), Optional.<Long>absent());
        }
    }

    /**
     * Internal listener on the load proxy. It drops the finished language's task so that a later
     * download of that language can be parsed again.
     */
    private final SubtitleLoadListener mSubtitleParseLoadListener = new SubtitleLoadListener() {
        @Override
        public void onDataLoadResponded(final SubtitleLanguage language,
                                        final SubtitleCollection subtitleEvents,
                                        final Optional<Long> startTimeFraction,
                                        final Optional<Long> endTimeFraction) {
            mSubtitleParseTasks.remove(language);
        }
    };

    /**
     * Receives downloaded-file events relayed from the plugin through
     * mLanguageDownloadListenerProxy and turns each one into a parse task; downloadTimeMillis is
     * only logged.
     */
    private final LanguageDownloadListener mLanguageDownloadListener = new LanguageDownloadListener() {

        @Override
        public void onLanguageDownload(final Subtitle subtitle, final long downloadTimeMillis, final File downloadedFile) {
            if (!mIsInitialized) {
                return;
            }

            DLog.logf("%s ready to parse (took %s to download)", subtitle, downloadTimeMillis);
            startSubtitleParseTask(downloadedFile, subtitle);
        }
    };

    /**
     * Must run before download events arrive. Until mIsInitialized is set, onLanguageDownload
     * discards files, and parse results reach the caller's SubtitleLoadListener only once it is on
     * the load proxy.
     */
    @Override
    public void initialize() {
        mSubtitleLoadListenerProxy.addListener(mSubtitleParseLoadListener);
        mLanguageSupportedListenerProxy.addListener(mLanguageSupportedListener);
        mSubtitleLoadListenerProxy.addListener(mSubtitleLoadListener);
        mIsInitialized = true;
    }

    public void startDownload() {
        Profiler.trigger(PlaybackSubtitleMetrics.BEGIN_SUBTITLE_DOWNLOAD_TASK);

        mTimer.start();

        // The internal download listener is attached here rather than in initialize, so file
        // events are handled only after a download has started; destroy clears it again.
        mLanguageDownloadListenerProxy.addListener(mLanguageDownloadListener);
        LanguageSupportedListener languageSupportedListenerUiProxy =
                mHandlerBasedListenerProxyFactory.createUiProxy(LanguageSupportedListener.class,
                                                                mLanguageSupportedListenerProxy);
        LanguageDownloadListener languageDownloadListenerUiProxy =
                mHandlerBasedListenerProxyFactory.createUiProxy(LanguageDownloadListener.class,
                                                                mLanguageDownloadListenerProxy);

        // Each wrapped proxy starts dispatching before the plugin receives it, so events the
        // plugin raises right away are relayed to the registered listeners.
        EventListenerProxy.startDispatchingEvents(languageSupportedListenerUiProxy);
        EventListenerProxy.startDispatchingEvents(languageDownloadListenerUiProxy);

        mSubtitlePlugin.setLanguageSupportedListener(languageSupportedListenerUiProxy);
        mSubtitlePlugin.setLanguageDownloadListener(languageDownloadListenerUiProxy);
    }

    public void downloadFinished() {
        Profiler.trigger(PlaybackSubtitleMetrics.END_SUBTITLE_DOWNLOAD_TASK);
    }

    /**
     * Does nothing when not initialized. Otherwise it cancels the parse tasks still in the map,
     * clears the map, empties all three proxies and resets mIsInitialized, so a further
     * onLanguageDownload call returns at once.
     */
    public void destroy() {
        if (!mIsInitialized) {
            return;
        }

        ATVAndroidAsyncTask.cancelAsyncTasksIfNeeded(mSubtitleParseTasks.values());
        mSubtitleParseTasks.clear();

        if (mSubtitlePlugin != null) {
            mLanguageDownloadListenerProxy.clear();
            mLanguageSupportedListenerProxy.clear();
        }

        mSubtitleLoadListenerProxy.clear();
        mIsInitialized = false;
    }

    /**
     * Starts at most one parse per language: if the map already holds a task for an equal
     * SubtitleLanguage, the new file is ignored. For example, two downloads of an English file
     * while the first parse runs give one task; once its result removes the key, a third download
     * is parsed again.
     */
    private void startSubtitleParseTask(@Nonnull final File subtitleFile, @Nonnull final Subtitle subtitle) {
        final SubtitleLanguage subtitleLanguage = new SubtitleLanguage(subtitle);

        final SubtitleParseTask task;

        if (mSubtitleParseTasks.containsKey(subtitleLanguage)) {
            return;
        }

        // The task reports to the load proxy rather than directly to the caller, so both the
        // removal listener and the caller's listener registered in initialize receive the result.
        task = new SubtitleParseTask(subtitleFile, subtitle, mSubtitleLoadListenerProxy, mSubtitleDataProvider);
        task.execute();

        mSubtitleParseTasks.put(subtitleLanguage, task);
        DLog.logf("Started parsing: %s for %s", task, subtitleLanguage.toString().toLowerCase());
    }
}
