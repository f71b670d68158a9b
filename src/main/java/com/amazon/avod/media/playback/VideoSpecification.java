package com.amazon.avod.media.playback;

import com.amazon.avod.liveschedule.ChannelScheduleModel;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.playback.util.VideoRegion;
import com.amazon.syeurlvendingservice.GetSyeUrlResponse;
import com.amazon.syeurlvendingservice.type.Cdn;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Captures the set of attributes that specify a piece of media content that will be presented by the player.
 */
public class VideoSpecification {
    private final ContentType mContentType;

    private final String mUrl;

    private final String mTitleId;

    private final String mMimeType;

    private final TimeSpan mStartTime;

    private final AudioFormat mAudioFormat;

    private final MediaQuality mMediaQuality;

    @Nonnull
    private final ImmutableList<String> mAudioTrackIds;

    @Nullable
    private final String mPrimaryAudioTrackId;

    private final String mReportingTag;

    private final VideoAttributes mAttributes;

    private final TimeSpan mDuration;

    private final String mUniqueIdentifier;

    @Nullable
    private final String mAudioLanguage;

    private final VideoRegion mVideoRegion;

    private final GetSyeUrlResponse mSyeUrls;
    
    private final ChannelScheduleModel mChannelSchedule;

    private final String mVCID;

    private final long mLiveLookBackMillis;

    private final String mRendererSchemeTypeString;

    private final boolean mIsEmbedded;
    
    @Nullable
    private final String mPlaybackToken;

    /**
     * Encapsulates a URL that points to a piece of streaming media.
     *
     * @param url URL that specifies the location of the media.
     * @param mimeType The mime type that is used to determine the kind of representation the media will be
     *            presented with.
     * @param audioFormat audio format of the content.
     * @param audioTrackIds tracks containing audio content relevant to the video.
     * @param mediaQuality expected quality of user experience.
     * @param startTime Track position of media.
     */
    private VideoSpecification(final String url,
                               final String titleId,
                               final String mimeType,
                               final String reportingMessage,
                               final TimeSpan startTime,
                               @Nonnull final AudioFormat audioFormat,
                               @Nonnull final ImmutableList<String> audioTrackIds,
                               @Nullable final String primaryAudioTrackId,
                               final MediaQuality mediaQuality,
                               final VideoAttributes attributes,
                               @Nullable final TimeSpan duration,
                               final ContentType contentType,
                               @Nullable final String audioLanguage,
                               @Nullable final VideoRegion videoRegion,
                               @Nullable final GetSyeUrlResponse syeUrls,
                               @Nullable final ChannelScheduleModel channelSchedule,
                               final @Nullable String vcid,
                               final long liveLookBackMillis,
                               @Nullable String rendererSchemeTypeString,
                               final boolean isEmbedded,
                               @Nullable String playbackToken) {
        this.mContentType = contentType;
        // The URL and title ID cannot be null here. build() substitutes "" for whichever one is
        // missing.
        this.mUrl = Preconditions.checkNotNull(url, "%s must not be null", "url");
        this.mTitleId = Preconditions.checkNotNull(titleId, "%s must not be null", "titleId");
        this.mMimeType = Preconditions.checkNotNull(mimeType, "%s must not be null", "mimeType");
        this.mStartTime = Preconditions.checkNotNull(startTime, "%s must not be null", "startTime");
        this.mAudioFormat = Preconditions.checkNotNull(audioFormat, "%s must not be null", "audioFormat");
        this.mMediaQuality = Preconditions.checkNotNull(mediaQuality, "%s must not be null", "quality");
        this.mAudioTrackIds = Preconditions.checkNotNull(audioTrackIds, "%s must not be null", "audioTrackIds");
        this.mPrimaryAudioTrackId = primaryAudioTrackId;
        this.mReportingTag = reportingMessage;
        // A null argument is replaced with an empty default, so getAttributes never returns null.
        this.mAttributes = attributes != null ? attributes : VideoAttributes.newBuilder().build();
        this.mDuration = duration;
        
        final String suffix;
        // Switching on a null enum throws NullPointerException, so content type is required even
        // though it is not checked above. The builder defaults it to Feature.
        switch (contentType) {
            case Trailer:
                suffix = "-T";
                break;
            case LiveStreaming:
                suffix = "-L";
                break;
            case External:
                suffix = "-E";
                break;
            default:
                suffix = "";
                break;
        }
        // Example: title ID "B0ABC" as LiveStreaming gives "B0ABC-L", and as a trailer gives
        // "B0ABC-T". Feature and any other type get no suffix. When only a URL was given, the
        // title ID is "", so the identifier is just the suffix.
        mUniqueIdentifier = String.format("%s%s", mTitleId, suffix);

        this.mAudioLanguage = audioLanguage;
        this.mVideoRegion = videoRegion;
        this.mSyeUrls = syeUrls;
        this.mChannelSchedule = channelSchedule;
        
        this.mVCID = vcid;
        this.mLiveLookBackMillis = liveLookBackMillis;
        this.mRendererSchemeTypeString = rendererSchemeTypeString;

        this.mIsEmbedded = isEmbedded;
        
        this.mPlaybackToken = playbackToken;
    }

    /**
     * @return media location.
     */
    public String getUrl() {
        return this.mUrl;
    }

    /**
     * @return title ID
     */
    public String getTitleId() {
        return this.mTitleId;
    }

    /**
     * @return Mime type.
     */
    public String getMimeType() {
        return this.mMimeType;
    }

    /**
     * @return audio format {@link com.amazon.avod.media.AudioFormat}
     */
    public AudioFormat getAudioFormat() {
        return this.mAudioFormat;
    }

    /**
     * @return list of tracks containing audio content relevant to the video.
     */
    @Nonnull
    public ImmutableList<String> getAudioTrackIds() {
        return this.mAudioTrackIds;
    }

    /**
     * @return the primary audio track ID, or null if none
     */
    @Nullable
    public String getPrimaryAudioTrackId() {
        return this.mPrimaryAudioTrackId;
    }

    /**
     * @return language code of the audio being streamed
     */
    @Nullable
    public String getAudioLanguage() {
        return this.mAudioLanguage;
    }

    /**
     * @return starting offset on timeline.
     */
    public TimeSpan getStartTime() {
        return this.mStartTime;
    }

    /**
     * @return {@link MediaQuality} of the user experience
     */
    public MediaQuality getMediaQuality() {
        return this.mMediaQuality;
    }

    /**
     * @return the video clipping specified for the piece of media, or null if not specified.
     */
    @Nullable
    public VideoRegion getVideoRegion() {
        return this.mVideoRegion;
    }

    /**
     * @return the attributes associated with the given content
     */
    @Nonnull
    public VideoAttributes getAttributes() {
        return this.mAttributes;
    }

    /**
     * @return whether or not the content is a trailer
     */
    public boolean isTrailer() {
        return ContentType.Trailer.equals(this.mContentType);
    }

    /**
     * @return The streaming quality message associated with metrics submitted
     */
    @Nullable
    public String getReportingTag() {
        return this.mReportingTag;
    }

    /**
     * @return The duration associated with this video content
     */
    @Nullable
    public TimeSpan getDuration() {
        return this.mDuration;
    }

    /**
     * @return if content represented by URL is a live stream
     */
    public boolean isLiveStream() {
        return ContentType.isLive(mContentType);
    }

    /**
     * @return the unique identifier for content related to the session (e.g. "title-id-L" for live streams, or "title-id-T" for a trailer).
     */
    public String getUniqueIdentifier() {
        return this.mUniqueIdentifier;
    }

    /**
     * @return The content type
     */
    @Nonnull
    public ContentType getContentType() {
        return this.mContentType;
    }

    /**
     * @return the SyeUrls assigned to this video specification
     */
    @Nonnull
    public List<Cdn> getSyeUrls() {
        if (this.mSyeUrls == null) {
            return Collections.emptyList();
        }
        // Null is returned neither for a missing response nor for an absent CDN list. Both give an
        // empty list.
        return MoreObjects.firstNonNull(this.mSyeUrls.listOfCdns.orNull(), Collections.<Cdn>emptyList());
    }
    
    @Nullable
    public GetSyeUrlResponse getSyeResponse() {
        return mSyeUrls;
    }
    
    /**
     * @return the {@link ChannelScheduleModel} assigned to this video specification.
     */
    @Nullable
    public ChannelScheduleModel getChannelSchedule() {
        return this.mChannelSchedule;
    } 
    
    @Nullable
    public String getVCID() {
        return mVCID;
    }
    
    /**
     * @return The amount of live lookback, in Milliseconds.
     */
    public long getLiveLookBackMillis() {
        return mLiveLookBackMillis;
    }

    @Nullable
    public String getRendererSchemeTypeString() {
        return mRendererSchemeTypeString;
    }
    
    /**
     * Flag to check if content is embedded.
     */
    public boolean isEmbedded() {
        return mIsEmbedded;
    }
    
    @Nullable
    public String getPlaybackToken() {
        return mPlaybackToken;
    }
    
    /**
     * Split the {@link VideoSpecification} by {@link #getAudioTrackIds()}.
     * @return The associated list of VideoSpecification's.
     */
    public ImmutableList<VideoSpecification> unrollByAudioTrack() {
        // With no tracks there is nothing to split, so the result holds this same instance.
        if (this.getAudioTrackIds().size() == 0) {
            return ImmutableList.of(this);
        }
        
        ImmutableList.Builder<VideoSpecification> listBuilder = new ImmutableList.Builder<VideoSpecification>();
        // One builder is reused for every track. Each build() makes a new instance holding the
        // list set just before it, so only the track list differs between results.
        VideoSpecification.Builder builder = VideoSpecification.newBuilder(this);
        
        for (String audioTrackId : this.getAudioTrackIds()) {
            // The primary audio track ID is carried over unchanged, even when it is not the single
            // track kept here.
            builder.setAudioTrackIds(ImmutableList.of(audioTrackId));
            listBuilder.add(builder.build());
        }
        
        return listBuilder.build();
    }
    
    /**
     * Trims the video specification to only have first audio track specified in mAudioTrackIds.
     * @return The new specification, with the field we set up.
     */
    public VideoSpecification trimToFirstAudioTrack() {
        // An empty track list stays empty. Otherwise only the element at index 0 is kept, and the
        // list order decides which track survives.
        return VideoSpecification.newBuilder(this)
                .setAudioTrackIds(
                        getAudioTrackIds().size() == 0
                                ? ImmutableList.<String> of()
                                : ImmutableList.of(getAudioTrackIds().get(0))).build();
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this.getClass())
                .add("titleId", this.getTitleId())
                .add("mimeType", this.getMimeType())
                .add("isTrailer", this.isTrailer())
                .add("reportingMessage", this.getReportingTag())
                .add("audio", this.getAudioFormat())
                .add("audioTrackIds", this.getAudioTrackIds())
                .add("quality", this.getMediaQuality())
                .add("startTime", this.getStartTime())
                .add("url", this.getUrl())
                .add("duration", this.getDuration())
                .add("attributes", this.mAttributes)
                .add("isLiveStream", this.isLiveStream())
                .add("audioLanguage", this.getAudioLanguage())
                .add("videoRegion", this.getVideoRegion())
                .add("playbackToken", this.getPlaybackToken());
        
        return stringHelper.toString();
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }

        if (!(other instanceof VideoSpecification)) {
            return false;
        }

        final VideoSpecification otherSpec = (VideoSpecification) other;
        // Equality is the start-time-insensitive comparison plus an exact start time match.
        return equalsIgnoringStartTime(otherSpec) && Objects.equal(this.getStartTime(), otherSpec.getStartTime());
    }

    @Override
    public int hashCode() {
        // Audio track IDs are not hashed. Specs that differ only in their tracks, such as the
        // results of unrollByAudioTrack, share a hash code.
        return Objects.hashCode(getTitleId(), getMimeType(), isTrailer(), getReportingTag(), getAudioFormat(), getMediaQuality(),
                getStartTime(), getUrl(), getDuration(), getAttributes(), isLiveStream(), getVideoRegion(), getPlaybackToken());
    }

    /**
     * Compares this video specification to another video specification for equality.
     *
     * @param other the <tt>VideoSpecification</tt> that will be compared to this one.
     * @return true if the two objects are equal when ignoring their start times.
     */
    public boolean equalsIgnoringStartTime(@Nonnull final VideoSpecification other) {
        // Fields not listed here do not affect equality. These include the primary audio track,
        // audio language, Sye response, channel schedule, VCID, live lookback, renderer scheme and
        // embedded flag. Content type counts only through isTrailer and isLiveStream.
        return Objects.equal(this.getTitleId(), other.getTitleId())
                && Objects.equal(this.getMimeType(), other.getMimeType())
                && Objects.equal(this.isTrailer(), other.isTrailer())
                && Objects.equal(this.getReportingTag(), other.getReportingTag())
                && Objects.equal(this.getAudioFormat(), other.getAudioFormat())
                && this.getAudioTrackIds().containsAll(other.getAudioTrackIds())
                && other.getAudioTrackIds().containsAll(this.getAudioTrackIds())
                && Objects.equal(this.getMediaQuality(), other.getMediaQuality())
                && Objects.equal(this.getUrl(), other.getUrl())
                && Objects.equal(this.getDuration(), other.getDuration())
                && Objects.equal(this.getAttributes(), other.getAttributes())
                && Objects.equal(this.isLiveStream(), other.isLiveStream())
                && Objects.equal(this.getVideoRegion(), other.getVideoRegion())
                && Objects.equal(this.getPlaybackToken(), other.getPlaybackToken());
    }

    /**
     * Creates and returns a new {@link VideoSpecification}.
     * @return a new instance of {@link Builder}.
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    public static Builder newBuilder(@Nonnull final VideoSpecification videoSpecification) {
        return new Builder(videoSpecification);
    }

    /**
     * Incrementally constructs an instance of VideoSpecification.
     */
    public static final class Builder {
        private String mUrl = null;

        private String mTitleId = null;

        /**
         * This is the default when no mime type is set. A null set explicitly fails in the
         * constructor.
         */
        private String mMimeType = "video/aiv-asin";

        /**
         * This is the default content type. It gives a unique identifier with no suffix.
         */
        private ContentType mContentType = ContentType.Feature;

        private String mReportingTag;

        /**
         * Playback starts at zero unless set otherwise. A null set explicitly fails in the
         * constructor.
         */
        private TimeSpan mStartTime = TimeSpan.ZERO;

        /**
         * This has no default. Calling build() without setting it throws NullPointerException from
         * the constructor's check.
         */
        private AudioFormat mAudioFormat;

        /**
         * This has no default either. Calling build() without it throws NullPointerException with
         * the message "quality must not be null".
         */
        private MediaQuality mMediaQuality;

        /**
         * This starts empty rather than null, so the constructor's non-null check passes when no
         * tracks are set.
         */
        @Nonnull
        private ImmutableList<String> mAudioTrackIds = ImmutableList.of();

        private String mPrimaryAudioTrackId;

        private VideoAttributes mAttributes;

        private TimeSpan mDuration;

        private String mAudioLanguage = null;

        @Nullable
        private VideoRegion mVideoRegion;

        @Nullable
        private GetSyeUrlResponse mSyeUrls;
        
        private ChannelScheduleModel mChannelSchedule;

        private String mVCID = null;

        /**
         * The default of zero is passed through unchanged when no lookback is set.
         */
        private long mLiveLookBackMillis = 0;

        @Nullable
        private String mRendererSchemeTypeString = null;

        private boolean mIsEmbedded = false;
        
        @Nullable
        private String mPlaybackToken;

        private Builder() {}

        /**
         * This copies every field that has a getter here. The result can be changed through the
         * setters and rebuilt without touching the source instance.
         */
        public Builder(@Nonnull final VideoSpecification videoSpecification) {
            this.setUrl(videoSpecification.getUrl());
            this.setTitleId(videoSpecification.getTitleId());
            this.setMimeType(videoSpecification.getMimeType());
            this.setReportingTag(videoSpecification.getReportingTag());
            this.setStartTime(videoSpecification.getStartTime());
            this.setAudioFormat(videoSpecification.getAudioFormat());
            this.setAudioTrackIds(videoSpecification.getAudioTrackIds());
            this.setPrimaryAudioTrackId(videoSpecification.getPrimaryAudioTrackId());
            this.setMediaQuality(videoSpecification.getMediaQuality());
            this.setAttributes(videoSpecification.getAttributes());
            this.setDuration(videoSpecification.getDuration());
            this.setContentType(videoSpecification.getContentType());
            this.setAudioLanguage(videoSpecification.getAudioLanguage());
            this.setVideoRegion(videoSpecification.getVideoRegion());
            this.setSyeUrls(videoSpecification.getSyeResponse());
            this.setChannelSchedule(videoSpecification.getChannelSchedule());
            this.setVCID(videoSpecification.getVCID());
            this.setLiveLookBackMillis(videoSpecification.getLiveLookBackMillis());
            this.setRendererSchemeType(videoSpecification.getRendererSchemeTypeString());
            this.isEmbedded(videoSpecification.isEmbedded());
            this.setPlaybackToken(videoSpecification.getPlaybackToken());
        }

        /**
         * @param url Stream location.
         * @return The underlying {@link Builder} of the VideoSpecification.
         */
        public Builder setUrl(final String url) {
            this.mUrl = url;
            return this;
        }

        /**
         * @param titleId Title ID
         * @return The underlying {@link Builder} of the VideoSpecification.
         */
        public Builder setTitleId(final String titleId) {
            this.mTitleId = titleId;
            return this;
        }

        /**
         * @param mimeType mime type that represents the underlying encoding of the content.
         * @return The underlying {@link Builder} of the VideoSpecification.
         */
        public Builder setMimeType(final String mimeType) {
            this.mMimeType = mimeType;
            return this;
        }

        /**
         * @param contentType Content type of the video specification
         * @return the underlying Builder of the VideoSpecification
         */
        public Builder setContentType(final ContentType contentType) {
            this.mContentType = contentType;
            return this;
        }

        /**
         * @param reportingTag The reporting tag to associate with the underlying VideoSpecification.
         * @return The underlying {@link Builder} of the VideoSpecification.
         */
        public Builder setReportingTag(final String reportingTag) {
            this.mReportingTag = reportingTag;
            return this;
        }

        /**
         * @param startTime Offset on timeline.
         * @return The underlying {@link Builder} of the VideoSpecification.
         */
        public Builder setStartTime(final TimeSpan startTime) {
            this.mStartTime = startTime;
            return this;
        }

        /**
         * @param audioFormat Audio Format
         * @return The underlying {@link Builder} of the VideoSpecification.
         */
        public Builder setAudioFormat(final AudioFormat audioFormat) {
            this.mAudioFormat = audioFormat;
            return this;
        }

        /**
         * @param audioTrackIds Audio track IDs.
         * @return The underlying {@link Builder} of the VideoSpecification.
         */
        @Nonnull
        public Builder setAudioTrackIds(@Nonnull final ImmutableList<String> audioTrackIds) {
            // Null is rejected here, at set time, rather than later in build().
            this.mAudioTrackIds = Preconditions.checkNotNull(audioTrackIds);
            return this;
        }

        /**
         * @param primaryAudioTrackId Primary audio track ID.
         * @return The underlying {@link Builder} of the VideoSpecification.
         */
        @Nonnull
        public Builder setPrimaryAudioTrackId(@Nullable final String primaryAudioTrackId) {
            this.mPrimaryAudioTrackId = primaryAudioTrackId;
            return this;
        }

        /**
         * @param mediaQuality expected quality of user experience {@link com.amazon.avod.media.MediaQuality}.
         * @return The underlying {@link Builder} of VideoSpecification
         */
        public Builder setMediaQuality(final MediaQuality mediaQuality) {
            this.mMediaQuality = mediaQuality;
            return this;
        }

        /**
         * @param attributes Video Attributes
         * @return The underlying {@link Builder} of the VideoSpecification.
         */
        public Builder setAttributes(final VideoAttributes attributes) {
            this.mAttributes = attributes;
            return this;
        }

        /**
         * @param duration The duration of the video content associated with this VideoSpecification
         * @return The underlying {@link Builder} of the VideoSpecification.
         */
        public Builder setDuration(final TimeSpan duration) {
            this.mDuration = duration;
            return this;
        }

        /**
         * @param audioLanguage Language code of the audio being streamed
         * @return The underlying {@link Builder} of the VideoSpecification.
         */
        public Builder setAudioLanguage(@Nullable final String audioLanguage) {
            this.mAudioLanguage = audioLanguage;
            return this;
        }

        /**
         * @param syeResponse The sye urls associated with this VideoSpecification
         * @return The underlying {@link Builder} of the VideoSpecification.
         */
        public Builder setSyeUrls(@Nullable final GetSyeUrlResponse syeResponse) {
            this.mSyeUrls = syeResponse;
            return this;
        }
        
        /**
         * @param channelSchedule The {@link ChannelScheduleModel} associated with this VideoSpecification
         * @return The underlying {@link Builder} of the VideoSpecification.
         */
        public Builder setChannelSchedule(@Nullable final ChannelScheduleModel channelSchedule) {
            this.mChannelSchedule = channelSchedule;
            return this;
        }
        
        /**
         * @param videoRegion The video region of this VideoSpecification
         * @return The underlying {@link Builder} of the VideoSpecification.
         */
        public Builder setVideoRegion(@Nullable final VideoRegion videoRegion) {
            this.mVideoRegion = videoRegion;
            return this;
        }
        
        /**
         *
         * @param vcid of the content.
         */
        public Builder setVCID(final String vcid) {
            this.mVCID = vcid;
            return this;
        }

        /**
         *
         * @param livelookBackMillis of the content in millis.
         */
        public Builder setLiveLookBackMillis(final long livelookBackMillis) {
            this.mLiveLookBackMillis = livelookBackMillis;
            return this;
        }

        /**
         *
         * @param rendererSchemeTypeString of the content.
         */
        public Builder setRendererSchemeType(@Nullable final String rendererSchemeTypeString) {
            this.mRendererSchemeTypeString = rendererSchemeTypeString;
            return this;
        }

        /**
         * @param isEmbedded of the content.
         */
        public Builder isEmbedded(final boolean isEmbedded) {
            this.mIsEmbedded = isEmbedded;
            return this;
        }
        
        /**
         * @param playbackToken The playback token for the given video.
         */
        public Builder setPlaybackToken(@Nullable final String playbackToken) {
            this.mPlaybackToken = playbackToken;
            return this;
        }
        
        /**
         * Returns a new {@link VideoSpecification} based on parameters set to the builder.
         */
        public VideoSpecification build() {
            // At least one of URL and title ID must be set, or IllegalArgumentException is thrown.
            // The other one is then filled with an empty string, so the constructor's null checks
            // on them never fail from here.
            Preconditions.checkArgument(this.mUrl != null || this.mTitleId != null);

            // Whichever of url and title ID is missing becomes an empty string
            if (this.mUrl == null) {
                // This writes back into the builder, so later build() calls on the same builder
                // see "" rather than null.
                this.mUrl = "";
            } else if (this.mTitleId == null) {
                this.mTitleId = "";
            }
            return new VideoSpecification(this.mUrl, this.mTitleId, this.mMimeType, this.mReportingTag, this.mStartTime, this.mAudioFormat, this.mAudioTrackIds,
                    this.mPrimaryAudioTrackId, this.mMediaQuality, this.mAttributes, this.mDuration, this.mContentType, this.mAudioLanguage,
                    this.mVideoRegion, this.mSyeUrls, this.mChannelSchedule, this.mVCID, this.mLiveLookBackMillis, this.mRendererSchemeTypeString, this.mIsEmbedded, this.mPlaybackToken);
        }

    }
}
