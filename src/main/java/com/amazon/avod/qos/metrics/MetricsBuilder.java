/*
 * Only the ordered attribute map reaches build(), so assigning a public field directly changes
 * nothing that is reported. The event type and the asin are also kept in private fields, and
 * build() hands them to Metrics as its event type and title id. Custom tags stay outside the map
 * until Metrics writes them under customTags. The builder stays usable after build(), and each
 * build() takes a new snapshot of the current state.
 */
package com.amazon.avod.qos.metrics;

import com.amazon.avod.qos.QosReportingTag;
import com.amazon.avod.qos.internal.metrics.Metrics;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Collects the attributes of one QoS event. Each setter keeps its value in the public field and
 * in the attributes under the name it is called by; a null value removes the attribute. {@link #build()} freezes them into
 * {@link Metrics}.
 */
public class MetricsBuilder {
    /**
     * LinkedHashMap keeps keys in first-insertion order. Replacing a value keeps its place, while
     * removing a key and setting it again moves it to the end.
     */
    private final Map<String, Object> mAttributes = new LinkedHashMap<>();
    private String mEventType;
    /**
     * Passed to Metrics as its title id. The titleId setter below writes a separate attribute and
     * never reaches Metrics.getTitleId().
     */
    private String mAsin;
    /**
     * Kept by reference until build(), which copies it, so edits the caller makes to the map
     * before build() are reported.
     */
    private Map<String, QosReportingTag<?>> mCustomTags;

    /**
     * The public fields mirror the last value given to each setter, and nothing in this class
     * reads them. Writing one directly does not reach build().
     */
    public Number adBitrate;
    public String adId;
    public String attributionTag;
    public Number avgBandwidth;
    public Number avgBufferFullness;
    public Number avgDownloadTime;
    public Number avgFragmentBitrate;
    public Number avgFrameRate;
    public Number avgMaxBufferSize;
    public Number avgStreamingFrameRate;
    public Number bufferCount;
    public Number bytesStreamed;
    public String chipset;
    public Number clientHeight;
    public String clientMode;
    public String clientVersion;
    public Number clientWidth;
    public String connectionType;
    public String deliveryType;
    public Number downloadBandwidth;
    public String downloadParameters;
    public String downloadSessionId;
    public Number downshiftCount;
    public Number droppedFrameCount;
    public Number droppedFrames;
    public Number errorCount;
    public String errorMessage;
    public Number errorSeverity;
    public Number eventDuration;
    public String eventSubtype;
    public Number ffCount;
    public String firmwareVersion;
    public String fromAdaptationSet;
    public Number fromBitrate;
    public Number fromTimecode;
    public String language;
    public String manufacturer;
    public Number millisecondsStreamed;
    public String modelName;
    public String newUrlSetId;
    public String note;
    public String operatingSystem;
    public Number pauseCount;
    public Number playbackBufferFullTimeSec;
    public String playbackSettingsId;
    public String primitiveSessionId;
    public String referringUrl;
    public Number rewCount;
    public Number screenResolutionHeight;
    public Number screenResolutionWidth;
    public Number sessionEndTime;
    public Number sessionStartTime;
    public Number signalStrength;
    public String sourceEventType;
    public String sourceSystem;
    public Number stddevBandwidth;
    public Number stddevBufferFullness;
    public Number stddevDownloadTime;
    public Number stddevFragmentBitrate;
    public Number stddevFrameRate;
    public Number stddevMaxBufferSize;
    public Number streamingBitRate;
    public String streamingSessionId;
    public Number timeSpentBuffering;
    public String titleId;
    public String toAdaptationSet;
    public Number toBitrate;
    public Number toTimecode;
    public Number upshiftCount;
    public String url;
    public String urlSetId;
    public String userClickAction;
    public String userWatchSessionId;

    @Nonnull
    private MetricsBuilder put(@Nonnull final String key, @Nullable final Object value) {
        // A null removes the key instead of storing null, which Metrics' ImmutableMap.copyOf would
        // reject. For example, adId("a") followed by adId(null) leaves no adId attribute and a
        // null field.
        if (value == null) {
            mAttributes.remove(key);
        } else {
            mAttributes.put(key, value);
        }
        return this;
    }

    @Nonnull
    public MetricsBuilder eventType(@Nullable final String eventType) {
        mEventType = eventType;
        // The event type is both an ordinary attribute and, through mEventType, the type that
        // Metrics reports by getEventType().
        return put("eventType", eventType);
    }

    @Nonnull
    public MetricsBuilder asin(@Nullable final String asin) {
        mAsin = asin;
        return put("asin", asin);
    }

    @Nonnull
    public MetricsBuilder customTags(@Nullable final Map<String, QosReportingTag<?>> customTags) {
        // Not put in the attribute map. A null clears the tags, which Metrics then treats as an
        // empty map.
        mCustomTags = customTags;
        return this;
    }

    @Nonnull
    public Metrics build() {
        // Each call gives an independent snapshot, and later setter calls affect only later
        // builds.
        return new Metrics(mEventType, mAsin, mAttributes, mCustomTags);
    }

    @Nonnull
    public MetricsBuilder adBitrate(@Nullable final Number adBitrate) {
        this.adBitrate = adBitrate;
        // Number setters store the object as given, so adBitrate(128000) keeps an Integer and
        // adBitrate(1.5) keeps a Double. The JSON writes each as that type.
        return put("adBitrate", adBitrate);
    }
    @Nonnull
    public MetricsBuilder adId(@Nullable final String adId) {
        this.adId = adId;
        return put("adId", adId);
    }
    @Nonnull
    public MetricsBuilder attributionTag(@Nullable final String attributionTag) {
        this.attributionTag = attributionTag;
        return put("attributionTag", attributionTag);
    }
    @Nonnull
    public MetricsBuilder avgBandwidth(@Nullable final Number avgBandwidth) {
        this.avgBandwidth = avgBandwidth;
        // Means from SummaryStats.getArithmeticMeanOrNull() fit here directly. With no samples it
        // returns null, and the key is left out.
        return put("avgBandwidth", avgBandwidth);
    }
    @Nonnull
    public MetricsBuilder avgBufferFullness(@Nullable final Number avgBufferFullness) {
        this.avgBufferFullness = avgBufferFullness;
        return put("avgBufferFullness", avgBufferFullness);
    }
    @Nonnull
    public MetricsBuilder avgDownloadTime(@Nullable final Number avgDownloadTime) {
        this.avgDownloadTime = avgDownloadTime;
        return put("avgDownloadTime", avgDownloadTime);
    }
    @Nonnull
    public MetricsBuilder avgFragmentBitrate(@Nullable final Number avgFragmentBitrate) {
        this.avgFragmentBitrate = avgFragmentBitrate;
        return put("avgFragmentBitrate", avgFragmentBitrate);
    }
    @Nonnull
    public MetricsBuilder avgFrameRate(@Nullable final Number avgFrameRate) {
        this.avgFrameRate = avgFrameRate;
        // avgFrameRate and avgStreamingFrameRate are distinct keys.
        return put("avgFrameRate", avgFrameRate);
    }
    @Nonnull
    public MetricsBuilder avgMaxBufferSize(@Nullable final Number avgMaxBufferSize) {
        this.avgMaxBufferSize = avgMaxBufferSize;
        return put("avgMaxBufferSize", avgMaxBufferSize);
    }
    @Nonnull
    public MetricsBuilder avgStreamingFrameRate(@Nullable final Number avgStreamingFrameRate) {
        this.avgStreamingFrameRate = avgStreamingFrameRate;
        return put("avgStreamingFrameRate", avgStreamingFrameRate);
    }
    @Nonnull
    public MetricsBuilder bufferCount(@Nullable final Number bufferCount) {
        this.bufferCount = bufferCount;
        // Counts such as bufferCount, errorCount and pauseCount take any Number. A negative or
        // fractional value is stored as given, since nothing here checks the range.
        return put("bufferCount", bufferCount);
    }
    @Nonnull
    public MetricsBuilder bytesStreamed(@Nullable final Number bytesStreamed) {
        this.bytesStreamed = bytesStreamed;
        return put("bytesStreamed", bytesStreamed);
    }
    @Nonnull
    public MetricsBuilder chipset(@Nullable final String chipset) {
        this.chipset = chipset;
        // String setters store the text unchanged, with no trimming. An empty string is kept as an
        // attribute, unlike null.
        return put("chipset", chipset);
    }
    @Nonnull
    public MetricsBuilder clientHeight(@Nullable final Number clientHeight) {
        this.clientHeight = clientHeight;
        // clientHeight and clientWidth are separate keys, and setting one neither sets nor clears
        // the other.
        return put("clientHeight", clientHeight);
    }
    @Nonnull
    public MetricsBuilder clientMode(@Nullable final String clientMode) {
        this.clientMode = clientMode;
        return put("clientMode", clientMode);
    }
    @Nonnull
    public MetricsBuilder clientVersion(@Nullable final String clientVersion) {
        this.clientVersion = clientVersion;
        return put("clientVersion", clientVersion);
    }
    @Nonnull
    public MetricsBuilder clientWidth(@Nullable final Number clientWidth) {
        this.clientWidth = clientWidth;
        return put("clientWidth", clientWidth);
    }
    @Nonnull
    public MetricsBuilder connectionType(@Nullable final String connectionType) {
        this.connectionType = connectionType;
        return put("connectionType", connectionType);
    }
    @Nonnull
    public MetricsBuilder deliveryType(@Nullable final String deliveryType) {
        this.deliveryType = deliveryType;
        // Takes text, not the enum. A DeliveryType's getReportingName() gives the string to
        // report, such as "ReadyNow" for READYNOW.
        return put("deliveryType", deliveryType);
    }
    @Nonnull
    public MetricsBuilder downloadBandwidth(@Nullable final Number downloadBandwidth) {
        this.downloadBandwidth = downloadBandwidth;
        return put("downloadBandwidth", downloadBandwidth);
    }
    @Nonnull
    public MetricsBuilder downloadParameters(@Nullable final String downloadParameters) {
        this.downloadParameters = downloadParameters;
        return put("downloadParameters", downloadParameters);
    }
    @Nonnull
    public MetricsBuilder downloadSessionId(@Nullable final String downloadSessionId) {
        this.downloadSessionId = downloadSessionId;
        // downloadSessionId, streamingSessionId, primitiveSessionId and userWatchSessionId are
        // four separate keys. Setting one leaves the others as they are.
        return put("downloadSessionId", downloadSessionId);
    }
    @Nonnull
    public MetricsBuilder downshiftCount(@Nullable final Number downshiftCount) {
        this.downshiftCount = downshiftCount;
        // downshiftCount and upshiftCount are separate keys, and neither is derived from
        // fromBitrate or toBitrate.
        return put("downshiftCount", downshiftCount);
    }
    @Nonnull
    public MetricsBuilder droppedFrameCount(@Nullable final Number droppedFrameCount) {
        this.droppedFrameCount = droppedFrameCount;
        // droppedFrameCount and droppedFrames are distinct keys, and both are sent when both are
        // set.
        return put("droppedFrameCount", droppedFrameCount);
    }
    @Nonnull
    public MetricsBuilder droppedFrames(@Nullable final Number droppedFrames) {
        this.droppedFrames = droppedFrames;
        return put("droppedFrames", droppedFrames);
    }
    @Nonnull
    public MetricsBuilder errorCount(@Nullable final Number errorCount) {
        this.errorCount = errorCount;
        return put("errorCount", errorCount);
    }
    @Nonnull
    public MetricsBuilder errorMessage(@Nullable final String errorMessage) {
        this.errorMessage = errorMessage;
        // errorMessage and errorSeverity are independent, so an event with only one of them set
        // sends only that one.
        return put("errorMessage", errorMessage);
    }
    @Nonnull
    public MetricsBuilder errorSeverity(@Nullable final Number errorSeverity) {
        this.errorSeverity = errorSeverity;
        return put("errorSeverity", errorSeverity);
    }
    @Nonnull
    public MetricsBuilder eventDuration(@Nullable final Number eventDuration) {
        this.eventDuration = eventDuration;
        // A long, such as the one DurationTimer.elapsedMillisUntil() returns, boxes to Long here.
        // The unit is whatever the caller passes, and nothing converts it.
        return put("eventDuration", eventDuration);
    }
    @Nonnull
    public MetricsBuilder eventSubtype(@Nullable final String eventSubtype) {
        this.eventSubtype = eventSubtype;
        // eventSubtype is likewise an attribute separate from eventType.
        return put("eventSubtype", eventSubtype);
    }
    @Nonnull
    public MetricsBuilder ffCount(@Nullable final Number ffCount) {
        this.ffCount = ffCount;
        return put("ffCount", ffCount);
    }
    @Nonnull
    public MetricsBuilder firmwareVersion(@Nullable final String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
        // Version fields such as firmwareVersion and clientVersion are not parsed, and any string
        // is accepted.
        return put("firmwareVersion", firmwareVersion);
    }
    @Nonnull
    public MetricsBuilder fromAdaptationSet(@Nullable final String fromAdaptationSet) {
        this.fromAdaptationSet = fromAdaptationSet;
        return put("fromAdaptationSet", fromAdaptationSet);
    }
    @Nonnull
    public MetricsBuilder fromBitrate(@Nullable final Number fromBitrate) {
        this.fromBitrate = fromBitrate;
        // fromBitrate, fromTimecode and their to counterparts are independent keys. Nothing checks
        // that a from value is paired with a to value.
        return put("fromBitrate", fromBitrate);
    }
    @Nonnull
    public MetricsBuilder fromTimecode(@Nullable final Number fromTimecode) {
        this.fromTimecode = fromTimecode;
        return put("fromTimecode", fromTimecode);
    }
    @Nonnull
    public MetricsBuilder language(@Nullable final String language) {
        this.language = language;
        // A null here removes an earlier language, so passing null late in building drops the
        // attribute entirely.
        return put("language", language);
    }
    @Nonnull
    public MetricsBuilder manufacturer(@Nullable final String manufacturer) {
        this.manufacturer = manufacturer;
        return put("manufacturer", manufacturer);
    }
    @Nonnull
    public MetricsBuilder millisecondsStreamed(@Nullable final Number millisecondsStreamed) {
        this.millisecondsStreamed = millisecondsStreamed;
        return put("millisecondsStreamed", millisecondsStreamed);
    }
    @Nonnull
    public MetricsBuilder modelName(@Nullable final String modelName) {
        this.modelName = modelName;
        return put("modelName", modelName);
    }
    @Nonnull
    public MetricsBuilder newUrlSetId(@Nullable final String newUrlSetId) {
        this.newUrlSetId = newUrlSetId;
        return put("newUrlSetId", newUrlSetId);
    }
    @Nonnull
    public MetricsBuilder note(@Nullable final String note) {
        this.note = note;
        // There is one note key per builder, so a second note(...) call replaces the first text
        // rather than appending to it.
        return put("note", note);
    }
    @Nonnull
    public MetricsBuilder operatingSystem(@Nullable final String operatingSystem) {
        this.operatingSystem = operatingSystem;
        return put("operatingSystem", operatingSystem);
    }
    @Nonnull
    public MetricsBuilder pauseCount(@Nullable final Number pauseCount) {
        this.pauseCount = pauseCount;
        return put("pauseCount", pauseCount);
    }
    @Nonnull
    public MetricsBuilder playbackBufferFullTimeSec(@Nullable final Number playbackBufferFullTimeSec) {
        this.playbackBufferFullTimeSec = playbackBufferFullTimeSec;
        // Stored as passed. The Sec suffix exists only in the key name, and no unit conversion is
        // done.
        return put("playbackBufferFullTimeSec", playbackBufferFullTimeSec);
    }
    @Nonnull
    public MetricsBuilder playbackSettingsId(@Nullable final String playbackSettingsId) {
        this.playbackSettingsId = playbackSettingsId;
        return put("playbackSettingsId", playbackSettingsId);
    }
    @Nonnull
    public MetricsBuilder primitiveSessionId(@Nullable final String primitiveSessionId) {
        this.primitiveSessionId = primitiveSessionId;
        return put("primitiveSessionId", primitiveSessionId);
    }
    @Nonnull
    public MetricsBuilder referringUrl(@Nullable final String referringUrl) {
        this.referringUrl = referringUrl;
        return put("referringUrl", referringUrl);
    }
    @Nonnull
    public MetricsBuilder rewCount(@Nullable final Number rewCount) {
        this.rewCount = rewCount;
        // rewCount and ffCount are separate keys, each holding whatever Number is passed.
        return put("rewCount", rewCount);
    }
    @Nonnull
    public MetricsBuilder screenResolutionHeight(@Nullable final Number screenResolutionHeight) {
        this.screenResolutionHeight = screenResolutionHeight;
        return put("screenResolutionHeight", screenResolutionHeight);
    }
    @Nonnull
    public MetricsBuilder screenResolutionWidth(@Nullable final Number screenResolutionWidth) {
        this.screenResolutionWidth = screenResolutionWidth;
        // Screen and client dimensions are four separate keys: screenResolutionHeight,
        // screenResolutionWidth, clientHeight and clientWidth.
        return put("screenResolutionWidth", screenResolutionWidth);
    }
    @Nonnull
    public MetricsBuilder sessionEndTime(@Nullable final Number sessionEndTime) {
        this.sessionEndTime = sessionEndTime;
        return put("sessionEndTime", sessionEndTime);
    }
    @Nonnull
    public MetricsBuilder sessionStartTime(@Nullable final Number sessionStartTime) {
        this.sessionStartTime = sessionStartTime;
        // sessionStartTime and sessionEndTime are set separately, and nothing checks that the end
        // follows the start.
        return put("sessionStartTime", sessionStartTime);
    }
    @Nonnull
    public MetricsBuilder signalStrength(@Nullable final Number signalStrength) {
        this.signalStrength = signalStrength;
        return put("signalStrength", signalStrength);
    }
    @Nonnull
    public MetricsBuilder sourceEventType(@Nullable final String sourceEventType) {
        this.sourceEventType = sourceEventType;
        // sourceEventType is only an attribute. It does not change eventType or what Metrics
        // reports by getEventType().
        return put("sourceEventType", sourceEventType);
    }
    @Nonnull
    public MetricsBuilder sourceSystem(@Nullable final String sourceSystem) {
        this.sourceSystem = sourceSystem;
        return put("sourceSystem", sourceSystem);
    }
    @Nonnull
    public MetricsBuilder stddevBandwidth(@Nullable final Number stddevBandwidth) {
        this.stddevBandwidth = stddevBandwidth;
        // SummaryStats.getStandardDeviationOrNull() returns null with no samples, which drops this
        // key just as it drops the matching mean.
        return put("stddevBandwidth", stddevBandwidth);
    }
    @Nonnull
    public MetricsBuilder stddevBufferFullness(@Nullable final Number stddevBufferFullness) {
        this.stddevBufferFullness = stddevBufferFullness;
        return put("stddevBufferFullness", stddevBufferFullness);
    }
    @Nonnull
    public MetricsBuilder stddevDownloadTime(@Nullable final Number stddevDownloadTime) {
        this.stddevDownloadTime = stddevDownloadTime;
        return put("stddevDownloadTime", stddevDownloadTime);
    }
    @Nonnull
    public MetricsBuilder stddevFragmentBitrate(@Nullable final Number stddevFragmentBitrate) {
        this.stddevFragmentBitrate = stddevFragmentBitrate;
        // Each stddev setter pairs with the avg setter of the same suffix by name only, and the
        // builder does not require both.
        return put("stddevFragmentBitrate", stddevFragmentBitrate);
    }
    @Nonnull
    public MetricsBuilder stddevFrameRate(@Nullable final Number stddevFrameRate) {
        this.stddevFrameRate = stddevFrameRate;
        return put("stddevFrameRate", stddevFrameRate);
    }
    @Nonnull
    public MetricsBuilder stddevMaxBufferSize(@Nullable final Number stddevMaxBufferSize) {
        this.stddevMaxBufferSize = stddevMaxBufferSize;
        return put("stddevMaxBufferSize", stddevMaxBufferSize);
    }
    @Nonnull
    public MetricsBuilder streamingBitRate(@Nullable final Number streamingBitRate) {
        this.streamingBitRate = streamingBitRate;
        // streamingBitRate is spelled with a capital R, unlike adBitrate and fromBitrate. The key
        // follows the setter's spelling exactly.
        return put("streamingBitRate", streamingBitRate);
    }
    @Nonnull
    public MetricsBuilder streamingSessionId(@Nullable final String streamingSessionId) {
        this.streamingSessionId = streamingSessionId;
        return put("streamingSessionId", streamingSessionId);
    }
    @Nonnull
    public MetricsBuilder timeSpentBuffering(@Nullable final Number timeSpentBuffering) {
        this.timeSpentBuffering = timeSpentBuffering;
        return put("timeSpentBuffering", timeSpentBuffering);
    }
    @Nonnull
    public MetricsBuilder titleId(@Nullable final String titleId) {
        this.titleId = titleId;
        // Only sets an attribute named titleId. Metrics.getTitleId() takes the asin instead.
        return put("titleId", titleId);
    }
    @Nonnull
    public MetricsBuilder toAdaptationSet(@Nullable final String toAdaptationSet) {
        this.toAdaptationSet = toAdaptationSet;
        return put("toAdaptationSet", toAdaptationSet);
    }
    @Nonnull
    public MetricsBuilder toBitrate(@Nullable final Number toBitrate) {
        this.toBitrate = toBitrate;
        return put("toBitrate", toBitrate);
    }
    @Nonnull
    public MetricsBuilder toTimecode(@Nullable final Number toTimecode) {
        this.toTimecode = toTimecode;
        // toTimecode is stored as given, and nothing compares it with fromTimecode.
        return put("toTimecode", toTimecode);
    }
    @Nonnull
    public MetricsBuilder upshiftCount(@Nullable final Number upshiftCount) {
        this.upshiftCount = upshiftCount;
        return put("upshiftCount", upshiftCount);
    }
    @Nonnull
    public MetricsBuilder url(@Nullable final String url) {
        this.url = url;
        // url, referringUrl, urlSetId and newUrlSetId are four independent keys, and none is
        // checked for form.
        return put("url", url);
    }
    @Nonnull
    public MetricsBuilder urlSetId(@Nullable final String urlSetId) {
        this.urlSetId = urlSetId;
        return put("urlSetId", urlSetId);
    }
    @Nonnull
    public MetricsBuilder userClickAction(@Nullable final String userClickAction) {
        this.userClickAction = userClickAction;
        // userClickAction takes free text, and nothing limits it to known actions.
        return put("userClickAction", userClickAction);
    }
    @Nonnull
    public MetricsBuilder userWatchSessionId(@Nullable final String userWatchSessionId) {
        this.userWatchSessionId = userWatchSessionId;
        // Nothing in this builder fills this in by itself. Even the session id that the streaming
        // reporter keeps appears only if a caller passes it here.
        return put("userWatchSessionId", userWatchSessionId);
    }
}
