package com.amazon.avod.media.service;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.identity.AndroidIdentity;
import com.amazon.avod.identity.HouseholdInfo;
import com.amazon.avod.identity.User;
import com.amazon.avod.media.MediaSystem;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A {@link PlaybackHealthServiceRequest} is a request object
 * that is sent to the Playback Health Service to status check the CDN URLs.
 */
public class PlaybackHealthServiceRequest {

    /**
     * Holds the finalized JSONObject of the {@link PlaybackHealthServiceRequest}.
     */
    private final JSONObject mRequestJson;

    /**
     * The fields needed for the call to an outside service.
     */
    private final ContentSession mContentSession;
    private final AndroidIdentity mIdentity;
    private final AudioVideoUrls mAudioVideoUrls;
    private final VideoSpecification mVideoSpecification;

    /**
     * Keys of the request {@link JSONObject} fields.
     */
    private static final String SESSION_CONTEXT_KEY = "sessionContext";
    private static final String DEVICE_ID_KEY = "deviceId";
    private static final String DEVICE_TYPE_ID_KEY = "deviceTypeId";
    private static final String TITLE_ID_KEY = "titleId";
    private static final String MARKETPLACE_ID_KEY = "marketplaceId";
    private static final String CUSTOMER_ID_KEY = "customerId";
    private static final String DRM_KEY = "drm";
    private static final String STREAMING_SESSION_ID_KEY = "streamingSessionId";
    private static final String STREAMING_TECHNOLOGY_KEY = "streamingTech";
    private static final String CDN_RANKS_KEY = "cdnRanks";
    private static final String CDN_RANK_KEY = "cdnRank";
    private static final String CDN_NAME_KEY = "cdnName";
    private static final String CDN_URL_KEY = "url";

    /**
     * Holds the session context of the {@link PlaybackHealthServiceRequest} request.
     */
    private final JSONObject mSessionContext;

    /**
     * Constructs a {@link PlaybackHealthServiceRequest} object by initializing the
     * object fields with a predetermined set of fields in JSON format.
     *
     * @param contentSession contains the {@link com.amazon.avod.player.ContentRequest} the class is retrieving the url information from.
     * @param identity the {@link AndroidIdentity} used to get the marketplace and the current user.
     * @param urls the {@link AudioVideoUrls} that contains the current {@link com.amazon.avod.content.urlvending.ContentUrl}.
     * @param videoSpecification {@link VideoSpecification} that is used to get the title ID of the {@link com.amazon.avod.player.ContentRequest} of the player.
     */
    public PlaybackHealthServiceRequest(
            @Nonnull final ContentSession contentSession,
            @Nonnull final AndroidIdentity identity,
            @Nonnull final AudioVideoUrls urls,
            @Nonnull final VideoSpecification videoSpecification) throws PlaybackHealthServiceRequestException {
        // Only JSONException is caught and wrapped. A null argument still fails with the
        // NullPointerException from checkNotNull.
        try {
            this.mContentSession = Preconditions.checkNotNull(contentSession, "contentSession");
            this.mIdentity = Preconditions.checkNotNull(identity, "identity");
            this.mAudioVideoUrls = Preconditions.checkNotNull(urls, "audioVideoUrls");
            this.mVideoSpecification = Preconditions.checkNotNull(videoSpecification, "videoSpecification");

            this.mRequestJson = new JSONObject();
            this.mSessionContext = new JSONObject();

            // Device id and type come from the MediaSystem singleton, which must be set up before
            // a request is built.
            DeviceIdentity deviceIdentity = MediaSystem.getInstance().getDeviceIdentity();
            this.mSessionContext.put(DEVICE_ID_KEY, deviceIdentity.getDeviceId());
            this.mSessionContext.put(DEVICE_TYPE_ID_KEY, deviceIdentity.getDeviceTypeId());
            // drm, streaming tech and session id describe only the URL currently selected, not
            // every URL in the list.
            ContentUrl contentUrl = this.mContentSession.getContentUrlSelector().getCurrentContentUrl();
            this.mSessionContext.put(DRM_KEY, contentUrl.getDrm());
            this.mSessionContext.put(STREAMING_TECHNOLOGY_KEY, contentUrl.getStreamingTechnology());
            this.mSessionContext.put(STREAMING_SESSION_ID_KEY, contentUrl.getSessionId());
            this.mSessionContext.put(TITLE_ID_KEY, this.mVideoSpecification.getTitleId());

            HouseholdInfo householdInfo = this.mIdentity.getHouseholdInfo();

            // A marketplace is required. Without one no request is built and the constructor
            // throws.
            Optional<String> marketplaceId = householdInfo.getAvMarketplace();
            if (marketplaceId.isPresent()) {
                this.mSessionContext.put(MARKETPLACE_ID_KEY, marketplaceId.get());
            } else {
                throw new PlaybackHealthServiceRequestException("market place is absent");
            }

            // Could be null if there is no current user for the given HouseholdInfo object
            Optional<User> user = householdInfo.getCurrentUser();
            // A null value makes org.json drop the key, so customerId is left out when there is no
            // current user.
            this.mSessionContext.put(CUSTOMER_ID_KEY, (user.isPresent()) ? user.get().getAccountId() : null);

            // The session context is filled before nesting. Later changes to mSessionContext would
            // still appear because the same object is nested.
            this.mRequestJson.put(SESSION_CONTEXT_KEY, mSessionContext);
        } catch (final JSONException e) {
            String message = String.format("JSONException happened when creating PlaybackHealthServiceRequest: %s", e);
            DLog.errorf(message);
            throw new PlaybackHealthServiceRequestException(e);
        }
    }

    /**
     * Adds the ranked CDN URLs to the request and returns the request JSON.
     */
    public JSONObject getPlaybackHealthServiceRequestJSON() {
        try {
            // The CDN list is rebuilt on each call, so URL changes since construction are picked
            // up.
            JSONArray cdnRanks = new JSONArray();
            // Ranks are 1-based in list order. Three URLs get ranks 1, 2 and 3.
            int i = 1;
            for (ContentUrl url : mAudioVideoUrls.getContentUrls()) {
                JSONObject cdnTest = new JSONObject();
                cdnTest.put(CDN_RANK_KEY, i);
                cdnTest.put(CDN_NAME_KEY, url.getCdnName());
                cdnTest.put(CDN_URL_KEY, url.getUrl());
                cdnRanks.put(cdnTest);
                i++;
            }
            // put replaces any earlier cdnRanks, so repeated calls do not pile up entries.
            mRequestJson.put(CDN_RANKS_KEY, cdnRanks);
        } catch (final JSONException e) {
            // On failure the returned JSON keeps whatever cdnRanks a previous call stored, or none
            // at all.
            DLog.logf("Error while building PlaybackHealthServiceRequest JSONObject.");
        }

        // The internal object itself is returned, not a copy.
        return mRequestJson;
    }
}
