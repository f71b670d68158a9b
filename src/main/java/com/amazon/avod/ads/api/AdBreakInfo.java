package com.amazon.avod.ads.api;

import com.amazon.avod.ads.http.AdHttpClient;
import com.amazon.avod.ads.parser.VastVmapParser;
import com.amazon.avod.ads.parser.vast.VastAd;
import com.amazon.avod.ads.parser.vast.VastDocument;
import com.amazon.avod.ads.parser.vmap.VmapAdBreak;
import com.amazon.avod.ads.parser.vmap.VmapTracking;
import com.amazon.avod.ads.parser.vmap.VmapTrackingEventType;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An ad break of the ad manifest. Its ads come from the VAST document embedded in the VMAP break or fetched
 * from the break's ad tag URI ({@link #retrieveAdInfo()}): ads with a sequence number form the pod, the others
 * the buffet.
 */
public class AdBreakInfo {
    private final VmapAdBreak mAdBreak;
    private final AdHttpClient mHttpClient;
    private AdInfo mAdPod;
    private List<AdInfo> mAdBuffet = ImmutableList.of();

    public AdBreakInfo(@Nonnull final VmapAdBreak adBreak, @Nonnull final AdHttpClient httpClient) {
        mAdBreak = Preconditions.checkNotNull(adBreak, "adBreak");
        mHttpClient = Preconditions.checkNotNull(httpClient, "httpClient");
    }

    @Nullable
    public String getId() {
        return mAdBreak.getBreakId();
    }

    @Nonnull
    public Offset getOffset() {
        return new Offset(mAdBreak.getTimeOffset());
    }

    /**
     * Reads the break's VAST document, fetching it when the break only names its URI.
     */
    public void retrieveAdInfo() throws AdNetworkException, AdParsingException {
        VastDocument document = mAdBreak.getVastAdData();
        if (document == null && mAdBreak.getAdTagUri() != null) {
            final String xml = mHttpClient.processRequest(mAdBreak.getAdTagUri());
            if (xml == null) {
                throw new AdNetworkException("No VAST document at " + mAdBreak.getAdTagUri());
            }
            try {
                document = VastVmapParser.loadVastDocument(xml);
            } catch (final Exception e) {
                throw new AdParsingException(e);
            }
        }
        final List<VastAd> podAds = Lists.newArrayList();
        final ImmutableList.Builder<AdInfo> buffet = ImmutableList.builder();
        if (document != null) {
            for (final VastAd vastAd : document.getAds()) {
                if (vastAd.getSequence() != null) {
                    podAds.add(vastAd);
                } else {
                    buffet.add(new AdInfo(null, mHttpClient, vastAd));
                }
            }
        }
        mAdPod = podAds.isEmpty() ? null : new AdInfo(mHttpClient, podAds);
        mAdBuffet = buffet.build();
    }

    /**
     * @return the pod of the break, or null when it has no sequenced ads.
     */
    @Nullable
    public AdInfo getAdPod() {
        return mAdPod;
    }

    @Nonnull
    public List<AdInfo> getAdBuffet() {
        return mAdBuffet;
    }

    /**
     * Sends the break's tracking URIs of the given event.
     */
    public void sendEvent(@Nonnull final VmapTrackingEventType eventType) throws AdNetworkException {
        for (final VmapTracking tracking : mAdBreak.getTrackingEvents()) {
            if (tracking.getEventType() == eventType && tracking.getUri() != null) {
                mHttpClient.sendSimpleBeacon(tracking.getUri());
            }
        }
    }

    /**
     * Sends the break's error tracking URIs with the given error.
     */
    public void sendError(@Nonnull final AdBreakErrorCode errorCode, @Nullable final String errorMessage) throws AdNetworkException {
        for (final VmapTracking tracking : mAdBreak.getTrackingEvents()) {
            if (tracking.getEventType() == VmapTrackingEventType.error && tracking.getUri() != null) {
                mHttpClient.sendVmapBeacon(tracking.getUri(), errorCode, errorMessage);
            }
        }
    }
}
