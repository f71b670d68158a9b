package com.amazon.avod.content.urlvending;

import com.amazon.avod.content.ContentException;
import com.google.common.collect.ImmutableMap;

import javax.annotation.Nonnull;

/**
 * Makes the content URL switching policies of a content session from {@link CdnSwitchConfig}: one
 * for manifest downloads and one for fragment downloads, which differ in the tries one download
 * gets before switching.
 */
public class ContentUrlSwitchingPolicyFactory {
    private final CdnSwitchConfig mConfig = CdnSwitchConfig.INSTANCE;

    @Nonnull
    public ContentUrlSwitchingPolicy newContentUrlSwitchingPolicyForManifest() {
        return newPolicy(mConfig.getMaxNumberTriesPerManifest());
    }

    @Nonnull
    public ContentUrlSwitchingPolicy newContentUrlSwitchingPolicyForFragment() {
        return newPolicy(mConfig.getMaxNumberTriesPerFragment());
    }

    @Nonnull
    private ContentUrlSwitchingPolicy newPolicy(final int maxTriesPerDownload) {
        return new SmoothStreamingContentUrlSwitchingPolicy(maxTriesPerDownload,
                ImmutableMap.of(ContentException.ContentError.CDN_ERROR, mConfig.getMaxNumberTriesForCdnError(),
                        ContentException.ContentError.NETWORK_ERROR, mConfig.getMaxNumberTriesForNetworkError()),
                mConfig.getWindowToRememberErrors(),
                mConfig.getMaxNumberOfCDNSwitchesPerWindow(),
                mConfig.getWindowToRememberCDNSwitches());
    }
}
