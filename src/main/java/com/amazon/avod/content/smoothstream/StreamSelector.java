package com.amazon.avod.content.smoothstream;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.dash.quality.audioselection.AudioFormatBasedStreamAndQualitySelector;
import com.amazon.avod.content.dash.quality.audioselection.AudioStreamAndQualityPair;
import com.amazon.avod.content.dash.quality.audioselection.AudioStreamAndQualitySelector;
import com.amazon.avod.content.dash.quality.audioselection.AudioTrackIdBasedStreamAndQualitySelector;
import com.amazon.avod.content.dash.quality.audioselection.FixedAudioStreamAndQualitySelector;
import com.amazon.avod.content.dash.quality.audioselection.NetworkHistoryAudioStreamAndQualitySelector;
import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.content.smoothstream.manifest.AudioQualityLevel;
import com.amazon.avod.content.smoothstream.manifest.Manifest;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.StreamTypeComparator;
import com.amazon.avod.content.smoothstream.storage.FileBackedContentStore;
import com.amazon.avod.content.smoothstream.storage.singlefile.ByteRange;
import com.amazon.avod.content.smoothstream.storage.singlefile.DownloadContentStatus;
import com.amazon.avod.content.smoothstream.storage.singlefile.JsonDownloadContentStatus;
import com.amazon.avod.content.smoothstream.storage.singlefile.MediaFileStatus;
import com.amazon.avod.content.smoothstream.storage.singlefile.SingleFileStoreUtils;
import com.amazon.avod.content.urlvending.AudioTrackUtils;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.framework.network.NetworkHistoryManager;
import com.amazon.avod.media.playback.internal.config.MediaQualityConfig;
import com.amazon.avod.media.playback.support.DeviceCapabilityDetector;
import com.amazon.avod.util.DLog;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Selects streams for playback based on content type.
 */
public class StreamSelector {

    /**
     * Stream type comparator used to order streams by type.
     */
    private static final StreamTypeComparator STREAM_TYPE_COMPARATOR =  new StreamTypeComparator();
    /**
     * Stores the fragment store used to check whether downloaded audio fragments are present on
     * disk.
     */
    private final FileBackedContentStore mFilebackedContentStore;
    private final SmoothStreamingPlaybackConfig mSmoothStreamingPlaybackConfig;
    private final DeviceCapabilityDetector mDeviceCapabilityDetector;
    private final MediaQualityConfig mQualityConfig;

    /**
     * Uses the shared MediaQualityConfig.INSTANCE for the audio bitrate cap.
     */
    public StreamSelector(
            @Nonnull final FileBackedContentStore fileBackedContentStore,
            @Nonnull final SmoothStreamingPlaybackConfig smoothStreamingPlaybackConfig,
            @Nonnull final DeviceCapabilityDetector deviceCapabilityDetector) {
        this(fileBackedContentStore, smoothStreamingPlaybackConfig, deviceCapabilityDetector, MediaQualityConfig.INSTANCE);
    }

    /**
     * Package-private so a different MediaQualityConfig can be supplied; every argument must be
     * non-null or the constructor throws NullPointerException.
     */
    StreamSelector(
            @Nonnull final FileBackedContentStore fileBackedContentStore,
            @Nonnull final SmoothStreamingPlaybackConfig smoothStreamingPlaybackConfig,
            @Nonnull final DeviceCapabilityDetector deviceCapabilityDetector,
            @Nonnull final MediaQualityConfig mediaQualityConfig) {
        mFilebackedContentStore = Preconditions.checkNotNull(fileBackedContentStore, "fileBackedContentStore");
        mSmoothStreamingPlaybackConfig = Preconditions.checkNotNull(smoothStreamingPlaybackConfig, "smoothStreamingPlaybackConfig");
        mDeviceCapabilityDetector = Preconditions.checkNotNull(deviceCapabilityDetector, "deviceCapabilityDetector");
        mQualityConfig = Preconditions.checkNotNull(mediaQualityConfig, "mediaQualityConfig");
    }

    /**
     * Selects streams for playback based on input parameters.
     *
     * @param enableAdaptiveAudioBitrate
     *          enables adaptive audio bitrate selection
     * @param manifest
     *          {@link Manifest} used for stream selection
     * @param contentSessionType
     *          indicates the type of content session
     * @param preferredAudioFormat
     *          preferred audio format
     * @param preferredAudioLanguage
     *          preferred audio language
     * @param audioTrackIds
     *          audio track id list
     * @param preferredAudioTrackId
     *           preferred audio track id
     * @param networkHistoryManager
     *         {@link NetworkHistoryManager} for looking up network history for adaptive selection
     * @param heuristics
     *         {@link Heuristics} for looking up network history for adaptive selection
     * @param startAudioBitrateSelectionMode
     *         Config for start audio bitrate selection mode: fixed, audio format based, or network history based
     * @param storagePath
     *          {@link File} with the path to be used for storage during playback
     * @param downloadSessionKey
     *          Optional {@link String} with the download session key associated with the playback. If not associated with a download, null can be used
     * @param playableContent
     *          {@link PlayableContent} with the content used for playback during this session
     * @param mediaQuality
     *          {@link MediaQuality} with the audio quality for this session
     * @return StreamSelections containing the selected streams for playback
     * @throws ContentException
     *          thrown if the streams are not actually available or in the manifest
     */
    public StreamSelections selectStreams(
            final boolean enableAdaptiveAudioBitrate,
            @Nonnull final Manifest manifest,
            @Nonnull ContentSessionType contentSessionType,
            @Nonnull AudioFormat preferredAudioFormat,
            @Nullable String preferredAudioLanguage,
            @Nonnull List<String> audioTrackIds,
            @Nullable String preferredAudioTrackId,
            @Nonnull final NetworkHistoryManager networkHistoryManager,
            @Nullable final Heuristics heuristics,
            @Nonnull final StartAudioBitrateSelectionMode startAudioBitrateSelectionMode,
            @Nullable File storagePath,
            @Nullable String downloadSessionKey,
            @Nonnull PlayableContent playableContent,
            @Nonnull MediaQuality mediaQuality) throws ContentException {
        Preconditions.checkNotNull(manifest, "manifest");
        Preconditions.checkNotNull(contentSessionType, "contentSessionType");
        Preconditions.checkNotNull(preferredAudioFormat, "audioFormat");
        Preconditions.checkNotNull(audioTrackIds, "audioTrackIds");
        Preconditions.checkNotNull(networkHistoryManager, "networkHistoryManager");
        Preconditions.checkNotNull(startAudioBitrateSelectionMode, "startAudioBitrateSelectionMode");
        Preconditions.checkNotNull(playableContent, "playableContent");
        Preconditions.checkNotNull(mediaQuality, "mediaQuality");

        // The cap is passed to the format-based, track-id-based and network-history selectors; the
        // FIXED selector ignores it and takes its bitrate from the playback config.
        final int maxSupportedAudioBitrate = mQualityConfig.getAudioBitrateCap(mediaQuality);
        // Can throw ContentException before anything is logged or selected.
        final String preferredAudioFourCC = convertAudioFormatToFourCC(preferredAudioFormat);
        final String debugSelectionStr = getSelectionParamString(maxSupportedAudioBitrate, startAudioBitrateSelectionMode, contentSessionType, mediaQuality, manifest);
        DLog.logf(String.format(Locale.US, "Selecting streams with following parameters: %s", debugSelectionStr));
        // Every case returns or throws, so no branch falls through into the next.
        switch (contentSessionType) {
            case LIVE_CACHE:
            case STREAMING:
                // With adaptive audio bitrate off, startAudioBitrateSelectionMode is ignored and
                // format-based selection is always used.
                if (!enableAdaptiveAudioBitrate) {
                    return selectStreamsWithAudioStreamAndQualitySelectorSelector(
                            manifest,
                            preferredAudioFormat,
                            preferredAudioLanguage,
                            preferredAudioTrackId,
                            new AudioFormatBasedStreamAndQualitySelector(maxSupportedAudioBitrate, preferredAudioFourCC),
                            debugSelectionStr);
                }
                switch (startAudioBitrateSelectionMode) {
                    case AUDIO_FORMAT_BASED:
                        return selectStreamsWithAudioStreamAndQualitySelectorSelector(
                                manifest,
                                preferredAudioFormat,
                                preferredAudioLanguage,
                                preferredAudioTrackId,
                                new AudioFormatBasedStreamAndQualitySelector(maxSupportedAudioBitrate, preferredAudioFourCC),
                                debugSelectionStr);
                    case NETWORK_HISTORY_BASED:
                        // Network-history selection needs both heuristics and their playback
                        // config; if either is absent this throws UnsupportedOperationException,
                        // not ContentException.
                        if (heuristics == null || heuristics.getHeuristicsPlaybackConfig() == null) {
                            throw new UnsupportedOperationException("Should not use NETWORK_HISTORY_BASED without miyagi configurations");
                        }
                        return selectStreamsWithAudioStreamAndQualitySelectorSelector(
                                manifest,
                                preferredAudioFormat,
                                preferredAudioLanguage,
                                preferredAudioTrackId,
                                new NetworkHistoryAudioStreamAndQualitySelector(networkHistoryManager, heuristics, maxSupportedAudioBitrate),
                                debugSelectionStr);
                    case FIXED:
                        return selectStreamsWithAudioStreamAndQualitySelectorSelector(
                                manifest,
                                preferredAudioFormat,
                                preferredAudioLanguage,
                                preferredAudioTrackId,
                                new FixedAudioStreamAndQualitySelector(mSmoothStreamingPlaybackConfig.getFixedStaticAudioBitrate()),
                                debugSelectionStr);
                    // Reached only for a StartAudioBitrateSelectionMode value that has no case
                    // above.
                    default:
                        throw new IllegalArgumentException("Please add more option to switch statement above");
                }
            // The inner switch above returns or throws in every branch, so streaming sessions
            // never reach this case.
            case PROGRESSIVE_PLAYBACK:
            case DOWNLOAD:
                // Progressive playback and download read from local storage, so a null storagePath
                // throws NullPointerException here.
                Preconditions.checkNotNull(storagePath, String.format(Locale.US, "storagePath should not be null for contentSessionType %s", contentSessionType));
                // The config decides whether the selection is based on which audio fragments are
                // already on disk.
                if (mSmoothStreamingPlaybackConfig.enableFragmentBasedAudioStreamSelectionForProgressivePlayback()) {
                    return selectStreamsBasedOnDownloadedAudioFragments(
                            manifest,
                            contentSessionType,
                            preferredAudioFormat,
                            preferredAudioLanguage,
                            audioTrackIds,
                            preferredAudioTrackId,
                            playableContent,
                            storagePath,
                            downloadSessionKey,
                            mediaQuality,
                            debugSelectionStr);
                } else {
                    return selectStreamsWithAudioStreamAndQualitySelectorSelector(
                            manifest,
                            preferredAudioFormat,
                            preferredAudioLanguage,
                            preferredAudioTrackId,
                            new AudioTrackIdBasedStreamAndQualitySelector(audioTrackIds, maxSupportedAudioBitrate, preferredAudioFourCC),
                            debugSelectionStr);
                }
            // Content cache sessions ignore the adaptive flag and the start mode.
            case CONTENT_CACHE:
                return selectStreamsWithAudioStreamAndQualitySelectorSelector(
                        manifest,
                        preferredAudioFormat,
                        preferredAudioLanguage,
                        preferredAudioTrackId,
                        new AudioFormatBasedStreamAndQualitySelector(maxSupportedAudioBitrate, preferredAudioFourCC),
                        debugSelectionStr);
            default:
                throw new IllegalArgumentException(String.format("Invalid contentSessionType: %s", contentSessionType));
        }
    }

    /**
     * Builds the log text, for example "Audio bitrate cap 128000, FIXED, STREAMING, mediaQuality
     * HIGH, Manifest[...]". Each stream is written as "type-fourCC{...}", with its bitrates joined
     * by ';' in the order returned by getSortedQualityLevels(0). For example, bitrates 64000 and
     * 128000 give "{64000;128000}".
     */
    private String getSelectionParamString(
        final int maxSupportedAudioBitrate,
        final StartAudioBitrateSelectionMode startAudioBitrateSelectionMode,
        final ContentSessionType contentSessionType,
        final MediaQuality mediaQuality,
        final Manifest manifest)
    {
        final StringBuilder builder = new StringBuilder();

        final Joiner bitrateJoiner = Joiner.on(";");
        builder.append(String.format(Locale.US, "Audio bitrate cap %d, %s, %s, mediaQuality %s, ",
                maxSupportedAudioBitrate, startAudioBitrateSelectionMode, contentSessionType, mediaQuality));

        builder.append("Manifest[");
        for (final StreamIndex streamIndex : manifest.getStreams()) {
            builder.append(String.format(Locale.US, "%s-%s", streamIndex.getType(), streamIndex.getFourCC()));
            builder.append("{");
            final List<Integer> bitrates = Lists.newArrayList();
            final QualityLevel[] orderedQualityLevels = streamIndex.getSortedQualityLevels(0);
            for (final QualityLevel qualityLevel : orderedQualityLevels) {
                bitrates.add(qualityLevel.getBitrate());
            }
            builder.append(bitrateJoiner.join(bitrates));
            builder.append("}");
        }
        builder.append("]");

        return builder.toString();
    }

    /**
     * Collects every audio quality level that has data on disk, whether as a fragment in the store
     * or as a complete single-file download. Unlike the other paths, these pairs are not filtered
     * by language, audio format or device codecs. If nothing is found, it falls back to
     * format-based or track-id-based selection.
     */
    @Nonnull
    private StreamSelections selectStreamsBasedOnDownloadedAudioFragments(
            @Nonnull final Manifest manifest,
            @Nonnull ContentSessionType contentSessionType,
            @Nonnull AudioFormat preferredAudioFormat,
            @Nullable String preferredAudioLanguage,
            @Nonnull List<String> audioTrackIds,
            @Nullable String preferredAudioTrackId,
            @Nonnull PlayableContent playableContent,
            @Nonnull File storagePath,
            @Nullable String downloadSessionKey,
            @Nonnull MediaQuality mediaQuality,
            @Nonnull final String debugSelectionStr) throws ContentException {

        List<AudioStreamAndQualityPair> audioStreamAndQualityPairs = new ArrayList<>();
        final String downloadStatusFilePath = SingleFileStoreUtils.buildDownloadStatusFilePath(storagePath);
        DownloadContentStatus downloadContentStatus;
        try {
            // Any IOException while reading the status file is surfaced as a DISK_ERROR
            // ContentException.
            downloadContentStatus = JsonDownloadContentStatus.fromFileOrNew(downloadStatusFilePath);
        } catch (IOException e) {
            throw new ContentException(ContentException.ContentError.DISK_ERROR, String.format("Cannot load download status file because %s", e.getMessage()));
        }
        // find all the audio streams which have some fragments downloaded.
        List<StreamIndex> streamIndexes = Lists.newArrayList(manifest.getStreams());
        // Sorting fixes the order of the collected pairs, which decides the default initial pair
        // when no track id matches.
        Collections.sort(streamIndexes, STREAM_TYPE_COMPARATOR);
        for (StreamIndex streamIndex : streamIndexes) {
            if (!streamIndex.isAudio()) {
                continue;
            }

            for (QualityLevel qualityLevel : streamIndex.getSortedQualityLevels(0)) {
                // A quality level counts as downloaded when its chunk 0 fragment is available in
                // the store.
                SmoothStreamingURI ssURI = new SmoothStreamingURI(streamIndex, qualityLevel, 0, false);
                if (mFilebackedContentStore.isFragmentAvailable(contentSessionType,
                        storagePath,
                        playableContent,
                        downloadSessionKey,
                        ssURI)) {
                    audioStreamAndQualityPairs.add(new AudioStreamAndQualityPair(streamIndex, (AudioQualityLevel) qualityLevel));
                }

                // For byte range (single file) storage, also accept the quality level when the stored status
                // matches its bitrate and the file size reaches the end of the last chunk's byte range.
                final int lastChunkNumber = streamIndex.getNumChunks() - 1;
                final SmoothStreamingURI left = new SmoothStreamingURI(streamIndex, qualityLevel, lastChunkNumber, false);
                // Only URIs that carry a Range header, meaning byte range single-file storage, get
                // the metadata check.
                if (left.getDownloadHeaders().containsKey("Range")) {

                    // retrieve part file metadata and check if bitrate in metadata file is equal to the bitrate of the current stream.
                    final MediaFileStatus mediaFileStatus = downloadContentStatus.getMediaFileStatus(SingleFileStoreUtils.getFileNameFromSSU(left));
                    final ByteRange byteRange = ByteRange.fromSmoothStreamingURI(left);
                    // The range end is inclusive, so a last chunk ending at byte 999 requires a
                    // 1000-byte file.
                    final long uptoByte = byteRange.getEnd() + 1;
                    // The size must match exactly: a file that is partly written or longer than
                    // expected is not accepted, and neither is one recorded at a different
                    // bitrate.
                    if (mediaFileStatus != null
                            && mediaFileStatus.getBitrate() == left.getQualityLevel().getBitrate()
                            && mediaFileStatus.getFileSizeBytes() == uptoByte) {
                        audioStreamAndQualityPairs.add(new AudioStreamAndQualityPair(streamIndex, (AudioQualityLevel) qualityLevel));
                    }
                }
            }
        }

        // The initial pair is the one matching preferredAudioTrackId, or the first collected pair.
        if (audioStreamAndQualityPairs.size() > 0) {
            return new StreamSelections(manifest.getVideoStream(),
                    getAudioStreamAndQualityPairForAudioTrackId(preferredAudioTrackId, audioStreamAndQualityPairs),
                    audioStreamAndQualityPairs,
                    manifest.getSubtitleStream(),
                    debugSelectionStr);
        }

        // if we cannot find any audio fragments downloaded, then fallback to choose audio representation based on audio format.
        DLog.warnf("Cannot find any downloaded audio fragment for audioLang:%s, fallback to audio format based selection", preferredAudioLanguage);
        // The cap and the FourCC are recomputed here because only the fallback selectors need
        // them.
        final int maxSupportedAudioBitrate = mQualityConfig.getAudioBitrateCap(mediaQuality);
        final String preferredAudioFourCC = convertAudioFormatToFourCC(preferredAudioFormat);
        return selectStreamsWithAudioStreamAndQualitySelectorSelector(
                manifest,
                preferredAudioFormat,
                preferredAudioLanguage,
                preferredAudioTrackId,
                audioTrackIds.isEmpty() ? new AudioFormatBasedStreamAndQualitySelector(maxSupportedAudioBitrate, preferredAudioFourCC)
                        : new AudioTrackIdBasedStreamAndQualitySelector(audioTrackIds, maxSupportedAudioBitrate, preferredAudioFourCC),
                debugSelectionStr);
    }

    /**
     * Selects streams for playback based on input parameters using the given audioStreamAndQualitySelector to select audio streams and quality levels.
     *
     * @param manifest
     *          {@link Manifest} used for stream selection
     * @param audioFormat
     *          preferred audio format
     * @param audioLanguage
     *          preferred audio language
     * @param preferredAudioTrackId
     *          preferred audio track id
     * @param audioStreamAndQualitySelector
     *          the {@link AudioStreamAndQualitySelector} to use to select audio streams and quality levels.
     * @return StreamSelections containing the selected streams for playback
     * @throws ContentException
     *          thrown if the streams are not actually available or in the manifest
     */
    @Nonnull
    private StreamSelections selectStreamsWithAudioStreamAndQualitySelectorSelector(
            @Nonnull final Manifest manifest,
            @Nonnull final AudioFormat audioFormat,
            @Nullable final String audioLanguage,
            @Nullable final String preferredAudioTrackId,
            @Nonnull final AudioStreamAndQualitySelector audioStreamAndQualitySelector,
            @Nonnull final String debugSelectionStr) throws ContentException {

        Preconditions.checkNotNull(manifest, "manifest");
        final List<StreamIndex> supportedStreams = getSupportedAudioStreams(manifest, audioFormat, audioLanguage);
        // Throws UNKNOWN_AUDIO_TRACK when no stream survives filtering. Only the first stream is
        // checked for having any quality levels.
        if (supportedStreams.size() == 0 || supportedStreams.get(0).getSortedQualityLevels(0).length == 0) {
            throw new ContentException(ContentException.ContentError.UNKNOWN_AUDIO_TRACK, "No supported audio representation found from manifest");
        }

        // getSupportedAudioStreams returns an ImmutableList, so a mutable copy is needed before
        // sorting.
        final List<StreamIndex> streamIndexes = Lists.newArrayList(supportedStreams);
        Collections.sort(streamIndexes, STREAM_TYPE_COMPARATOR);
        final List<AudioStreamAndQualityPair> audioStreamAndQualityPairs = audioStreamAndQualitySelector.select(streamIndexes);
        // The selector must return at least one pair, or the lookup below throws
        // IllegalStateException.
        final AudioStreamAndQualityPair initialAudioStream = getAudioStreamAndQualityPairForAudioTrackId(preferredAudioTrackId, audioStreamAndQualityPairs);

        return new StreamSelections(manifest.getVideoStream(), initialAudioStream, audioStreamAndQualityPairs, manifest.getSubtitleStream(), debugSelectionStr);
    }

    /**
     * The first pair in list order whose stream has the preferred track id wins. A null id or no
     * match yields the first pair.
     */
    @Nonnull
    private AudioStreamAndQualityPair getAudioStreamAndQualityPairForAudioTrackId(@Nullable String preferredAudioTrackId,
                                                                            @Nonnull List<AudioStreamAndQualityPair> audioStreamAndQualityPairs) {
        Preconditions.checkNotNull(audioStreamAndQualityPairs, "audioStreams");
        // An empty list throws IllegalStateException rather than returning null.
        Preconditions.checkState(audioStreamAndQualityPairs.size() > 0, "audioStreams cannot be empty.");

        AudioStreamAndQualityPair initialStream = null;
        if (preferredAudioTrackId != null) {
            for (AudioStreamAndQualityPair streamAndQuality : audioStreamAndQualityPairs) {
                if (preferredAudioTrackId.equals(streamAndQuality.getAudioStream().getAudioTrackId())) {
                    initialStream = streamAndQuality;
                    break;
                }
            }
        }
        // Fall back to the first pair in sort order when no audio track id matches
        if (initialStream == null) {
            initialStream = audioStreamAndQualityPairs.get(0);
        }
        return initialStream;
    }

    /**
     *
     * @param manifest
     *          {@link Manifest} to get supported audio streams from
     * @param audioFormat
     *          {@link AudioFormat}; only streams with a less than or equal format are kept
     * @param audioLanguage
     *          language to filter streams by
     * @return filtered list of audio streams based on input parameters
     */
    @Nonnull
    public List<StreamIndex> getSupportedAudioStreams (
            @Nonnull final Manifest manifest,
            @Nonnull final AudioFormat audioFormat,
            @Nullable final String audioLanguage) {
        Preconditions.checkNotNull(manifest, "manifest");
        Preconditions.checkNotNull(audioFormat, "audioFormat");

        // The manifest filters first by language and by the codecs the device reports as
        // supported.
        final List<StreamIndex> availableFilteredStreams =
                manifest.getSupportedAudioStreams(audioLanguage, mDeviceCapabilityDetector.getSupportedAudioCodecs());

        // Keeps only streams whose audio format is in the set of formats less than or equal to the
        // requested one. A stream of a higher format is dropped even if the device supports it.
        final ImmutableSet<AudioFormat> withMatchingSupportedFormats = AudioFormat.getLessThanOrEqualFormats(audioFormat);
        final ImmutableList.Builder<StreamIndex> supportedStreamsBuilder = ImmutableList.builder();

        for (final StreamIndex audioStream : availableFilteredStreams) {
            if (withMatchingSupportedFormats.contains(audioStream.getAudioFormat())) {
                supportedStreamsBuilder.add(audioStream);
            }
        }

        // The returned list is immutable.
        return supportedStreamsBuilder.build();
    }

    /**
     * Returns a set of available audio languages for the provided {@link AudioFormat}
     * from the given {@link Manifest}. If the provided audioFormat does not exist in the Manifest
     * the default audio format will be attempted in its place.
     * @param manifest containing information about available languages.
     * @param preferredFormat used to determine what languages exist for this format.
     * @return a {@link Set<String>} containing an entry for each available language for the format.
     *
     * @throws ContentException - from convertAudioFormatToFourCC.
     */
    public Set<String> getManifestAudioLanguages(Manifest manifest, AudioFormat preferredFormat) throws ContentException {

        // Throws ContentException when the format has no FourCC mapping.
        final String preferredFormatFourCC = convertAudioFormatToFourCC(preferredFormat);
        final Set<String> availableLangs = manifest.getAvailableAudioLanguages(preferredFormatFourCC);

        // Fall back to the default audio format when no languages are found for the requested format.
        if (!availableLangs.isEmpty()) {
            return availableLangs;
        }

        // Attempt to fallback to a default format.
        final String defaultAudioFormatName = mSmoothStreamingPlaybackConfig.getAudioStream();
        // The config value is used directly as the format key, without FourCC conversion.
        DLog.logf("Requested audio format %s does not exist in the manifest. Attempting to use default: %s",
                preferredFormatFourCC, defaultAudioFormatName);
        // There is no further fallback, so this set may also be empty.
        return manifest.getAvailableAudioLanguages(defaultAudioFormatName);
    }

    /**
     * Returns a set of available audio languages for any format
     * from the given {@link Manifest}.
     * @param manifest containing information about available languages.
     * @return a {@link Set< String >} containing an entry for each available language.
     */
    public Set<String> getManifestAudioLanguagesAcrossAudioFormats (Manifest manifest) throws ContentException {
        return manifest.getAvailableAudioLanguagesAcrossAudioStreams();
    }

    /**
     * Converts audio format enum to FourCC string representation
     *
     * @param audioFormat
     *          audio format
     * @return the FourCC representation
     * @throws ContentException if the audio format cannot be converted
     */
    @Nonnull
    private static String convertAudioFormatToFourCC(final AudioFormat audioFormat) throws ContentException {
        return AudioTrackUtils.convertAudioFormatToFourCC(audioFormat);
    }
}
