/*
 * Immutable record of one subtitle load: the plugin load status, the parsed collection if there is
 * one, the download time, the parse time and the language code. The constructor rejects null for
 * every object field except the collection, so the getters marked @Nonnull hold.
 */
package com.amazon.video.sdk.avod.playbackclient.subtitle;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleCollection;
import com.amazon.video.sdk.avod.playbackclient.subtitle.download.SubtitlePluginLoadStatus;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class is used to capture all the information at the time of subtitle load
 * for e.g. status of different subtitle plugins and which subtitle was used at which time.
 */
public class SubtitleLoadStatus {
    private final TimeSpan mDownloadTime;
    /**
     * A raw long whose unit is not given and whose range is not checked here, unlike the TimeSpan
     * download time.
     */
    private final long mParseTime;
    private final String mLanguageCode;

    @Nonnull
    private final SubtitlePluginLoadStatus mSubtitlePluginLoadStatus;

    @Nullable
    private final SubtitleCollection mSubtitleCollection;

    public SubtitleLoadStatus(
            @Nonnull final SubtitlePluginLoadStatus subtitlePluginLoadStatus,
            @Nullable final SubtitleCollection subtitleCollection,
            @Nonnull final TimeSpan downloadTime,
            final long parseTime,
            @Nonnull final String languageCode) {
        // Each checkNotNull throws a NullPointerException with its message, so a bad argument
        // fails here rather than in a later getter call.
        mSubtitlePluginLoadStatus = Preconditions.checkNotNull(subtitlePluginLoadStatus, "Plugin load status cannot be null");
        mDownloadTime = Preconditions.checkNotNull(downloadTime, "Subtitle download time cannot be null");
        mParseTime = parseTime;
        mLanguageCode = Preconditions.checkNotNull(languageCode, "Subtitle language cannot be null");
        // Stored unchecked; a load without a collection is represented by null.
        mSubtitleCollection = subtitleCollection;
    }

    @Nonnull
    public SubtitlePluginLoadStatus getSubtitlePluginLoadingStatus() {
        return mSubtitlePluginLoadStatus;
    }

    @Nullable
    public SubtitleCollection getSubtitleCollection() {
        return mSubtitleCollection;
    }

    @Nonnull
    public String getLanguageCode() {
        return mLanguageCode;
    }

    @Nonnull
    public TimeSpan getDownloadTime() {
        return mDownloadTime;
    }

    public long getParseTime() {
        return mParseTime;
    }
}
