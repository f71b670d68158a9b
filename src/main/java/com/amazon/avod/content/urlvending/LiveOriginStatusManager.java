package com.amazon.avod.content.urlvending;

import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Tracks which live origins the server currently reports as unusable, so that failover does not
 * pick a URL set served from one of them. Each download's response may carry the header
 * {@link #BLACKLISTED_ORIGINS_HEADER} with a comma-separated list of origins; the latest list
 * received replaces the previous one.
 */
public class LiveOriginStatusManager {
    public static final String BLACKLISTED_ORIGINS_HEADER = "x-live-origin-blacklist";

    private ImmutableSet<String> mBlacklistedOrigins = ImmutableSet.of();

    public synchronized void updateOriginStatus(@Nonnull final DownloadStatistics downloadStatistics) {
        final Map<String, List<String>> headers = downloadStatistics.getUnformattedHeaders();
        if (headers == null) {
            return;
        }
        for (final Map.Entry<String, List<String>> header : headers.entrySet()) {
            if (header.getKey() != null && BLACKLISTED_ORIGINS_HEADER.equals(header.getKey().toLowerCase(Locale.US))) {
                final ImmutableSet.Builder<String> origins = ImmutableSet.builder();
                for (final String value : header.getValue()) {
                    origins.addAll(Splitter.on(',').trimResults().omitEmptyStrings().split(value));
                }
                mBlacklistedOrigins = origins.build();
                return;
            }
        }
    }

    @Nonnull
    public synchronized ImmutableSet<String> getBlacklistedOrigins() {
        return mBlacklistedOrigins;
    }
}
