package com.amazon.avod.content.urlvending;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Locale;

import javax.annotation.Nullable;

/**
 * Represents a URL to some content (audio, video, subtitle, etc...)
 */
public class ContentUrl {
    /**
     * Mutable bean: the no-arg constructor and setters exist for JSON deserialization.
     * durationMillis, startUtcMillis and origin have no setters.
     */
    private String url;
    private String sessionId;
    private String cdnName;
    private String drm;
    private String streamingTechnology;
    private String adsTrackingEndpoint;
    private ContiguityType contiguityType;
    private FragmentRepresentation fragmentRepresentation;
    private SubtitleRepresentation subtitleRepresentation;
    private String livePlaybackStreamId;
    private long durationMillis;
    private long startUtcMillis;
    private String origin;

    public ContentUrl(final String url, final String sessionId) {
        // Chains to the four-argument form with null cdnName and origin, and from there down to
        // the full constructor.
        this(url, sessionId, null, null);
    }

    public ContentUrl(final String url, final String sessionId, final String cdnName) {
        this(url, sessionId, cdnName, null, null, null);
    }

    public ContentUrl(final String url, final String sessionId, final String cdnName, final String origin) {
        this(url, sessionId, cdnName, null, null, origin);
    }

    public ContentUrl(final String url, final String sessionId, final String cdnName, final String drm, final String streamingTechnology) {
        this(url, sessionId, cdnName, drm, streamingTechnology, null);
    }

    public ContentUrl(final String url, final String sessionId, final String cdnName, final String drm, final String streamingTechnology, final String origin) {
        this(url, sessionId, cdnName, drm, streamingTechnology, null, origin);
    }

    public ContentUrl(final String url, final String sessionId, final String cdnName, final String drm, final String streamingTechnology, @Nullable final String adsTrackingEndpoint, final String origin) {
        // Constructors shorter than the full one pass durationMillis 0 (non-positive means not
        // provided) and startUtcMillis -1 (not provided).
        this(url, sessionId, cdnName, drm, streamingTechnology, adsTrackingEndpoint,
                null, null, null, null, 0, -1, origin);
    }

    /**
     * @param url The content URL
     * @param sessionId The session ID for this URL
     * @param cdnName The human-readable string encoding of the content delivery network prefering this session ID
     * @param drm The type of DRM used in this playback session
     * @param streamingTechnology What streaming technology should be used by the player when using this content URL
     * @param adsTrackingEndpoint The endpoint to collect ads metadata, null when not provided
     * @param contiguityType The type of the contiguity of the content provided e.g. Episode.
     * @param fragmentRepresentation The type of representation of the content images.
     * @param subtitleRepresentation The type of representation of the content subtitles.
     * @param livePlaybackStreamId The content's live playback id
     * @param durationMillis The duration of the content. A non-positive duration indicates that the duration
     *                       was either not provided or not applicable to the content.
     * @param startUtcMillis The absolute time at which to start playing the content, in milliseconds
     *                       since the UNIX epoch (January 1, 1970). A value of -1 indicates that the
     *                       start time was either not provided or not applicable to the content.
     * @param origin String that indicates where the URL came from.
     */
    public ContentUrl(final String url, final String sessionId, final String cdnName, final String drm, final String streamingTechnology, @Nullable final String adsTrackingEndpoint, @Nullable final ContiguityType contiguityType, @Nullable final FragmentRepresentation fragmentRepresentation, @Nullable final SubtitleRepresentation subtitleRepresentation, @Nullable final String livePlaybackStreamId, final long durationMillis, final long startUtcMillis, @Nullable final String origin) {
        this.url = url;
        this.sessionId = sessionId;
        this.cdnName = cdnName;
        this.drm = drm;
        this.streamingTechnology = streamingTechnology;
        this.adsTrackingEndpoint = adsTrackingEndpoint;
        this.contiguityType = contiguityType;
        this.fragmentRepresentation = fragmentRepresentation;
        this.subtitleRepresentation = subtitleRepresentation;
        this.livePlaybackStreamId = livePlaybackStreamId;
        this.durationMillis = durationMillis;
        this.startUtcMillis = startUtcMillis;
        this.origin = origin;
    }

    /*
     * Default constructor for JSON deserialization.
     */
    public ContentUrl() {}

    public String getUrl() { return url; }

    @Nullable
    public String getSessionId() { return sessionId; }

    public String getCdnName() { return cdnName; }

    public void setUrl(final String url) {
        this.url = url;
    }

    public void setSessionId(final String sessionId) {
        this.sessionId = sessionId;
    }

    public void setCdnName(final String cdnName) {
        this.cdnName = cdnName;
    }

    public void setDrm(final String drm) {
        this.drm = drm;
    }

    public void setStreamingTechnology(final String streamingTechnology) {
        this.streamingTechnology = streamingTechnology;
    }

    public void setAdsTrackingEndpoint(final String adsTrackingEndpoint) {
        this.adsTrackingEndpoint = adsTrackingEndpoint;
    }

    public void setContiguityType(final ContiguityType contiguityType) {
        this.contiguityType = contiguityType;
    }

    public void setFragmentRepresentation(final FragmentRepresentation fragmentRepresentation) {
        this.fragmentRepresentation = fragmentRepresentation;
    }

    public void setSubtitleRepresentation(final SubtitleRepresentation subtitleRepresentation) {
        this.subtitleRepresentation = subtitleRepresentation;
    }

    public void setLivePlaybackStreamId(final String livePlaybackStreamId) {
        this.livePlaybackStreamId = livePlaybackStreamId;
    }

    /**
     * Removes the query parameters when input is a valid URL.
     * Returns the input for any invalid URLs.
     */
    public static String stripUrlParams(final String input) {
        // Cuts at the last '?'. For example "a/b.mpd?x=1" gives "a/b.mpd", and "a?b?c" gives
        // "a?b". A null input throws NullPointerException.
        final int queryParamIdx = input.lastIndexOf('?');
        if (queryParamIdx >= 0) {
            return input.substring(0, queryParamIdx);
        }

        return input;
    }


    /** Returns true/false if the URL is a dash file. */
    public static boolean isDashUrl(final String url) {
        // Query parameters are removed before the suffix check, so "Foo.MPD?t=1" counts as DASH.
        // Locale.US keeps lowercasing independent of the device locale.
        return stripUrlParams(url).toLowerCase(Locale.US).endsWith(".mpd");
    }

    /** Returns true/false if the contentUrl is a dash file. */
    public static boolean isDashUrl(final ContentUrl contentUrl) {
        return isDashUrl(contentUrl.getUrl());
    }

    /** Returns true/false if the URL is a smooth file. */
    public static boolean isSmoothUrl(final String originalUrl) {
        // Unlike isDashUrl, query parameters are not stripped, so the URL itself must end in
        // ".ism" or ".ism/manifest" (any case).
        final String url = originalUrl.toLowerCase(Locale.US);
        return url.endsWith(".ism/manifest")
                || url.endsWith(".ism");
    }

    public static boolean isSmoothUrl(final ContentUrl contentUrl) {
        return isSmoothUrl(contentUrl.getUrl());
    }

    public String getDrm() { return drm; }

    public String getStreamingTechnology() { return streamingTechnology; }

    @Nullable
    public String getAdsTrackingEndpoint() { return adsTrackingEndpoint; }

    @Nullable
    public ContiguityType getContiguityType() { return contiguityType; }

    @Nullable
    public FragmentRepresentation getFragmentRepresentation() { return fragmentRepresentation; }

    @Nullable
    public SubtitleRepresentation getSubtitleRepresentation() { return subtitleRepresentation; }

    @Nullable
    public String getLivePlaybackStreamId() { return livePlaybackStreamId; }

    @Override
    public String toString() {
        // Session id and the other fields are left out; only CDN and URL are shown.
        return String.format("(Cdn:%s Url:%s)", getCdnName(), getUrl());
    }

    /**
     * Checks if a content URL has DAI/TNF enabled.
     */
    @JsonIgnore
    public boolean isTnf() {
        // True for any non-null endpoint. @JsonIgnore keeps Jackson from writing this getter out
        // as a "tnf" property.
        return getAdsTrackingEndpoint() != null;
    }

    public long getDurationMillis() {
        return durationMillis;
    }

    public long getStartUtcMillis() {
        return startUtcMillis;
    }

    @Nullable
    public String getOrigin() {
        return origin;
    }
}
