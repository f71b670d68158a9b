package com.amazon.avod.ads.api;

import com.amazon.avod.ads.http.AdHttpClient;
import com.amazon.avod.ads.parser.vmap.VmapAdBreak;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * The ad breaks of a title, from its VMAP document.
 */
public class AdManifest {
    private final List<AdBreakInfo> mAdBreaks;

    private AdManifest(@Nonnull final List<AdBreakInfo> adBreaks) {
        mAdBreaks = adBreaks;
    }

    @Nonnull
    public static AdManifest createAdManifest(@Nonnull final List<VmapAdBreak> adBreaks, @Nonnull final AdHttpClient httpClient) {
        final ImmutableList.Builder<AdBreakInfo> breaks = ImmutableList.builder();
        for (final VmapAdBreak adBreak : adBreaks) {
            breaks.add(new AdBreakInfo(adBreak, httpClient));
        }
        return new AdManifest(breaks.build());
    }

    @Nonnull
    public static AdManifest createEmtpyAdManifest() {
        return new AdManifest(ImmutableList.<AdBreakInfo>of());
    }

    @Nonnull
    public List<AdBreakInfo> getAdBreaks() {
        return mAdBreaks;
    }
}
