/*
 * Event that carries what was downloaded from a content URL: the URL, its content type, optional
 * download statistics and the time the event object was made.
 */
package com.amazon.avod.content.smoothstream.manifest.acquisition.events;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.event.ContentEventBase;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.playback.ContentType;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Posted when an object (such as a manifest) has been downloaded from a content URL.
 */
public class NewContentDownloadedEvent extends ContentEventBase {
    private final ContentUrl mContentUrl;
    private final DownloadStatistics mDownloadStatistics;
    private final ContentType mContentType;
    /**
     * Set when the event object is created, before the constructor body runs, so it is the
     * creation time and not the time a listener handles the event.
     */
    private final TimeSpan mEventTimeStamp = TimeSpan.now();

    public NewContentDownloadedEvent(@Nonnull final PlayableContent content, @Nonnull final ContentSessionType sessionType,
            @Nonnull final ContentUrl contentUrl, @Nullable final DownloadStatistics downloadStatistics,
            @Nonnull final ContentType contentType) {
        super(content, sessionType);
        mContentUrl = Preconditions.checkNotNull(contentUrl, "contentUrl");
        mDownloadStatistics = downloadStatistics;
        mContentType = Preconditions.checkNotNull(contentType, "contentType");
    }

    @Nonnull
    public ContentUrl getContentUrl() {
        return mContentUrl;
    }

    /**
     * May return null, because the constructor accepts null statistics.
     */
    public DownloadStatistics getDownloadStatistics() {
        return mDownloadStatistics;
    }

    @Nonnull
    public ContentType getContentType() {
        return mContentType;
    }

    @Nonnull
    public TimeSpan getEventTimeStamp() {
        return mEventTimeStamp;
    }
}
