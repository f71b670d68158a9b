/*
 * Shows a text summary of the active playback's diagnostics in a TextView, drawn white on black.
 * Each time the collector reports an update through diagnosticDataUpdated, it rebuilds the whole
 * text from the collector, the session context, device resources and the playback config.
 * updateScreenDebugMessage gathers CDN and throughput, manifest type, video and audio quality,
 * buffering, memory, frame drops, schemes, content details, beta status, device profile,
 * heuristics settings, device model and current URL. The nested TextBuilder joins the non-empty
 * pieces with " | ". Between updates the view keeps only the injected device resources and config.
 */
package com.amazon.avod.playback.smoothstream.diagnostics;

import static com.google.common.base.Preconditions.checkNotNull;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.widget.TextView;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.content.urlvending.ContentUrlSelector;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.playback.capability.DeviceResources;
import com.amazon.avod.util.BetaConfig;
import com.amazon.avod.util.CastUtils;
import com.amazon.avod.util.DataUnit;
import com.google.common.base.Strings;

import java.util.Locale;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Displays diagnostics information about the currently active playback as text.
 */
class SmoothStreamDiagnosticTextView extends TextView implements DiagnosticUpdateListener {
    private static final float TEXTSIZE_SMALL = 11f;
    /**
     * Matches text of the form A--B_C, where each part has no whitespace; group 1 is A and group 2
     * is B.
     */
    private static final Pattern MIYAGI_INFO_REGEX = Pattern.compile("(\\S+)--(\\S+)_\\S+");
    /**
     * This is passed to setAlpha, so the whole view, text as well as background, is drawn at half
     * opacity.
     */
    private static final float BACKGROUND_ALPHA = 0.5f;

    private final DeviceResources mDeviceResources;
    private final SmoothStreamingPlaybackConfig mConfig;

    public SmoothStreamDiagnosticTextView(@Nonnull final Context context) {
        // Binds the shared DeviceResources instance and the config singleton; the package-private
        // constructor below takes both as arguments instead.
        this(context, DeviceResources.getInstance(), SmoothStreamingPlaybackConfig.INSTANCE);
    }

    SmoothStreamDiagnosticTextView(@Nonnull final Context context,
                                   @Nonnull final DeviceResources deviceResources,
                                   @Nonnull final SmoothStreamingPlaybackConfig config) {
        // A null argument fails at once with a NullPointerException naming that argument, before
        // any styling is applied.
        super(checkNotNull(context, "context"));
        mDeviceResources = checkNotNull(deviceResources, "deviceResources");
        mConfig = checkNotNull(config, "config");

        setTextColor(Color.WHITE);
        setBackgroundColor(Color.BLACK);
        setAlpha(BACKGROUND_ALPHA);
        setTextSize(TEXTSIZE_SMALL);
    }

    @Override
    public void diagnosticDataUpdated(@Nonnull final DiagnosticDataCollector collector) {
        // Each update replaces the entire text; nothing from the previous update is kept.
        checkNotNull(collector, "collector");
        updateScreenDebugMessage(collector);
    }

    private void updateScreenDebugMessage(@Nonnull final DiagnosticDataCollector collector) {
        final ContentSessionContext ssContext = collector.getContext();
        // Only two manifest types are reported, so any URL that is not recognised as DASH is
        // labelled "smooth".
        final String manifestUrlType = ContentUrl.isDashUrl(ssContext.getContentUrl()) ? "dash" : "smooth";
        // Use the latest switched CDN if any, otherwise the CDN of the content URL
        final String cdnName = collector.getCdnSwitchedDataPoints().isEmpty()
                ? ssContext.getContentUrl().getCdnName()
                : collector.getCdnSwitchedDataPoints().last().getNewCdn();

        final ContentUrlSelector contentUrlSelector = ssContext.getContentUrlSelector();
        // Without a URL selector this segment is the empty string, and TextBuilder then leaves it
        // out entirely.
        final String url = (contentUrlSelector == null) ? "" : contentUrlSelector.getCurrentContentUrl().getUrl();
        final StreamIndex videoStreamIndex = ssContext.getStreamSelections().getVideoStream();
        final StreamIndex audioStreamIndex = ssContext.getStreamSelections().getAudioStream();
        final int videoBitrate = collector.getLastVideoBitrate();
        final int audioBitrate = collector.getLastAudioBitrate();

        // Looks up the quality level at each stream's consumption head for the last bitrate the
        // collector reported; getVideoStringFormat repeats this same lookup internally.
        final QualityLevel videoQualityLevel =
                videoStreamIndex.getQualityLevelGreaterThanEqual(ssContext.getState().getConsumptionHead(videoStreamIndex.getIndex()), videoBitrate);
        final QualityLevel audioQualityLevel =
                audioStreamIndex.getQualityLevelGreaterThanEqual(ssContext.getState().getConsumptionHead(audioStreamIndex.getIndex()), audioBitrate);

        // Each append writes its piece followed by " | " and skips null or empty pieces, so the
        // result ends with the joiner, e.g. "a | b | ".
        final String streamTypeString =
                new TextBuilder(" | ")
                    .append(ssContext.getContent())
                    .append(ssContext.getSessionType())
                    .append(getCdnInfo(cdnName, collector))
                    .append(manifestUrlType)
                    .append(
                            getVideoStringFormat(
                                    videoQualityLevel,
                                    videoStreamIndex,
                                    ssContext.getState().getConsumptionHead(videoStreamIndex.getIndex()),
                                    videoBitrate,
                                    collector.getFramesPerSecond(),
                                    mDeviceResources))
                    .append(
                            getAudioStringFormat(
                                    audioQualityLevel,
                                    audioStreamIndex,
                                    ssContext.getState().getConsumptionHead(audioStreamIndex.getIndex()),
                                    audioBitrate))
                    .append(getBufferingStringFormat(collector.getBufferingCount()))
                    .append(getMemoryStringFormat())
                    .append(getNativeMemoryStringFormat())
                    .append(getFrameDropMetrics(collector))
                    .append(getRendererDrmSchemeString(collector))
                    .append(getContentRelatedInfo(collector))
                    .append(getBetaStatusString())
                    .append(appendProfileName(mDeviceResources.getDeviceProfileName()))
                    .append(getHeuristicInfo(ssContext, mDeviceResources))
                    .append(getDeviceCanonicalModel())
                    .append(url)
                    .toString();

        setText(streamTypeString);
        invalidate(); // invalidate required to show the updated texts. Will cause the View to redraw.
    }

    @Nonnull
    private String getCdnInfo(final String cdn, @Nonnull final DiagnosticDataCollector collector) {
        final TreeSet<DiagnosticDataPoint> dataPoints = collector.getDiagnosticDataPoints();
        if (dataPoints.isEmpty()) {
            // Before any sample exists, rate and latency show as dashes, e.g. " cdnA (- Kbps, -
            // ms)".
            return String.format(Locale.getDefault(), " %s (- Kbps, - ms)", cdn);
        }

        // Only the newest sample, the last element in the set's ordering, is shown.
        final DiagnosticDataPoint latestDataPoint = dataPoints.last();

        final long downloadBitRateInKbps = (long) DataUnit.BITS.toKiloBits(latestDataPoint.getDownloadRate());
        // TimeUnit truncates toward zero, so 250,400,000 ns becomes 250 ms.
        final long latencyInMs = TimeUnit.NANOSECONDS.toMillis(latestDataPoint.getLatencyInNanos());

        return String.format(Locale.getDefault(), " %s (%s Kbps, %s ms)", cdn, downloadBitRateInKbps, latencyInMs);
    }

    static String appendProfileName(@Nullable final String deviceProfileName) {
        // A null or empty name gives "", which TextBuilder skips. Otherwise the text carries its
        // own leading "| ", so the output reads "... | | profile | ".
        return Strings.isNullOrEmpty(deviceProfileName) ? "" : String.format("| %s", deviceProfileName);
    }

    @Nonnull
    private String getDeviceCanonicalModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    @Nonnull
    static String getHeuristicInfo(@Nonnull final ContentSessionContext ssContext, @Nonnull final DeviceResources deviceResources) {
        checkNotNull(deviceResources, "deviceResources");
        final Heuristics heuristics = checkNotNull(ssContext, "context").getHeuristics();
        // Without heuristics the id is "NA". That matches no pattern and has no underscore, so the
        // version shows "NA" and the cluster stays "Legacy".
        final String settingsId = (heuristics != null) ? heuristics.getSettingsId() : "NA";

        String miyagiVersion;
        String clusterVersion = "Legacy";
        final Matcher matcher = MIYAGI_INFO_REGEX.matcher(settingsId);
        // find() accepts a match anywhere in the id. For "abc--def_ghi" the version is "abc" and
        // the cluster is "def".
        if (matcher.find()) {
            // Determine Miyagi and Cluster information
            miyagiVersion = matcher.group(1);
            if (matcher.groupCount() > 1 && !Strings.isNullOrEmpty(matcher.group(2))) {
                clusterVersion = matcher.group(2);
            }
        } else {
            // Determine Miyagi information
            miyagiVersion = settingsId.split("_")[0];
        }

        // Uses its own ", " joiner, so this segment ends with ", " before the outer TextBuilder
        // adds " | ".
        return new TextBuilder(", ")
            .append(String.format("Heuristics: %s", deviceResources.getHeuristicAlgorithm()))
            .append(String.format("Miyagi: %s", miyagiVersion))
            .append(String.format("Cluster: %s", clusterVersion))
            .append(String.format("Timeout: %s", deviceResources.getTimeoutStrategy().toLowerCase()))
            .append(String.format("Review: %s", deviceResources.getReviewProgressStrategy().toLowerCase()))
            .toString();
    }

    @Nonnull
    private String getContentRelatedInfo(@Nonnull final DiagnosticDataCollector collector) {
        // Live content also shows the delay behind live and the manifest's minimum update period.
        // It adds the configured threshold, converted from milliseconds to seconds through
        // TimeSpan, and the legacy refresh flag. Other content types show only the enum name.
        if (ContentType.isLive(mDeviceResources.getContentType())) {
            return String.format(Locale.getDefault(),
                    "%s (DBL: %d, MinUpdPeriod: manifest %d /config %d, RefreshForLegacy: %s)",
                    mDeviceResources.getContentType().name(),
                    mDeviceResources.getDelayBehindLiveHeadInSeconds(),
                    mDeviceResources.getMinimumUpdatePeriodInSeconds(),
                    TimeSpan.fromMilliseconds(mConfig.getMinUpdatePeriodToEnableManifestRefreshThresholdMillis()).getTotalSeconds(),
                    Boolean.toString(mConfig.getMultiPeriodManifestSupportForLegacyLiveStreamsEnabled()));
        }
        return mDeviceResources.getContentType().name();
    }

    @Nonnull
    private static String getRendererDrmSchemeString(@Nonnull final DiagnosticDataCollector collector) {
        final String rendererScheme = collector.getRendererScheme();
        final String drmScheme = collector.getDrmScheme();

        // A missing scheme prints as empty text rather than "null", e.g. "Renderer Scheme:  | Drm
        // Scheme: X".
        return String.format(
                "Renderer Scheme: %s | Drm Scheme: %s",
                rendererScheme == null ? "" : rendererScheme,
                drmScheme == null ? "" : drmScheme);
    }

    private static String getBufferingStringFormat(final int bufferingCount) {
        return String.format("Buffering count: %s", bufferingCount);
    }

    private static String getVideoStringFormat(
            final QualityLevel videoQualityLevel,
            final StreamIndex videoStreamIndex,
            final int playhead,
            final int videoBitrate,
            final double framesPerSecond,
            @Nonnull final DeviceResources deviceResources) {
        // Looks up the level again with the same arguments and casts it to a video level; when
        // this yields null the segment is just "V: Invalid quality".
        final VideoQualityLevel qualityLevel =
                CastUtils.castTo(videoStreamIndex.getQualityLevelGreaterThanEqual(playhead, videoBitrate), VideoQualityLevel.class);
        if (qualityLevel == null) {
            return "V: Invalid quality";
        }
        // Example output: "V: avc1 5913 kbps (4/14) 1920x1080 SDR 23.976 fps " followed by the
        // device's tunneled-playback text.
        return String.format(Locale.getDefault(), "V: %s %dx%d %s %.3f fps %s",
                getQualityStringFormat(videoQualityLevel, videoStreamIndex, playhead, videoBitrate),
                qualityLevel.getMaxWidth(),
                qualityLevel.getMaxHeight(),
                videoStreamIndex.isHdr() ? "HDR" : "SDR",
                framesPerSecond,
                deviceResources.getTunneledPlaybackInfo());
    }

    private static String getAudioStringFormat(
            final QualityLevel audioQualityLevel,
            final StreamIndex audioStreamIndex,
            final int playhead,
            final int audioBitrate) {
        return String.format("A: %s", getQualityStringFormat(audioQualityLevel, audioStreamIndex, playhead, audioBitrate));
    }

    /**
     * @return 'fourCC bitrate (level/cap)', such as: 'avc1 5913 kbps (4/14)'
     */
    private static String getQualityStringFormat(
        final QualityLevel qualityLevel, final StreamIndex streamIndex, final int playhead, final int bitRate
    ) {
        // Integer division drops the remainder, so a bitrate of 5913400 prints as 5913. The pair
        // is the 1-based rank from findIndex over the number of sorted levels at the playhead.
        return String.format(Locale.getDefault(), "%s %d kbps (%d/%d)",
                qualityLevel.getFourCC(),
                bitRate / 1000,
                findIndex(streamIndex, playhead, qualityLevel),
                streamIndex.getSortedQualityLevels(playhead).length);
    }

    private static int findIndex(
        final StreamIndex streamIndex,
        final int playhead,
        final QualityLevel videoQualityLevel
    ) {
        // Compares by reference, not equals, so only the exact instance in the sorted array
        // matches. When none does the result is -1, shown as "(-1/N)".
        for (int i = 0; i < streamIndex.getSortedQualityLevels(playhead).length; ++i) {
            if (videoQualityLevel == streamIndex.getSortedQualityLevels(playhead)[i]) {
                // Plus one, because we want to display the quality levels that start with 1 instead of 0.
                return ++i;
            }
        }
        return -1;
    }

    public String getMemoryStringFormat() {
        // DeviceResources reports both values already in MB; they are printed with two decimals.
        return String.format(Locale.getDefault(),
                "Java heap: %.2f MB / %.2f MB",
                mDeviceResources.getCurrentApplicationMemoryUsageInMB(),
                mDeviceResources.getApplicationMaxHeapSizeMaxHeapSizeInMB());
    }

    public String getNativeMemoryStringFormat() {
        // Native heap sizes arrive in bytes and are converted with DataUnit before being
        // formatted.
        return String.format(Locale.getDefault(),
                "Native heap: %.2f MB / %.2f MB",
                DataUnit.BYTES.toMegaBytes(mDeviceResources.getNativeHeapUsedSizeInBytes()),
                DataUnit.BYTES.toMegaBytes(mDeviceResources.getNativeHeapMaxSizeInBytes()));
    }

    public String getBetaStatusString() {
        // Prints the boolean directly, e.g. "Beta Status: true".
        return "Beta Status: " + BetaConfig.getInstance().isInternalBeta();
    }

    public String getFrameDropMetrics(final DiagnosticDataCollector collector) {
        // Decoder and renderer drop totals are summed into a single count.
        return String.format(Locale.getDefault(),
                "Frames Dropped: %d",
                collector.getTotalDecoderDroppedCount() + collector.getTotalRendererDroppedCount());
    }

    /**
     * Small text builder that uses a joiner string between non-null/non-empty appended strings.
     */
    private static class TextBuilder {
        /**
         * Each accepted piece is written followed by the joiner, so a non-empty result always ends
         * with it; nothing is ever trimmed.
         */
        private final StringBuilder sb = new StringBuilder();
        private final String mJoiner;

        TextBuilder(@Nonnull final String joiner) {
            mJoiner = checkNotNull(joiner, "joiner");
        }

        @Nonnull
        TextBuilder append(@Nullable final Object obj) {
            // Objects are converted with toString; a null object or an empty string adds nothing,
            // not even a joiner.
            final String s = obj != null ? obj.toString() : null;
            if (!Strings.isNullOrEmpty(s)) {
                sb.append(s).append(mJoiner);
            }
            return this;
        }

        @Nonnull
        @Override
        public String toString() {
            return sb.toString();
        }
    }
}
