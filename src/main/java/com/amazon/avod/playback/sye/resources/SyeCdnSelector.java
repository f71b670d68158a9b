/*
 * Turns the SYE response in a video specification into an ordered list of SyeCdn entries and
 * tracks which entry is current. fromSpecs checks the response, works out the lookback and start
 * time once, and gives those values to every entry. getCdn returns the entry at the current index,
 * and switchCdn moves that index on round-robin. Both lock on the list, so an index update and a
 * read do not interleave.
 */
package com.amazon.avod.playback.sye.resources;

import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.config.PlaybackDebugOverride;
import com.amazon.avod.util.DLog;
import com.amazon.syeurlvendingservice.GetSyeUrlResponse;
import com.amazon.syeurlvendingservice.type.Cdn;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * create SYE cdn list from the sye response and select current CDN for media.
 */
public class SyeCdnSelector {

    private final List<SyeCdn> mSyeCdnList;
    /**
     * Starts at zero, so the first CDN in response order is used until switchCdn is called. The
     * modulo in switchCdn keeps it within [0, size).
     */
    private int mCurrentSyeCdnIndex = 0;

    /**
     * Creates a selector from the SYE cdns of the given video specification.
     */
    public static @Nonnull SyeCdnSelector fromSpecs(final @Nonnull VideoSpecification videoSpecs) {
        Preconditions.checkNotNull(videoSpecs, "videoSpecification cannot be null");
        final GetSyeUrlResponse getSyeUrlResponse = videoSpecs.getSyeResponse();
        Preconditions.checkArgument(getSyeUrlResponse != null, "sye response must exist");
        final List<Cdn> cdns = videoSpecs.getSyeUrls();
        Preconditions.checkArgument(cdns != null && !cdns.isEmpty(), "sye cdn must exist");

        final PlaybackDebugOverride playbackDebugOverride = PlaybackDebugOverride.getInstance();
        // A positive debug override wins. Zero or a negative value falls back to the spec, e.g.
        // override 0 and spec 30000 give 30000.
        final long lookbackDurationMillis =
            playbackDebugOverride.getLiveEventLookBackDurationMillis() > 0L
                ? playbackDebugOverride.getLiveEventLookBackDurationMillis()
                : videoSpecs.getLiveLookBackMillis();

        // The pattern has no zone field, so the timestamp text is read as UTC.
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // -1 means no start time. It stays when startTime is absent or fails to parse.
        long starTimeMillis = -1;
        if (getSyeUrlResponse.startTime.isPresent()) {
            final String startTimeGmt = getSyeUrlResponse.startTime.get();
            try {
                starTimeMillis = simpleDateFormat.parse(startTimeGmt).getTime();
            } catch (final ParseException parseException) {
                DLog.warnf("Failed to parse star time: %s. using -1 to indicate no start time", startTimeGmt);
            }
        }

        final ImmutableList.Builder<SyeCdn> syeUrlListBuilder = ImmutableList.builder();
        for (final Cdn cdn : cdns) {
            // Every CDN must carry all five fields. One missing field throws
            // IllegalArgumentException, and no selector is built.
            Preconditions.checkArgument(cdn.frontendUrl.isPresent(), "frontendUrl must be present");
            Preconditions.checkArgument(cdn.token.isPresent(), "cdn must be present");
            Preconditions.checkArgument(cdn.cdnName.isPresent(), "cdnName must be present");
            Preconditions.checkArgument(cdn.channelId.isPresent(), "channelId must be present");
            Preconditions.checkArgument(cdn.urlSetId.isPresent(), "urlSetId must be present");
            // Duration arrives in seconds and is converted, e.g. 90 becomes 90000 ms. Lookback and
            // start time are identical across entries.
            final SyeCdn syeUrl = new SyeCdn(
                cdn.frontendUrl.get(),
                cdn.token.get(),
                cdn.cdnName.get(),
                cdn.channelId.get(),
                cdn.urlSetId.get(),
                (int)lookbackDurationMillis,
                starTimeMillis,
                TimeUnit.SECONDS.toMillis(getSyeUrlResponse.duration));
            syeUrlListBuilder.add(syeUrl);
        }
        return new SyeCdnSelector(syeUrlListBuilder.build());
    }

    public SyeCdnSelector(final @Nonnull List<SyeCdn> syeCdnList) {
        mSyeCdnList = Preconditions.checkNotNull(syeCdnList, "syeCdnList");
        // An empty list is rejected, so getCdn's index is always valid and switchCdn never takes a
        // modulo of zero.
        Preconditions.checkArgument(!syeCdnList.isEmpty(), "syeCdnList cannot be empty");
    }

    /**
     * Get the current CDN for use.
     */
    public SyeCdn getCdn() {
        synchronized (mSyeCdnList) {
            return mSyeCdnList.get(mCurrentSyeCdnIndex);
        }
    }

    /**
     * Switch over to next available SYE CDN.
     */
    public void switchCdn() {
        synchronized (mSyeCdnList) {
            // Wraps to the first CDN after the last, e.g. with three CDNs index 2 becomes (2+1)%3
            // = 0.
            mCurrentSyeCdnIndex = (mCurrentSyeCdnIndex + 1) % mSyeCdnList.size();
        }
    }

    public List<SyeCdn> getAllCdns() {
        // Returns every CDN in order, whichever one is current.
        return ImmutableList.copyOf(mSyeCdnList);
    }
}
