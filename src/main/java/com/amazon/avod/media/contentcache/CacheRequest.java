package com.amazon.avod.media.contentcache;

import com.amazon.avod.identity.User;
import com.amazon.avod.media.playback.VideoSpecification;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * {@link CacheRequest} represents a request to cache certain content by the time of playback.
 * See {@link CacheRequest.Builder#setVideoSpecification},
 * {@link CacheRequest.Builder#setIsEntitledToWatch},
 * {@link CacheRequest.Builder#setUser},
 * {@link CacheRequest.Builder#setPriority}.
 *
 * A list of {@link CacheRequest}s may be passed to {@link VideoCacheManager#cacheTitleList}.
 *
 * {@link CacheRequest} includes a {@code User}.
 */
public class CacheRequest {
    private final VideoSpecification mVideoSpec;
    private final String mSource;
    private final boolean mIsEntitledToWatch;
    private final int mPriority;
    private final User mUser;
    private final boolean mIsDeferrable;

    /**
     * The video specification and source must be non-null or build() throws. Source defaults to
     * "unknown", so it fails only after setSource(null), while a builder with no
     * setVideoSpecification call always fails. The user is not checked here.
     */
    private CacheRequest(final Builder builder) {
        mVideoSpec = Preconditions.checkNotNull(builder.mVideoSpec);
        mSource = Preconditions.checkNotNull(builder.mSource);
        mIsEntitledToWatch = builder.mIsEntitledToWatch;
        mPriority = builder.mPriority;
        mUser = builder.mUser;
        mIsDeferrable = builder.mIsDeferrable;
    }

    /**
     * @return the video specification to cache.
     */
    @Nonnull
    public VideoSpecification getVideoSpecification() {
        return mVideoSpec;
    }

    /**
     * @return the priority of this request.
     */
    public int getPriority() {
        return mPriority;
    }

    /**
     * @return true if the requestor is entitled to watch or play the content, false otherwise.
     */
    public boolean isEntitledToWatch() {
        return mIsEntitledToWatch;
    }

    /**
     * @return the source of this request for identification purposes.
     */
    @Nonnull
    public String getSource() {
        return mSource;
    }

    /**
     * @return the target {@link User} for caching.
     */
    @Nonnull
    public User getUser() {
        return mUser;
    }

    /**
     * @return Whether caching for this {@link CacheRequest} should be deferrable.
     */
    public boolean isDeferrable() {
        return mIsDeferrable;
    }

    /**
     * Splits the video within this {@link CacheRequest} by unrolling the audio track dimension.
     * For instance, if the {@link CacheRequest} contains a VideoSpecification for (Content,
     * Subtitle, [enUS, enUK]), the result of unrollByAudioTrack will be:
     *   1. (Content, Subtitle, enUS)
     *   2. (Content, Subtitle, enUK)
     * @return An ImmutableList<CacheRequest> containing a CacheRequest for each VideoSpecification
     * in VideoSpecification.unrollByAudioTrack().
     */
    public ImmutableList<CacheRequest> unrollByAudioTrack() {
        // One request per unrolled specification, in iterator order, with every other field
        // copied. For example, a spec with audio tracks [enUS, enUK] yields two requests that
        // differ only in their specification.
        final ImmutableList.Builder<CacheRequest> result = new ImmutableList.Builder<>();
        final Iterator<VideoSpecification> specs = getVideoSpecification().unrollByAudioTrack().iterator();
        while (specs.hasNext()) {
            final VideoSpecification spec = specs.next();
            final CacheRequest videoRequest = this.asBuilder().setVideoSpecification(spec).build();
            result.add(videoRequest);
        }
        return result.build();
    }

    /**
     * Creates a copy of this CacheRequest whose VideoSpecification is trimmed to its first audio track.
     */
    public CacheRequest trimToFirstAudioTrack() {
        // All fields other than the specification are copied unchanged from this request.
        final VideoSpecification spec = mVideoSpec.trimToFirstAudioTrack();
        return this.asBuilder().setVideoSpecification(spec).build();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CacheRequest)) {
            return false;
        }
        final CacheRequest that = (CacheRequest)o;
        // The user takes no part in equality. Two requests for different users with otherwise
        // equal fields compare equal and collapse into one entry in a set or map key.
        return Objects.equal(getVideoSpecification(), that.getVideoSpecification())
            && Objects.equal(getPriority(), that.getPriority())
            && Objects.equal(isEntitledToWatch(), that.isEntitledToWatch())
            && Objects.equal(getSource(), that.getSource())
            && Objects.equal(isDeferrable(), that.isDeferrable());
    }

    @Override
    public int hashCode() {
        // Hashes exactly the five fields compared in equals, so the two must change together.
        return Objects.hashCode(getVideoSpecification(), getPriority(), isEntitledToWatch(),
                getSource(), isDeferrable());
    }

    @Override
    public String toString() {
        // The user is left out of the string form as well.
        return MoreObjects.toStringHelper(this)
            .add("mVideoSpec", getVideoSpecification())
            .add("mSource", mSource)
            .add("mIsEntitledToWatch", mIsEntitledToWatch)
            .add("mPriority", mPriority)
            .add("mIsDeferrable", mIsDeferrable)
            .toString();
    }

    /**
     * Creates a builder initialized from this request.
     * @return created builder
     */
    public Builder asBuilder() {
        return newBuilder(this);
    }

    /**
     * Creates builder to build {@link CacheRequest} for the specified user.
     * @return created builder
     */
    public static Builder newBuilder(final @Nonnull User user) {
        return new Builder(user);
    }

    /**
     * Creates a new builder from the specified request.
     * @return created builder
     */
    public static Builder newBuilder(final @Nonnull CacheRequest other) {
        Preconditions.checkNotNull(other, "request");
        return new Builder(other);
    }

    /**
     * Builds {@link CacheRequest}.
     */
    public static class Builder {
        /**
         * Defaults: not entitled, source "unknown", priority 0, not deferrable. The video
         * specification has no default and must be set before build().
         */
        private User mUser;
        private VideoSpecification mVideoSpec;
        private boolean mIsEntitledToWatch = false;
        private String mSource = "unknown";
        private int mPriority = 0;
        private boolean mIsDeferrable = false;

        private Builder(final @Nonnull User user) {
            mUser = Preconditions.checkNotNull(user);
        }

        /**
         * Copies every field, including the user, without re-checking it for null.
         */
        private Builder(final @Nonnull CacheRequest request) {
            mVideoSpec = request.getVideoSpecification();
            mIsEntitledToWatch = request.isEntitledToWatch();
            mSource = request.getSource();
            mPriority = request.getPriority();
            mUser = request.getUser();
            mIsDeferrable = request.isDeferrable();
        }

        /**
         * Set the video specification that identifies the video and quality of the video that
         * is being cached.
         *
         * @param videoSpec {@link VideoSpecification}
         * @return {@link Builder}
         */
        public Builder setVideoSpecification(final VideoSpecification videoSpec) {
            mVideoSpec = videoSpec;
            return this;
        }

        /**
         * Set whether this {@link CacheRequest} has entitlement to watch or play content.
         * @return {@link Builder}
         */
        public Builder setIsEntitledToWatch(final boolean isEntitledToWatch) {
            mIsEntitledToWatch = isEntitledToWatch;
            return this;
        }

        /**
         * Is used for identification purposes only.
         * @param source the source from where the {@link CacheRequest} comes
         * @return {@link Builder}
         */
        public Builder setSource(final String source) {
            mSource = source;
            return this;
        }

        /**
         * Allows to change the target user.
         * @param user to update target user
         * @return {@link Builder}
         */
        public Builder setUser(final User user) {
            mUser = user;
            return this;
        }

        /**
         * Set the priority of this cache request
         * @return {@link Builder}
         */
        @Deprecated
        public Builder setPriority(final int priority) {
            mPriority = priority;
            return this;
        }

        /**
         * Set whether to defer caching for this {@link CacheRequest}.
         *
         * @return {@link Builder}
         */
        public Builder setIsDeferrable(final boolean isDeferrable) {
            mIsDeferrable = isDeferrable;
            return this;
        }

        /**
         * @return newly created instance of {@link CacheRequest}
         */
        public CacheRequest build() {
            return new CacheRequest(this);
        }
    }
}
