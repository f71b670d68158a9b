package com.amazon.video.sdk.avod.playbackclient.subtitle.download;

import com.amazon.avod.core.Subtitle;
import com.amazon.avod.media.download.plugin.PluginLoadStatus;
import com.amazon.avod.media.download.plugin.action.ContentFetcherPluginActionBase;
import com.amazon.avod.media.download.plugin.action.ContentPluginActionResult;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleLanguage;
import com.amazon.avod.util.DLog;
import com.amazon.video.sdk.avod.playbackclient.utils.SubtitlesLanguageHelper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The {@link SubtitleLanguageAction} sorts the subtitles provided for a title by language and hands
 * the accepted ones to a {@link SubtitleDownloadAction}. The download action performs the actual
 * downloading of the subtitle data; this action merely prepares its list.
 */
class SubtitleLanguageAction extends ContentFetcherPluginActionBase
{
    /**
     * Passed as true when subtitles were provided but none could be used (failure), and negated
     * for an empty provided list (success).
     */
    private static boolean DID_SERVER_PROVIDE_SUBTITLES = true;
    private static final ImmutableSet<SubtitleLanguage> NO_SUBTITLES = ImmutableSet.of();

    private final SubtitleDownloadAction mDownloadAction;
    private final SubtitlesLanguageHelper mSubtitlesLanguageHelper;
    private final SubtitlePluginResponseHolder mSubtitlePluginResponseHolder;
    private LanguageSupportedListener mLanguageSupportedListener;
    private ImmutableList<Subtitle> mSubtitles;

    /**
     * Constructs a {@link SubtitleLanguageAction}.
     */
    SubtitleLanguageAction(
            @Nonnull final DownloadService downloadService,
            @Nonnull final SubtitlePluginResponseHolder subtitlePluginResponseHolder) {
        this(new SubtitleDownloadAction(downloadService, subtitlePluginResponseHolder),
                new SubtitlesLanguageHelper(), subtitlePluginResponseHolder);
    }

    /**
     * Constructs a {@link SubtitleLanguageAction}.
     */
    SubtitleLanguageAction(
            @Nonnull final SubtitleDownloadAction downloadAction,
            @Nonnull final SubtitlesLanguageHelper subtitlesLanguageHelper,
            @Nonnull final SubtitlePluginResponseHolder subtitlePluginResponseHolder) {
        mDownloadAction = Preconditions.checkNotNull(
                downloadAction, "SubtitleDownloadAction cannot be null");
        mSubtitlesLanguageHelper = Preconditions.checkNotNull(
                subtitlesLanguageHelper,
                "SubtitlesLanguageHelper cannot be null");
        mSubtitlePluginResponseHolder = Preconditions.checkNotNull(
                subtitlePluginResponseHolder,
                "SubtitlePluginResponseHolder cannot be null");
    }

    /**
     * @param subtitles The list of subtitles returned from the metadata service.
     */
    public void initSubtitles(@Nonnull final ImmutableList<Subtitle> subtitles) {
        // Must run before call(), which reads mSubtitles directly and throws if this was never
        // set.
        mSubtitles = Preconditions.checkNotNull(subtitles, "subtitles");
    }

    /**
     * Sets a {@link LanguageDownloadListener} to be notified of subtitle download completion for a
     * particular language.
     * This method is not thread-safe; the caller is responsible for ensuring that proper locking is
     * placed around this method.
     */
    public void setLanguageDownloadListener(@Nullable final LanguageDownloadListener listener) {
        mDownloadAction.setLanguageDownloadListener(listener);
    }

    /**
     * Sets a {@link LanguageSupportedListener} to be notified once the list of languages supported
     * by the service is known. Note that this is not the list of _downloaded_ languages as those
     * may not be available at the same time that the actual download of the subtitle path begins.
     *
     * This method is not thread-safe; the caller is responsible for ensuring that the necessary
     * locking is done around this method call or that this is only called from a single thread.
     */
    public void setLanguageSupportedListener(@Nullable final LanguageSupportedListener listener) {
        mLanguageSupportedListener = listener;
    }

    @Override
    public ContentPluginActionResult call() {
        // The context is passed on to the download action, so it has to exist before any work is
        // done.
        Preconditions.checkState(getPluginContext() != null, "Must initialize the plugin context");

        /*
         * An empty list of provided subtitles is not an error (some titles have no subtitles at
         * all), so it yields a successful result. If subtitles were provided but none of them were
         * usable, the result is a failure.
         */
        setNextAction(null);

        // 0. If no subtitles were provided, call it a successful load.
        if (mSubtitles.isEmpty()) {
            // An empty list from the service is an expected outcome. It still marks the plugin
            // UNAVAILABLE and cancelled, and tells the listener there are no languages, but the
            // result is successful.
            return onSubtitlesUnavailable(!DID_SERVER_PROVIDE_SUBTITLES);
        }

        // 1. Sort the subtitles provided by the service into forced narratives and regular subtitles
        final SubtitleProcessingResult result = processSubtitles();
        DLog.logf("Processed all timed text from the server; result: %s", result);

        // The normal and forced narrative subtitle tracks are all descriptors of the same thing:
        // what subtitles are available. The only difference is the way in which the SDK uses them.
        // To simplify status management and the async download process, this treats them as one
        // list that can be downloaded and then split appropriately later as they are appropriate.
        final List<Subtitle> allTracks = Lists.newArrayList(
                Iterables.concat(result.mForcedNarratives, result.mSubtitles)
        );

        // Built only from accepted tracks, after malformed entries and duplicates have been
        // dropped.
        final ImmutableSet<SubtitleLanguage> subtitlesLanguageSet =
                mSubtitlesLanguageHelper.transformToSubtitleLanguage(result.mSubtitles);
        final ImmutableSet<SubtitleLanguage> forcedNarrativeLanguageSet =
                mSubtitlesLanguageHelper.transformToSubtitleLanguage(result.mForcedNarratives);

        // The available count comes from the raw list, not the accepted one. For example, 5
        // regular tracks with 1 malformed and 1 duplicate log available 5, malformed 1 and one
        // duplicate language, while only 3 tracks are downloaded.
        mSubtitlePluginResponseHolder.getSubtitleLogBuilder()
                                     .withAvailableLanguageCount(getSubtitleLanguageCount())
                                     .withMalformedLanguageCount(result.mNumMalformedResponses)
                                     .withDuplicateLanguages(result.mDuplicateLanguages);

        // 2. If none of the provided subtitles were usable, fail; otherwise hand them to the
        // download action
        if (allTracks.isEmpty()) {
            // Subtitles were provided but every one was malformed or a duplicate, so this load
            // counts as failed.
            return onSubtitlesUnavailable(DID_SERVER_PROVIDE_SUBTITLES);
        }

        mSubtitlePluginResponseHolder.setPluginAvailability(PluginLoadStatus.Availability.AVAILABLE);

        // The download action needs the context and list before it becomes the next action.
        mDownloadAction.init(getPluginContext());
        mDownloadAction.setSubtitleList(allTracks);
        setNextAction(mDownloadAction);

        // Runs only after the download action is queued. Listeners learn which languages are
        // supported, not which have finished downloading.
        notifyAvailableLanguages(subtitlesLanguageSet, forcedNarrativeLanguageSet);

        return createSuccessfulResult("Got list of subtitles by language");
    }

    /**
     * true gives "No valid subtitles found for title" and a failed result. false gives "No
     * subtitles found for title" and a successful one. Both mark the plugin unavailable and report
     * empty language sets.
     */
    private ContentPluginActionResult onSubtitlesUnavailable(final boolean validSubtitlesExpected) {
        final String errorMsg = String.format("No%s subtitles found for title",
                validSubtitlesExpected ? " valid" : "");
        DLog.logf(errorMsg);
        mSubtitlePluginResponseHolder.setPluginAvailability(PluginLoadStatus.Availability.UNAVAILABLE);
        mSubtitlePluginResponseHolder.transitionToCancelled(PluginLoadStatus.CancellationReason.CONTENT_UNAVAILABLE);
        notifyAvailableLanguages(NO_SUBTITLES, NO_SUBTITLES);
        // If we expected valid subtitles, we failed; otherwise, we got what we were actually hoping
        // for -- no valid subtitles
        return validSubtitlesExpected
                ? createFailedResult(errorMsg)
                : createSuccessfulResult(errorMsg);
    }

    private void notifyAvailableLanguages(final ImmutableSet<SubtitleLanguage> subtitlesLanguageSet,
                                          final ImmutableSet<SubtitleLanguage> forcedNarrativeLanguageSet) {
        // Read once so the null check and the call use the same reference.
        final LanguageSupportedListener listener = mLanguageSupportedListener;
        if (listener != null) {
            listener.onLanguagesAvailable(
                    subtitlesLanguageSet, forcedNarrativeLanguageSet);
        }
    }

    /**
     * @return The number of subtitles in {@code mSubtitles} that are not forced narratives.
     */
    @Deprecated
    private int getSubtitleLanguageCount() {
        // Counts every non-forced entry in the raw list, including malformed and duplicate ones.
        int count = 0;
        for (final Subtitle subtitle : mSubtitles) {
            if (!subtitle.isForcedNarrative()) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Splits the raw list into accepted forced narratives and accepted regular subtitles, keeping
     * list order. A track is dropped if its language code or display name is null or empty, or if
     * its language was already accepted.
     */
    private SubtitleProcessingResult processSubtitles() {
        final ImmutableList.Builder<Subtitle> forcedNarrativesBuilder = ImmutableList.builder();
        final ImmutableList.Builder<Subtitle> subtitlesBuilder = ImmutableList.builder();
        final ImmutableSet.Builder<SubtitleLanguage> duplicateLanguagesBuilder = ImmutableSet.builder();

        int numMalformedResponses = 0;
        final Set<SubtitleLanguage> languageSet = Sets.newHashSet();
        for (final Subtitle subtitle : mSubtitles) {
            // Malformed tracks are skipped before a SubtitleLanguage is built from them. Only
            // non-forced ones are counted as malformed.
            if (Strings.isNullOrEmpty(subtitle.getLanguageCode()) || Strings.isNullOrEmpty(subtitle.getDisplayName()) ) {
                DLog.warnf("No language code/display name available for subtitle");
                // Count malformed media track if the track is not forced narrative.
                if (!subtitle.isForcedNarrative()) {
                    ++numMalformedResponses;
                }
                continue;
            }

            final SubtitleLanguage language = new SubtitleLanguage(subtitle);
            // The first track of a language wins. One set serves both kinds, so whether a forced
            // and a regular track of one language collide depends on SubtitleLanguage equality.
            if (!languageSet.add(language)) {
                DLog.logf("Skipping subtitles for %s. It is a duplicate", language);

                if (!subtitle.isForcedNarrative()) {
                    // Only regular tracks are reported as duplicates. The set builder keeps each
                    // language once, however often it repeats.
                    duplicateLanguagesBuilder.add(language);
                }

                continue;
            }

            // This marks the subtitle to be downloaded and used later by the playback client
            if (subtitle.isForcedNarrative()) {
                forcedNarrativesBuilder.add(subtitle);
            } else {
                subtitlesBuilder.add(subtitle);
            }
        }

        // Create the object for passing the results along.
        return new SubtitleProcessingResult(forcedNarrativesBuilder.build(),
                subtitlesBuilder.build(),
                duplicateLanguagesBuilder.build(),
                numMalformedResponses);
    }


    /**
     * Contains all of the state about what subtitles were successfully processed throughout the
     * whole process of evaluating the subtitles the service declared as supported.
     */
    private static class SubtitleProcessingResult {
        /**
         * The two track lists never share an entry, and neither holds a malformed or duplicate
         * track.
         */
        public final ImmutableList<Subtitle> mForcedNarratives;
        public final ImmutableList<Subtitle> mSubtitles;
        public final ImmutableSet<SubtitleLanguage> mDuplicateLanguages;
        public final int mNumMalformedResponses;

        public SubtitleProcessingResult(
                final ImmutableList<Subtitle> forcedNarratives,
                final ImmutableList<Subtitle> subtitles,
                final ImmutableSet<SubtitleLanguage> duplicateLanguages,
                final int numMalformedResponses){
            mForcedNarratives = forcedNarratives;
            mSubtitles = subtitles;
            mDuplicateLanguages = duplicateLanguages;
            mNumMalformedResponses = numMalformedResponses;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("acceptedSubtitles", mSubtitles)
                    .add("acceptedNarratives", mForcedNarratives)
                    .add("duplicatedLanguages", mDuplicateLanguages)
                    .add("numMalformedResponses", mNumMalformedResponses)
                    .toString();
        }
    }

}
