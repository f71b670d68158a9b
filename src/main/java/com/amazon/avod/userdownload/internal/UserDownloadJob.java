/*
 * Adapts a UserDownload and the User who owns it into a Downloadable job for the download queue.
 * The constructor accepts only the QUEUED and DELETE_IMMEDIATELY states, then derives a
 * VideoSpecification and, when possible, an AudioVideoUrls once, so the getters only return stored
 * values or delegate to the download. The DRM getters read the download's optional DrmRecord and
 * return null when it is absent.
 */
package com.amazon.avod.userdownload.internal;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.DownloadStoreType;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.download.Downloadable;
import com.amazon.avod.drm.db.DrmRecord;
import com.amazon.avod.identity.User;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.userdownload.UserDownload;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.util.Collections;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Wraps {@link UserDownload} metadata as a {@link Downloadable}.
 *
 * This class is thread-safe and immutable.
 */
public class UserDownloadJob implements Downloadable {
    private final UserDownload mDownload;
    private final DownloadableState mDownloadableState;
    private final User mUser;
    private final VideoSpecification mVideoSpecification;
    private final AudioVideoUrls mAudioVideoUrls;

    UserDownloadJob(@Nonnull final UserDownload download, @Nonnull final DownloadableState downloadableState,
            @Nonnull final User user) {
        mDownload = Preconditions.checkNotNull(download, "download");
        mDownloadableState = Preconditions.checkNotNull(downloadableState, "downloadableState");
        // Any other DownloadableState fails here with IllegalArgumentException before the user is
        // checked.
        Preconditions.checkArgument(mDownloadableState == DownloadableState.DELETE_IMMEDIATELY || mDownloadableState == DownloadableState.QUEUED,
                "Unsupported job type %s", downloadableState);

        mUser = Preconditions.checkNotNull(user, "user");
        // Ownership is matched by account ID, so the job can only be built for the download's
        // owner.
        Preconditions.checkArgument(user.getAccountId().equals(mDownload.getOwnerId()),
                "Download job must be executed by the user who owns the download");

        // Each optional download field is passed as null when absent.
        mVideoSpecification = VideoSpecification.newBuilder()
                .setAudioFormat(mDownload.getAudioFormat())
                .setAudioTrackIds(mDownload.getAudioTrackIds())
                .setMediaQuality(mDownload.getDownloadQuality())
                .setReportingTag(mDownload.getSessionId().orNull())
                .setTitleId(mDownload.getAsin())
                .setUrl(mDownload.getUrl().orNull())
                .setDuration(
                        TimeSpan.fromMilliseconds(
                                mDownload.getActualRuntimeInMs().or(Long.valueOf(mDownload.getTitleMetadata().getRuntime()))))
                .build();

        // URLs are built only when both the manifest URL and the session ID are present, giving a
        // single ContentUrl; otherwise the field is null, and getAudioVideoUrls returns that null.
        mAudioVideoUrls = mDownload.getUrl().isPresent() && mDownload.getSessionId().isPresent() ? new AudioVideoUrls(
                ImmutableList
                        .of(new ContentUrl(mDownload.getUrl().get(), mDownload.getSessionId().get())),
                mDownload.getAudioTrackMetadataList(), null, Collections.emptyMap(), null,
                null)
                : null;
    }

    @Nonnull
    public UserDownload getDownload() {
        return mDownload;
    }

    @Override
    @Nonnull
    public VideoSpecification getSpecification() {
        return mVideoSpecification;
    }

    @Override
    @Nonnull
    public File getStoragePath() {
        return mDownload.getStoragePath();
    }

    @Override
    @Nonnull
    public User getUser() {
        return mUser;
    }

    @Override
    @Nonnull
    public ContentSessionType getSessionType() {
        return ContentSessionType.DOWNLOAD;
    }

    @Override
    @Nullable
    public AudioVideoUrls getAudioVideoUrls() {
        return mAudioVideoUrls;
    }

    @Override
    @Nonnull
    public DownloadableState getDownloadableState() {
        return mDownloadableState;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof UserDownloadJob)) {
            return false;
        }
        final UserDownloadJob job = (UserDownloadJob)obj;
        // The user and the derived specification and URLs are not compared, so two jobs with the
        // same download, state and storage path are equal.
        return Objects.equal(mDownload, job.mDownload) &&
                Objects.equal(mDownloadableState, job.mDownloadableState) &&
                Objects.equal(getStoragePath(), job.getStoragePath());
    }

    @Override
    public int hashCode() {
        // This hashes the same three values that equals compares, so equal jobs share a hash code.
        return Objects.hashCode(mDownload, mDownloadableState, getStoragePath());
    }

    @Override
    public boolean isEquivalent(final Downloadable downloadable) {
        // Equivalence here is plain equality, so a Downloadable that is not a UserDownloadJob is
        // never equivalent.
        return equals(downloadable);
    }

    @Override
    @Nullable
    public String getOfflineKeyId() {
        // An absent DrmRecord yields a null key ID, the same as in the scheme and renderer getters
        // below.
        final DrmRecord drmRecord = mDownload.getDrmRecord().orNull();
        return drmRecord == null ? null : drmRecord.getOfflineKeyId();
    }

    @Override
    @Nullable
    public DrmScheme getDrmScheme() {
        final DrmRecord drmRecord = mDownload.getDrmRecord().orNull();
        return drmRecord == null ? null : drmRecord.getDrmScheme();
    }

    @Override
    @Nonnull
    public DownloadStoreType getDownloadStoreType() {
        return mDownload.getDownloadStoreType();
    }

    @Override
    @Nullable
    public RendererSchemeType getRendererSchemeType() {
        final DrmRecord drmRecord = mDownload.getDrmRecord().orNull();
        return drmRecord == null ? null : drmRecord.getRendererSchemeType();
    }

    @Override
    public String toString() {
        // Only the wrapped download is printed, under the label "Job"; the state and the user are
        // left out.
        return MoreObjects.toStringHelper("Job").addValue(mDownload).toString();
    }

    @Nullable
    @Override
    public String getQosNote() {
        return null;
    }

    @Override
    public boolean isLicensable() {
        return true;
    }

}
