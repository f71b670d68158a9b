/*
 * Ties subtitle downloading, language filtering and on-screen drawing to one video playback
 * session. The caller builds the object with a parent view and then calls prepareForPlayback with
 * the presentation, which creates the subtitle plugin, the event dispatch and the downloader. The
 * dispatch's start event then runs onPlaybackStarting, which launches the plugin executor, builds
 * the renderer and starts the download. Languages reported by the downloader are narrowed to the
 * track group of the current audio track and handed to the presenter, and a polling loop redraws
 * subtitles only while forced narratives exist or subtitles are both available and enabled. reset
 * ends one session so that prepareForPlayback can run again, while destroy is final and makes
 * later entry points return early.
 */
package com.amazon.video.sdk.avod.playbackclient.activity.feature;

import android.content.Context;
import android.view.ViewGroup;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.content.urlvending.AudioTrackMetadata;
import com.amazon.avod.core.Subtitle;
import com.amazon.avod.media.MediaSystem;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.download.plugin.ContentFetcherPlugin;
import com.amazon.avod.media.download.plugin.ContentFetcherPluginContext;
import com.amazon.avod.media.download.plugin.ContentFetcherPluginExecutor;
import com.amazon.avod.media.download.plugin.ContentFetcherPluginExecutorFactory;
import com.amazon.avod.media.download.plugin.ContentFetcherPluginExecutorListener;
import com.amazon.avod.media.download.plugin.reporting.SubtitleChangeCause;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.AudioTrackChangeListener;
import com.amazon.avod.playback.IllegalPlayerStateException;
import com.amazon.avod.playback.PlaybackEventContext;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.PlaybackExperienceController;
import com.amazon.avod.playback.PlaybackStateEventListener;
import com.amazon.avod.playback.core.PlaybackIdentity;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.playback.sye.SyePlaybackExperienceController;
import com.amazon.avod.playbackclient.subtitle.SubtitlePresetSource;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleCollection;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleConfig;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleLanguage;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitlePreferences;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.Throwables2;
import com.amazon.video.sdk.avod.perf.PlaybackSubtitleMetrics;
import com.amazon.video.sdk.avod.playbackclient.control.PlaybackEventDispatch;
import com.amazon.video.sdk.avod.playbackclient.control.PlaybackEventDispatchFactory;
import com.amazon.video.sdk.avod.playbackclient.control.states.PlaybackControllerContext;
import com.amazon.video.sdk.avod.playbackclient.listeners.BasePlaybackStateEventListener;
import com.amazon.video.sdk.avod.playbackclient.subtitle.SubtitleEventReporter;
import com.amazon.video.sdk.avod.playbackclient.subtitle.SubtitlePresets;
import com.amazon.video.sdk.avod.playbackclient.subtitle.download.LanguageSupportedListener;
import com.amazon.video.sdk.avod.playbackclient.subtitle.download.SubtitleContentPlugin;
import com.amazon.video.sdk.avod.playbackclient.subtitle.download.SubtitleDownloader;
import com.amazon.video.sdk.avod.playbackclient.subtitle.download.SubtitleDownloaderFactory;
import com.amazon.video.sdk.avod.playbackclient.subtitle.presenters.SubtitlePresenter;
import com.amazon.video.sdk.avod.playbackclient.subtitle.presenters.SubtitleRenderer;
import com.amazon.video.sdk.avod.playbackclient.subtitle.presenters.rendering.SubtitleRendererFactory;
import com.amazon.video.sdk.avod.playbackclient.subtitle.views.DefaultSubtitleTextController;
import com.amazon.video.sdk.avod.playbackclient.subtitle.views.SubtitleTextController;
import com.amazon.video.sdk.avod.playbackclient.subtitle.views.util.SubtitleRenderPresetsAivFactory;
import com.amazon.video.sdk.avod.playbackclient.subtitle.views.util.SubtitleRenderPresetsDeviceRetriever;
import com.amazon.video.sdk.avod.playbackclient.utils.LoopRunner;
import com.amazon.video.sdk.avod.playbackclient.utils.SubtitlesLanguageHelper;
import com.amazon.video.sdk.stream.TimedTextConfig;
import com.amazon.video.sdk.stream.TimedTextStreamMatcher;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Downloads, filters and renders subtitles for a playback session.
 */
public class PlaybackSubtitleFeature {
    //region Member Fields
    private static final String STREAMING_SUB_DIR = "streaming-plugins/%s";
    /**
     * Taken from the media system singleton in the constructor and given to every subtitle plugin
     * that prepareForPlayback creates.
     */
    private final DownloadService mDownloadService;
    /**
     * Singleton holding the poll interval, the filtering switches and the stored subtitle
     * preferences. Every preference change in this class follows the same steps on it: get,
     * modify, then set.
     */
    private final SubtitleConfig mSubtitleConfig;
    private final LoopRunner.Factory mLoopRunnerFactory;
    private final SubtitlesLanguageHelper mSubtitlesLanguageHelper;

    /**
     * Cleared by destroy.
     */
    private Context mContext;
    /**
     * Created once in the constructor and kept across reset. destroy sets it to null, which is why
     * the polling lambda checks it before use.
     */
    private SubtitlePresenter mSubtitlePresenter;
    private SubtitleTextController mSubtitleTextController;
    private VideoSpecification mVideoSpecification;
    /**
     * Replaced by each prepareForPlayback call and cleared, but not replaced, by reset.
     */
    private SubtitleContentPlugin mSubtitlePlugin;
    /**
     * Stays null until onPlaybackStarting, so getCurrentSubtitleLanguage returns null before
     * playback starts.
     */
    private SubtitleRenderer mSubtitleRenderer;
    private PlaybackExperienceController mPlaybackExperienceController;
    private PlaybackEventDispatch mPlaybackEventDispatch;
    /**
     * Registered with the dispatch as a state listener, and set to null by reset.
     */
    private SubtitleEventReporter mSubtitleEventReporter;

    /**
     * Runs the presenter's subtitle update at the configured poll interval. The availability
     * checks and the pause event start and stop it, and destroy sets it to null.
     */
    private LoopRunner mSubtitleUpdater;
    /**
     * Set by the start event and cleared by reset. The language callback drops results while it is
     * false.
     */
    private boolean mHasPlaybackStarted;
    /**
     * True from the end of a prepareForPlayback that got past the destroyed check until the next
     * reset. onPlaybackStarting and most of reset do nothing while it is false.
     */
    private boolean mIsFeatureActive;

    //region Plugin Loading
    private ContentFetcherPluginExecutor mContentFetcherPluginExecutor;

    // Content context required by the plugin framework; used by the subtitle plugin
    private ContentFetcherPluginContext mContentFetcherPluginContext;

    private SubtitleDownloader mSubtitleDownloader;
    /**
     * Last full language sets from the downloader, before track group filtering. They stay empty
     * until the first callback after playback starts, and reset does not clear them.
     */
    private ImmutableSet<SubtitleLanguage> mSupportedSubtitleLanguages = ImmutableSet.of();
    private ImmutableSet<SubtitleLanguage> mSupportedNarrativeLanguages = ImmutableSet.of();

    /**
     * Caller-supplied matchers used to pick a preferred language. When they are null or empty, no
     * preference is applied.
     */
    private final List<TimedTextStreamMatcher> mTimedTextStreamPreferences;

    /**
     * Audio track id seen at playback start or at the last resume. It is null when the controller
     * reports none.
     */
    private String mAudioTrackId;
    /**
     * Becomes an empty list when reading the metadata fails, which makes the track group lookup
     * return null.
     */
    private ImmutableList<AudioTrackMetadata> mAudioTrackMetadataList =
            ImmutableList.of(); // guaranteed not to be null.
    // Set once playback starts; null until then
    private AudioTrackChangeListener mSpokenLanguageChangeListener;

    private VideoPresentation mVideoPresentation;
    /**
     * Set once by destroy and never cleared, so every later entry point and callback that checks
     * it returns early.
     */
    private AtomicBoolean mIsFeatureDestroyed = new AtomicBoolean();
    //endregion

    //endregion

    //region Initialization and Preparation

    /**
     * @param context - context used by the subtitle presenter.
     * @param viewGroup - a parent view that subtitles should be attached onto.
     */
    public PlaybackSubtitleFeature(@Nonnull final Context context,
            @Nonnull final ViewGroup viewGroup,
            final List<TimedTextStreamMatcher> timedTextStreamPreferences) {
        Preconditions.checkNotNull(context, "context");
        Preconditions.checkNotNull(viewGroup, "viewGroup");
        mContext = context;
        mDownloadService = MediaSystem.getInstance().getDownloadService();
        mSubtitleConfig = SubtitleConfig.getInstance();
        mLoopRunnerFactory = new LoopRunner.Factory();
        mSubtitlesLanguageHelper = new SubtitlesLanguageHelper();

        // Initialize subtitle updater
        this.mSubtitleUpdater = mLoopRunnerFactory.newLoopRunner(
                mSubtitleConfig.getSubtitleUpdatePollMillis(), () -> {
                    // Copied to a local because destroy may set the field to null between the
                    // check and the call.
                    final SubtitlePresenter presenter = mSubtitlePresenter;
                    if (presenter != null) {
                        presenter.updateSubtitles();
                    }
                });

        // The text controller and presenter outlive reset, so one instance of each serves every
        // session of this object.
        this.mSubtitleTextController = new DefaultSubtitleTextController(viewGroup);
        this.mSubtitlePresenter = new SubtitlePresenter(mContext, mSubtitleTextController);
        this.mTimedTextStreamPreferences = timedTextStreamPreferences;
    }

    /**
     * Must run before the dispatch fires the start event, because onPlaybackStarting uses the
     * plugin, context, dispatch and downloader built here. Calling it again after reset builds a
     * new set of these objects.
     */
    public void prepareForPlayback(@Nonnull final VideoPresentation presentation) {
        // Code might call this method after destroy, which would bring this object to life again.
        if (mIsFeatureDestroyed.get()) {
            return;
        }

        // Kept for onPlaybackStarting, which takes the player from it to build the renderer.
        mVideoPresentation = presentation;

        final VideoPlayer videoPlayer = presentation.getPlayer();
        final PlaybackEventReporter playbackEventReporter = presentation.getReporter();
        mVideoSpecification = presentation.getSpecification();
        mPlaybackExperienceController = videoPlayer.getPlaybackExperienceController();

        // A per-title directory under the general file directory: streaming-plugins/ followed by
        // the title id. The plugin context carries it as the storage location.
        final File storageFile = new File(StorageHelper.getInstance().getGeneralFileDir(),
                String.format(STREAMING_SUB_DIR, mVideoSpecification.getTitleId()));
        mContentFetcherPluginContext = new ContentFetcherPluginContext(
                mVideoSpecification,
                storageFile,
                Optional.of(PlaybackIdentity.getInstance().getHouseholdInfo().getCurrentUser().get()),
                playbackEventReporter,
                ContentFetcherPluginContext.PluginSessionType.PLAYBACK,
                true);

        mSubtitlePlugin = new SubtitleContentPlugin.PluginProvider(mDownloadService).get();
        // The plugin is initialised with the context before the executor and downloader use it in
        // onPlaybackStarting.
        mSubtitlePlugin.init(mContentFetcherPluginContext);

        // Primes the helper with the title, so that getSupportedSubtitleLanguagesFromContext can
        // read its subtitle list when the downloader is created below.
        mSubtitlesLanguageHelper.initialize(mVideoSpecification, mPlaybackExperienceController);

        // Create and initialize playback event dispatch and its listeners
        final PlaybackControllerContext controllerContext =
                new PlaybackControllerContext("Main");

        PlaybackEventDispatchFactory dispatchFactory =
                new PlaybackEventDispatchFactory();
        // The dispatch is attached to the player. Listeners added to it receive the start, resume
        // and pause events that drive the rest of this class.
        mPlaybackEventDispatch = dispatchFactory.createAndAttachDispatch(videoPlayer, controllerContext);
        // Initialised before any listener is added.
        mPlaybackEventDispatch.initialize();

        mPlaybackEventDispatch.addPlaybackStateEventListener(mPlaybackStateEventListener);
        mSubtitleEventReporter = new SubtitleEventReporter(
                mPlaybackExperienceController.getAloysiusReporter().getAloysiusTimedTextReporter());
        // The reporter is also a state listener, so it sees the same events as
        // mPlaybackStateEventListener.
        mPlaybackEventDispatch.addPlaybackStateEventListener(mSubtitleEventReporter);

        // The downloader reports available languages to mLanguageSupportedListener and parsed
        // subtitle data to mSubtitleLoadListener. Its download only begins in onPlaybackStarting.
        mSubtitleDownloader = SubtitleDownloaderFactory.createDownloader(
                mPlaybackExperienceController,
                mLanguageSupportedListener,
                mSubtitleLoadListener,
                getSupportedSubtitleLanguagesFromContext(),
                mSubtitlePlugin
        );
        mSubtitleDownloader.initialize();
        // Set last, so if an earlier step in this method throws, onPlaybackStarting and most of
        // reset stay no-ops.
        mIsFeatureActive = true;
    }
    //endregion

    //region Manual Methods

    /**
     * @return true if subtitles are enabled in the user preference, false otherwise.
     */

    public boolean isShowingSubtitles() {
        final SubtitlePreferences preferences = mSubtitleConfig.getSubtitlePreferences();
        return preferences.areSubtitlesEnabled();
    }

    /**
     * Stores the enabled flag, pushes the new preferences to the presenter, then starts or stops
     * polling. For example, disabling with no forced narratives stops the updater, while forced
     * narratives keep it running even when subtitles are disabled.
     */
    public void showSubtitles(boolean showSubtitles) {
        SubtitlePreferences preferences = mSubtitleConfig.getSubtitlePreferences();
        preferences.setSubtitlesEnabled(showSubtitles);
        mSubtitleConfig.setSubtitlePreferences(preferences);
        mSubtitlePresenter.updateUserPreferences(preferences,
                Optional.of(SubtitleChangeCause.SYSTEM_VALUE_CHANGE));
        startUpdaterIfNecessary(preferences);
    }

    public void setTimedTextConfig(@Nonnull final TimedTextConfig timedTextConfig) {
        // Passes the config straight to the presenter and does not change polling.
        mSubtitlePresenter.setAvailableTimedTexPreferences(timedTextConfig);
    }

    /**
     * Same flow as showSubtitles, but records the language code and tags the change as coming from
     * the subtitle menu.
     */
    public void updateCurrentSubtitleLanguage(String languageCode) {
        SubtitlePreferences preferences = mSubtitleConfig.getSubtitlePreferences();
        preferences.setLanguageCode(languageCode);
        mSubtitleConfig.setSubtitlePreferences(preferences);
        mSubtitlePresenter.updateUserPreferences(preferences,
                Optional.of(SubtitleChangeCause.SUBTITLE_MENU));
        startUpdaterIfNecessary(preferences);
    }

    /**
     * @return The currently selected subtitle language, or null if we don't have one selected
     * or the renderer has not been created yet.
     */
    @Nullable
    public SubtitleLanguage getCurrentSubtitleLanguage() {
        if (mSubtitleRenderer != null) {
            return mSubtitleRenderer.getCurrentSubtitleLanguage();
        }
        return null;
    }

    /**
     * Starts the subtitle plugin download and sets up rendering for the playback session.
     */
    protected void onPlaybackStarting() {
        // Ignores a start event that arrives before prepareForPlayback or after reset.
        if (!mIsFeatureActive) {
            return;
        }

        // The executor runs only the subtitle plugin, against the context built in
        // prepareForPlayback.
        mContentFetcherPluginExecutor = new ContentFetcherPluginExecutorFactory()
                .newPluginExecutor(mContentFetcherPluginContext,
                        ImmutableSet.of(mSubtitlePlugin));
        // The listener only logs the download start. On completion it tells the downloader that
        // the plugin has fetched its content.
        mContentFetcherPluginExecutor.addPluginListener(new ContentFetcherPluginExecutorListener() {
            @Override
            public void onDownloadStart(@Nonnull final ContentFetcherPlugin plugin) {
                DLog.devf("onDownloadStart plugin: %s", plugin);
            }

            @Override
            public void onDownloadComplete(
                    @Nonnull final ContentFetcherPlugin plugin,
                    @Nonnull final TimeSpan timeSpan) {
                DLog.devf("onDownloadComplete plugin: %s timespan: %s ", plugin, timeSpan);
                mSubtitleDownloader.downloadFinished();
            }
        });
        mContentFetcherPluginExecutor.start();
        try {
            // If the player is in the wrong state, the list becomes empty and mAudioTrackId keeps
            // its earlier value. Later track group lookups then return null, so no language is
            // filtered out.
            mAudioTrackMetadataList = mPlaybackExperienceController.getAudioTrackMetadataList();
            mAudioTrackId = getAudioTrackId();
        } catch (IllegalPlayerStateException e) {
            mAudioTrackMetadataList = ImmutableList.of();
            Throwables2.propagateIfWeakMode(e);
        }
        // The text controller is initialised before the renderer that draws into it is built.
        mSubtitleTextController.initialize();
        mSubtitleRenderer = SubtitleRendererFactory.createSubtitleRenderer(
                mVideoPresentation.getPlayer(),
                mSubtitleTextController,
                mPlaybackExperienceController,
                null
        );
        // Registered with the dispatch so that the renderer is told after each audio track change.
        // reset removes it.
        mSpokenLanguageChangeListener = new SpokenLanguageChangeListener(mSubtitleRenderer);
        mPlaybackEventDispatch.addAudioTrackChangeListener(mSpokenLanguageChangeListener);

        // The presenter receives the presets built from the defaults, the device default presets,
        // the new renderer and the event reporter, so this call must follow renderer creation.
        mSubtitlePresenter.initialize(
                new SubtitleRenderPresetsAivFactory(mContext).create(
                        SubtitlePresets.DEFAULT_PRESETS),
                SubtitleRenderPresetsDeviceRetriever.DEFAULT_RETRIEVER.getDefaultPresets(),
                mSubtitleRenderer,
                mSubtitleEventReporter
        );

        // Loaded data reaches the presenter through mSubtitleLoadListener, so the presenter is
        // initialised before the download begins.
        mSubtitleDownloader.startDownload();
        SubtitlePreferences preferences = mSubtitleConfig.getSubtitlePreferences();
        // Subtitle settings are turned off when the controller is the Sye type and on otherwise,
        // and the preferences are then written back to the config.
        if (mPlaybackExperienceController instanceof SyePlaybackExperienceController) {
            preferences.setSubtitlesSettingsEnabled(false);
        } else {
            preferences.setSubtitlesSettingsEnabled(true);
        }
        mSubtitleConfig.setSubtitlePreferences(preferences);
    }

    /**
     * Re-filters the stored language sets only when the audio track id has changed since start or
     * the last resume. For example, a switch from track a1 to a2 re-runs filtering with a2, while
     * an unchanged id does nothing.
     */
    protected void onPlaybackResume() {
        final String newAudioTrackId = getAudioTrackId();
        if (!Objects.equal(newAudioTrackId, mAudioTrackId)) {
            mAudioTrackId = newAudioTrackId;
            setAvailableFilteredByTrackGroupId(
                    newAudioTrackId, mSupportedSubtitleLanguages, mSupportedNarrativeLanguages);
        }
    }

    @Nullable
    private String getAudioTrackId() {
        // An absent id becomes null, which getMatchingTrackGroupId answers with null, meaning no
        // filter.
        return mPlaybackExperienceController.getAudioTrackId().orNull();
    }

    /**
     * Maps the catalog audio track id to the track group id of the first metadata entry with an
     * equal id. Returns null when the list is empty, when the id is null, or when every entry has
     * an empty id and the given id does not. For example, entries (a1,g1) and (a2,g2) with id a2
     * give g2. Entries with two empty ids and id a1 give null. Entries with ids a1 and a2 and id
     * a3 throw.
     */
    static String getMatchingTrackGroupId(
            @Nonnull final ImmutableList<AudioTrackMetadata> audioTrackMetadataList,
            @Nullable final String audioTrackId
    ) throws IllegalPlayerStateException {
        Preconditions.checkNotNull(audioTrackMetadataList, "audioTrackMetadataList");
        if (audioTrackMetadataList.isEmpty()) {
            DLog.warnf("SubtitleFeature: MLFv2 metadata list is empty");
            return null;
        }
        if (audioTrackId == null) {
            DLog.warnf("SubtitleFeature: Null audioTrackId from catalog metadata");
            return null;
        }
        //check how many AudioTrackMetadata has empty AudioTrackId
        int emptyAudioTrackIdCount = 0;
        // Counting stops at the first match, so the count is complete only when nothing matches,
        // which is the only case where it is used.
        for (final AudioTrackMetadata audioTrackMetadata : audioTrackMetadataList) {
            if (audioTrackMetadata.getAudioTrackId().isEmpty()) {
                emptyAudioTrackIdCount++;
            }
            if (Objects.equal(audioTrackMetadata.getAudioTrackId(), audioTrackId)) {
                return audioTrackMetadata.getTrackGroupId();
            }
        }
        // audioTrackId is empty in all of the MLFv2 metadata: no track group to filter by
        if (emptyAudioTrackIdCount == audioTrackMetadataList.size() && !audioTrackId.isEmpty()) {
            DLog.warnf("SubtitleFeature: AudioTrackId is empty in ALL MLFv2 metadata, "
                    + "but non-empty in catalog metadata");
            return null;
        }
        // Reached with a non-empty id that matched nothing while at least one entry has a
        // non-empty id. This includes lists with no empty ids at all.
        if (emptyAudioTrackIdCount < audioTrackMetadataList.size() && !audioTrackId.isEmpty()) {
            throw new IllegalPlayerStateException("MLFv2 metadata list has missing audioTrackId"
                    + " in some tracks");
        }
        // Only an empty id reaches here, and only when no entry has an empty id to match it.
        throw new IllegalPlayerStateException("No matching audioTrackId from catalog metadata is"
                + " found in MLFv2 metadata");
    }

    /**
     * Filters both language sets by the track group of the given audio track and hands the result
     * to the presenter. It then picks a preferred language and starts or stops polling.
     */
    private void setAvailableFilteredByTrackGroupId(
            final String audioTrackId,
            @Nonnull final ImmutableSet<SubtitleLanguage> subtitleLanguages,
            @Nonnull final ImmutableSet<SubtitleLanguage> narrativeLanguages) {
        ImmutableSet<SubtitleLanguage> filteredSubtitleLanguages;
        ImmutableSet<SubtitleLanguage> filteredNarrativeLanguages;
        try {
            final String trackGroupId = getMatchingTrackGroupId(
                    mAudioTrackMetadataList, audioTrackId);
            filteredSubtitleLanguages = getLanguageSetFilteredByTrackGroupId(
                    subtitleLanguages, trackGroupId,
                    mSubtitleConfig.isSubtitleLanguageFilteringEnabled());
            filteredNarrativeLanguages = getLanguageSetFilteredByTrackGroupId(
                    narrativeLanguages, trackGroupId,
                    mSubtitleConfig.isNarrativeLanguageFilteringEnabled());
        } catch (IllegalPlayerStateException e) {
            // When the lookup throws, subtitles become empty if subtitle filtering is enabled and
            // stay unfiltered if it is not. Narratives always become empty in this case.
            filteredSubtitleLanguages =
                    mSubtitleConfig.isSubtitleLanguageFilteringEnabled() ?
                            ImmutableSet.of() : subtitleLanguages;
            filteredNarrativeLanguages = ImmutableSet.of();
            DLog.exceptionf(e, "Can't find trackGroupId for given audioTrackId");
        }
        mSubtitlePresenter.setAvailableLanguages(
                filteredSubtitleLanguages, filteredNarrativeLanguages);
        // Chosen from the unfiltered set, so the preferred language may be missing from the
        // filtered set given to the presenter.
        final SubtitleLanguage preferredLang = getUserPreferredLanguage(
                subtitleLanguages,
                mTimedTextStreamPreferences);
        {
            SubtitlePreferences preferences = mSubtitleConfig.getSubtitlePreferences();
            // With no match, the stored preferences are still pushed to the presenter unchanged.
            if (preferredLang != null) {
                preferences.setLanguageCode(preferredLang.getLanguageCode());
                preferences.setSubtitleType(preferredLang.getSubtitleType());
            }
            mSubtitlePresenter.updateUserPreferences(
                    preferences, Optional.of(SubtitleChangeCause.PLAYBACK_START));
            // Polling is decided on the full stored sets, not the filtered ones. For example,
            // narratives filtered down to empty still keep the updater running if the stored
            // narrative set is non-empty.
            if (areForcedNarrativesAvailable() || (areSubtitlesAvailable() && preferences.areSubtitlesEnabled())) {
                mSubtitleUpdater.start();
            } else {
                mSubtitleUpdater.stop();
            }
        }
    }

    /**
     * Scans languages in set order and, for each language, the matchers in list order. The first
     * language whose code and subtitle type both equal a matcher's, ignoring case, is returned at
     * once. Otherwise the first language that matched on code only is returned, or null if none
     * did. For example, with languages en/X then en/Y and one matcher en/Y, en/X is kept as a
     * code-only match and en/Y is returned as a full match. When two languages match fully, set
     * order decides, not matcher order.
     */
    @Nullable
    static SubtitleLanguage getUserPreferredLanguage(
            @Nonnull final ImmutableSet<SubtitleLanguage> languages,
            @Nullable final List<TimedTextStreamMatcher> timedTextStreamPreferences) {
        SubtitleLanguage codeOnlyMatch = null;
        if (timedTextStreamPreferences != null && !timedTextStreamPreferences.isEmpty()) {
            for (SubtitleLanguage lang : languages) {
                for (TimedTextStreamMatcher matcher : timedTextStreamPreferences) {
                    if (matcher.getLanguage().equalsIgnoreCase(lang.getLanguageCode())) {
                        if (matcher.getSubType().toString()
                                .equalsIgnoreCase(lang.getSubtitleType().toString())) {
                            return lang;  // full match
                        } else if (codeOnlyMatch == null){
                            codeOnlyMatch = lang;
                        }
                    }
                }
            }
        }
        return codeOnlyMatch; // empty/partial match
    }

    /**
     * Returns the input unchanged when filtering is off. Otherwise it keeps the languages whose
     * track group id equals the given one, or every language when that id is null or empty. For
     * example, with id g1 the set {en in g1, fr in g2} becomes {en in g1}.
     */
    static ImmutableSet<SubtitleLanguage> getLanguageSetFilteredByTrackGroupId(
            @Nonnull final ImmutableSet<SubtitleLanguage> languages,
            @Nullable final String trackGroupId, boolean isFilteringEnabled) {
        if(!isFilteringEnabled){
            return languages;
        }
        final ImmutableSet.Builder<SubtitleLanguage> languageSetBuilder = ImmutableSet.builder();
        for (final SubtitleLanguage subtitleLanguage : languages) {
            if (Strings.isNullOrEmpty(trackGroupId) ||
                    Objects.equal(subtitleLanguage.getTrackGroupId(), trackGroupId)) {
                languageSetBuilder.add(subtitleLanguage);
            }
        }
        return languageSetBuilder.build();
    }

    /**
     * Polling runs whenever forced narratives exist, whatever the enabled flag, or when subtitles
     * exist and are enabled. Otherwise it stops.
     */
    private void startUpdaterIfNecessary(SubtitlePreferences preferences) {
        if (areForcedNarrativesAvailable() || (areSubtitlesAvailable() && preferences.areSubtitlesEnabled())) {
            mSubtitleUpdater.start();
        } else {
            mSubtitleUpdater.stop();
        }
    }

    private boolean areSubtitlesAvailable() {
        return mSupportedSubtitleLanguages != null && !mSupportedSubtitleLanguages.isEmpty();
    }

    private boolean areForcedNarrativesAvailable() {
        return mSupportedNarrativeLanguages != null && !mSupportedNarrativeLanguages.isEmpty();
    }

    /**
     * Retrieve the list of supported subtitle languages from context.
     *
     * @return A {@link ImmutableSet} of {@link SubtitleLanguage}s for the available subtitles
     */
    @Nonnull
    private ImmutableSet<SubtitleLanguage> getSupportedSubtitleLanguagesFromContext() {
        // orNull turns an absent list into null before the helper converts it into subtitle
        // languages.
        final ImmutableList<Subtitle> subtitleImmutableList = mSubtitlesLanguageHelper.
                getAvailableSubtitles().orNull();
        return mSubtitlesLanguageHelper.transformToSubtitleLanguage(subtitleImmutableList);
    }

    /**
     * Ends one session. It records which preference state the session ended in, tears down the
     * downloader, the listeners, the presenter's data, polling and the plugin, and then clears the
     * active and started flags so that prepareForPlayback can begin another. The language helper
     * is reset even when the feature is not active, but everything else is skipped in that case.
     */
    public void reset() {
        mSubtitlesLanguageHelper.reset();
        if (!mIsFeatureActive) {
            return;
        }
        SubtitlePreferences currPreferences = mSubtitleConfig.getSubtitlePreferences();
        // Exactly one counter is incremented per reset of an active session: disabled, enabled
        // with service presets, or enabled with device presets.
        if (!currPreferences.areSubtitlesEnabled()) {
            Profiler.incrementCounter("Subtitle-Disabled");
        } else if (currPreferences.getPresetSource() == SubtitlePresetSource.AIV_SERVICE) {
            Profiler.incrementCounter("Subtitle-Enabled-Presets-AIVService");
        } else {
            Profiler.incrementCounter("Subtitle-Enabled-Presets-Device");
        }

        mSubtitleDownloader.destroy();
        mPlaybackEventDispatch.removePlaybackStateEventListener(mPlaybackStateEventListener);
        mPlaybackEventDispatch.removePlaybackStateEventListener(mSubtitleEventReporter);
        // Null only when onPlaybackStarting has never run for this object.
        if (mSpokenLanguageChangeListener != null) {
            mPlaybackEventDispatch.removeAudioTrackChangeListener(mSpokenLanguageChangeListener);
        }

        // The presenter itself is kept for the next session; only its content is cleared.
        mSubtitlePresenter.clear();
        mSubtitleUpdater.stop();
        mSubtitlePlugin.clear();
        mIsFeatureActive = false;
        mHasPlaybackStarted = false;
        mSubtitleEventReporter = null;
    }

    /**
     * Runs its body at most once because of getAndSet, and later calls return immediately.
     * Afterwards the destroyed flag makes prepareForPlayback and the listeners return early, and
     * the polling lambda finds a null presenter.
     */
    public void destroy() {
        if (mIsFeatureDestroyed.getAndSet(true)) {
            //already destroyed
            return;
        }
        // reset runs before the fields are cleared because it still uses the presenter and the
        // updater.
        reset();
        if (mSubtitleUpdater  != null) {
            mSubtitleUpdater.stop();
            mSubtitleUpdater = null;
        }
        mSubtitlePresenter = null;
        mContext = null;
    }

    /**
     * True from the start event until the next reset.
     */
    protected boolean hasPlaybackStarted() {
        return mHasPlaybackStarted;
    }
    //endregion

    //region Listener Interfaces
    /**
     * Listener for changes in the subtitle load status.
     */
    public interface SubtitleLoadListener {
        /**
         * Called when there's a result for a subtitle download
         *
         * @param language The language of the subtitle that was loaded
         * @param collection A collection of the parsed captions in the subtitle (may be null)
         * @param startTimeFraction Load start time, if available
         * @param endTimeFraction Load end time, if available
         */
        void onDataLoadResponded(
                final SubtitleLanguage language,
                final SubtitleCollection collection,
                final Optional<Long> startTimeFraction,
                final Optional<Long> endTimeFraction
        );
    }

    /**
     * Listens for when new languages are supported.
     */
    private final LanguageSupportedListener mLanguageSupportedListener = new LanguageSupportedListener() {
        // Does nothing after destroy or before the start event; otherwise it stores the full sets
        // and filters them by the current audio track id. Sets reported before playback starts are
        // dropped, not queued.
        @Override
        public void onLanguagesAvailable(@Nonnull final ImmutableSet<SubtitleLanguage>
                                                 subtitleLanguages,
                @Nonnull final ImmutableSet<SubtitleLanguage> narrativeLanguages){
            // Ensure we don't do anything if we have been cleaned up
            if (mIsFeatureDestroyed.get() || !hasPlaybackStarted()) {
                return;
            }
            mSupportedSubtitleLanguages = Preconditions.checkNotNull(subtitleLanguages, "supportedSubtitleLanguages");
            mSupportedNarrativeLanguages = Preconditions.checkNotNull(narrativeLanguages, "supportedNarrativeLanguages");
            setAvailableFilteredByTrackGroupId(mAudioTrackId, mSupportedSubtitleLanguages,
                    mSupportedNarrativeLanguages);
        }
    };

    /**
     * Listens for when subtitles are finished loading.
     */
    private final SubtitleLoadListener mSubtitleLoadListener = new SubtitleLoadListener() {
        @Override
        public void onDataLoadResponded(
                @Nonnull final SubtitleLanguage language,
                @Nullable final SubtitleCollection collection,
                @Nonnull final Optional<Long> startTimeFraction,
                @Nonnull final Optional<Long> endTimeFraction
        ) {
            // The null check runs before the destroyed check, so a null language throws even after
            // destroy.
            Preconditions.checkNotNull(language, "language");

            // Ensure we don't do anything if we have been cleaned up
            if (mIsFeatureDestroyed.get()) {
                return;
            }

            // A null or empty collection is still passed to the presenter. Only the metric and the
            // log require data.
            mSubtitlePresenter.addDataSource(language, collection, startTimeFraction, endTimeFraction);

            if (collection != null && !collection.isEmpty()) {
                Profiler.trigger(PlaybackSubtitleMetrics.SUBTITLE_DATA_LOADED);
                DLog.logf("%s successfully loaded", language);
            }
        }
    };

    /**
     * Drives each session from player events: start begins it, resume re-checks the audio track
     * and restarts polling, and pause stops polling.
     */
    private final PlaybackStateEventListener mPlaybackStateEventListener =
            new BasePlaybackStateEventListener() {
        @Override
        public void onStart(final PlaybackEventContext eventContext) {
            if (mIsFeatureDestroyed.get()){
                return;
            }

            // Set first, so hasPlaybackStarted is already true while onPlaybackStarting runs and
            // the downloader starts.
            mHasPlaybackStarted = true;
            onPlaybackStarting();

            SubtitlePreferences preferences = mSubtitleConfig.getSubtitlePreferences();
            final boolean shouldStartUpdater = preferences.areSubtitlesEnabled();

            // Unlike startUpdaterIfNecessary, this only starts the updater and never stops it.
            if (areForcedNarrativesAvailable() || (shouldStartUpdater && areSubtitlesAvailable())) {
                mSubtitleUpdater.start();
            }
        }

        @Override
        public void onResume(final PlaybackEventContext eventContext) {
            if (mIsFeatureDestroyed.get()) {
                return;
            }
            SubtitlePreferences preferences = mSubtitleConfig.getSubtitlePreferences();
            // Read before onPlaybackResume, which may push new preferences to the presenter and
            // start or stop polling itself.
            final boolean shouldStartUpdater = preferences.areSubtitlesEnabled();
            onPlaybackResume();
            if (areForcedNarrativesAvailable() || (shouldStartUpdater && areSubtitlesAvailable())) {
                mSubtitleUpdater.start();
            }
        }

        @Override
        public void onPause(final PlaybackEventContext eventContext) {
            if (mIsFeatureDestroyed.get()) {
                return;
            }
            // Pausing always stops polling. The next resume restarts it only when the availability
            // check passes.
            mSubtitleUpdater.stop();
        }
    };

    /**
     * Forwards completed audio track changes to the renderer, ignoring both the start of a change
     * and the completion status.
     */
    private static class SpokenLanguageChangeListener implements AudioTrackChangeListener {
        private final SubtitleRenderer mSubtitleRenderer;

        public SpokenLanguageChangeListener(@Nonnull final SubtitleRenderer subtitleRenderer) {
            this.mSubtitleRenderer = Preconditions.checkNotNull(subtitleRenderer, "subtitleRenderer");
        }

        @Override
        public void onAudioTrackChangeStarted(@Nonnull Optional<String> from,
                                              @Nonnull Optional<String> to) {
            // No-op; the renderer is updated once the audio track change has completed.
        }

        @Override
        public void onAudioTrackChangeCompleted(@Nonnull Status status) {
            // Passes null as the spoken language on every completion, whatever the status.
            mSubtitleRenderer.updateSpokenLanguage(null);
        }
    }
    //endregion
}
