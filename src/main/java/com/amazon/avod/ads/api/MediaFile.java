package com.amazon.avod.ads.api;

import com.amazon.avod.ads.parser.vast.VastMediaFile;
import com.google.common.base.Preconditions;
import com.google.common.collect.Ordering;

import java.net.URI;
import java.util.Comparator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A media file of a linear ad.
 */
public class MediaFile {
    private static final Comparator<MediaFile> BITRATE_COMPARATOR = new Comparator<MediaFile>() {
        @Override
        public int compare(final MediaFile lhs, final MediaFile rhs) {
            return Ordering.natural().nullsFirst().compare(lhs.getBitrateKbps(), rhs.getBitrateKbps());
        }
    };

    private final VastMediaFile mMediaFile;

    public MediaFile(@Nonnull final VastMediaFile mediaFile) {
        mMediaFile = Preconditions.checkNotNull(mediaFile, "mediaFile");
    }

    /**
     * @return orders media files by ascending bitrate, files without a bitrate first.
     */
    @Nonnull
    public static Comparator<MediaFile> getBitrateComparator() {
        return BITRATE_COMPARATOR;
    }

    public URI getUri() {
        return mMediaFile.getUri();
    }

    public String getMimeType() {
        return mMediaFile.getType();
    }

    public int getWidth() {
        return mMediaFile.getWidth();
    }

    public int getHeight() {
        return mMediaFile.getHeight();
    }

    @Nullable
    public Integer getBitrateKbps() {
        return mMediaFile.getBitrate();
    }

    @Nullable
    public Boolean isScalable() {
        return mMediaFile.isScalable();
    }

    @Override
    public String toString() {
        return mMediaFile.toString();
    }
}
