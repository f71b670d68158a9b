package com.amazon.avod.core.constants;

import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.util.DLog;
import com.google.common.base.Converter;
import com.google.common.base.Enums;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * List of different types of content.
 */
public enum ContentType implements MetricParameter {
    /**
     * Only MOVIE and EPISODE are downloadable. The second value is the ref marker abbreviation,
     * and the first is the metrics key.
     */
    MOVIE("Movie",          "mv", true),
    EPISODE("Episode",      "ep", true),
    SEASON("Season",        "seas", false),
    SERIES("Series",        "ser", false),
    LIVE_EVENT("LiveEvent", "le", false);

    /**
     * Matches the constant name exactly and by case through Enum.valueOf, not the metrics key.
     * "MOVIE" resolves, while "Movie" and "movie" do not.
     */
    private static final Converter<String, ContentType> LOOKUP = Enums.stringConverter(ContentType.class);

    private final String mLoadtimeMetricsReportingKey;
    private final String mRefMarkerAbbreviation;
    private final boolean mIsDownloadable;

    /**
     * @param loadtimeMetricsReportingKey - key to represent the content type to load time
     *     metrics
     * @param refMarkerAbbreviation - a short string to use as part of a Ref Marker
     *     referrerTag
     * @param isDownloadable - whether or not content of the given type can be downloaded
     */
    ContentType(final String loadtimeMetricsReportingKey, final String refMarkerAbbreviation, final boolean isDownloadable) {
        mLoadtimeMetricsReportingKey = Preconditions.checkNotNull(loadtimeMetricsReportingKey, "loadtimeMetricsReportingKey");
        mRefMarkerAbbreviation = Preconditions.checkNotNull(refMarkerAbbreviation, "refMarkerAbbreviation");
        mIsDownloadable = isDownloadable;
    }

    @Nonnull
    public String getLoadtimeMetricsReportingKey() {
        return mLoadtimeMetricsReportingKey;
    }

    public boolean isDownloadable() {
        return mIsDownloadable;
    }

    @Nonnull
    public String getRefMarkerAbbreviation() {
        return mRefMarkerAbbreviation;
    }

    @Override
    @Nonnull
    public String toReportableString() {
        // Reports the same key as getLoadtimeMetricsReportingKey, for example "Movie" for MOVIE.
        return mLoadtimeMetricsReportingKey;
    }

    /**
     * @return the type corresponding to the supplied string representation. Null is returned in
     *     the case of a null type or if the type does not have a corresponding value in the enum.
     */
    @Nullable
    public static ContentType lookup(@Nullable String type) {
        if (type == null) {
            return null;
        }

        try {
            // An unknown name throws IllegalArgumentException. It is logged and turned into null,
            // so callers see null for both a missing and an unrecognised type.
            return LOOKUP.convert(type);
        } catch (IllegalArgumentException e) {
            DLog.errorf("ContentTypeLookupError: %s is not a valid content type.", type);
            return null;
        }
    }

    /**
     * @param type The content type.
     * @return True if the content type is a movie.
     */
    public static boolean isMovie(@Nullable ContentType type) {
        return MOVIE == type;
    }

    /**
     * @param type The content type.
     * @return True if the content type is an episode.
     */
    public static boolean isEpisode(@Nullable ContentType type) {
        return EPISODE == type;
    }

    /**
     * @param type The content type.
     * @return True if the content type is a season.
     */
    public static boolean isSeason(@Nullable ContentType type) {
        return SEASON == type;
    }

    /**
     * @param type The content type.
     * @return True if the content type is a series.
     */
    public static boolean isSeries(@Nullable ContentType type) {
        return SERIES == type;
    }

    /**
     * @param type The content type.
     * @return True if the content type is a live event.
     */
    public static boolean isLiveEvent(@Nullable ContentType type) {
        return LIVE_EVENT == type;
    }

    /**
     * @param type The content type.
     * @return True if the content type is either a movie or episode.
     */
    public static boolean isSingularType(final ContentType type) {
        // Null yields false, because both checks compare by identity.
        return isMovie(type) || isEpisode(type);
    }
}
