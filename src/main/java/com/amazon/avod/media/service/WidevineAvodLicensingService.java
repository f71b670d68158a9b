/*
 * Fetches a Widevine license for playback. getLicenseResponse asks the DrmFramework for a license
 * challenge and Base64-encodes it. It then sends the challenge with the title and session details
 * through GetPlaybackResourcesServiceClient and validates the JSON reply into a
 * WidevineLicenseResponse. Each missing or empty required element of the reply ends in a
 * DrmLicensingException carrying the malformed-response error. On a reset notification the service
 * only logs a message.
 */
package com.amazon.avod.media.service;

import com.amazon.avod.drm.widevine.WidevineLicenseResponse;
import com.amazon.avod.drm.widevine.WidevineLicensingService;
import com.amazon.avod.media.framework.error.DrmLicensingException;
import com.amazon.avod.media.framework.error.LicenseError;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.support.ConsumptionType;
import com.amazon.avod.media.playback.support.DrmFramework;
import com.amazon.avod.media.playback.support.PlaybackSupportEvaluator;
import com.amazon.avod.media.playback.support.ResetObserver;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.service.BoltHttpCaller;
import com.amazon.avod.util.Base64;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Implementation of WidevineLicensingService which issues an http/https request to an AVOD service endpoint to obtain a
 * Widevine license for the player to use.
 */
public class WidevineAvodLicensingService implements WidevineLicensingService, ResetObserver {
    /**
     * Sole collaborator; every license request goes through it.
     */
    private final GetPlaybackResourcesServiceClient mGetPlaybackResourcesServiceClient;

    @Inject
    public WidevineAvodLicensingService(final PlaybackSupportEvaluator playbackSupportEvaluator) {
        // The injected evaluator is used only to build the service client.
        this(new GetPlaybackResourcesServiceClient(playbackSupportEvaluator));
    }

    @VisibleForTesting
    WidevineAvodLicensingService(final @Nonnull GetPlaybackResourcesServiceClient getPlaybackResourcesServiceClient) {
        mGetPlaybackResourcesServiceClient = checkNotNull(getPlaybackResourcesServiceClient, "getPlaybackResourcesServiceClient");
    }

    /**
     * No state is held between calls, so a reset only writes a log line.
     */
    @Override
    public synchronized void resetState() {
        DLog.logf("Widevine licensing service does not support challenge replay");
    }

    /**
     * Generates the license request message that must be sent to the Widevine server.
     *
     * @param framework 
     *            {@link DrmFramework} that is used to generate the license challenge.
     * @param drmSessionId
     *            DRM Session Id for a specific session.  Must not be {@code null} or
     *            empty.
     * @param sendPersistentLicenseRequest 
     *            {@code true} if request for a persistent license, else {@code false}.
     * @return Widevine license challenge encoded in a base 64 string.
     * @throws DrmLicensingException
     *             If a challenge cannot be generated.
     */
    private synchronized @Nonnull String getLicenseChallenge(final @Nonnull DrmFramework framework,
            final @Nonnull String drmSessionId, final boolean sendPersistentLicenseRequest) throws DrmLicensingException {

        // The last argument is the negation of the persistent flag: a persistent license request
        // passes false, and a normal one passes true.
        final byte[] challenge = framework.generateLicenseChallenge(drmSessionId, DrmScheme.WIDEVINE,
                !sendPersistentLicenseRequest);
        // Encoded so the byte challenge can be handed to the service client as a String.
        return Base64.encodeBytes(challenge);
    }

    @Override
    public @Nonnull WidevineLicenseResponse getLicenseResponse(final @Nonnull DrmFramework framework,
            final @Nonnull String contentId,
            final @Nonnull String drmSessionId,
            final @Nonnull ConsumptionType consumptionType,
            final @Nonnull ContentType contentType,
            final boolean isDownloading,
            final @Nullable String profileId,
            final @Nullable BoltHttpCaller.ResponseListener<JSONObject> listener,
            final @Nonnull RendererSchemeType rendererSchemeType,
            final boolean sendPersistentLicenseRequest,
            final @Nullable String sessionHandoffToken) throws DrmLicensingException {
        // Runs under this object's lock via getLicenseChallenge. A DrmLicensingException from the
        // challenge step propagates before the service is called.
        final String encodedLicenseChallenge =
                getLicenseChallenge(framework, drmSessionId, sendPersistentLicenseRequest);

        // Optional assets are never requested from this path.
        final boolean includeOptionalAssets = false;
        // A null profile id becomes an absent Optional, and the listener, which may be null, is
        // passed straight to the client.
        final JSONObject jsonObject =
                mGetPlaybackResourcesServiceClient.getWidevineLicense(contentId, encodedLicenseChallenge,
                        isDownloading, Optional.fromNullable(profileId), includeOptionalAssets, consumptionType,
                        contentType, listener, rendererSchemeType, sessionHandoffToken);
        return getParsedResponse(jsonObject);
    }

    /**
     * Validates the reply top-down: the license string, the metadata object, the keyIds object,
     * then a non-empty contentKeyIds array of non-empty strings. The first gap throws, so later
     * checks never run. Constraints and hdcpTestKeyId are optional.
     */
    @VisibleForTesting
    @Nonnull WidevineLicenseResponse getParsedResponse(final JSONObject response) throws DrmLicensingException {
        if (response == null) {
            throw new DrmLicensingException(LicenseError.AIV_LICENSE_SERVICE_CALL_MALFORMED_RESPONSE,
                    "Null JSON response from Widevine server");
        }

        // optString yields an empty string when the key is missing, and the next check treats that
        // the same as null.
        final String license = response.optString("license");
        if (Strings.isNullOrEmpty(license)) {
            throw new DrmLicensingException(LicenseError.AIV_LICENSE_SERVICE_CALL_MALFORMED_RESPONSE,
                    "GetWidevineLicense succeeded but did not return a license response");
        }

        final JSONObject metadata = response.optJSONObject("metadata");
        if (metadata == null) {
            throw new DrmLicensingException(LicenseError.AIV_LICENSE_SERVICE_CALL_MALFORMED_RESPONSE,
                    "GetWidevineLicense succeeded but did not return license metadata");
        }

        final JSONObject keyIds = metadata.optJSONObject("keyIds");
        if (keyIds == null) {
            throw new DrmLicensingException(LicenseError.AIV_LICENSE_SERVICE_CALL_MALFORMED_RESPONSE,
                    "GetWidevineLicense succeeded but license metadata does not have keyIds element");
        }

        final JSONArray contentKeyIds = keyIds.optJSONArray("contentKeyIds");
        if (contentKeyIds == null) {
            throw new DrmLicensingException(LicenseError.AIV_LICENSE_SERVICE_CALL_MALFORMED_RESPONSE,
                    "GetWidevineLicense succeeded but license metadata contentKeyIds array is null");
        } else if (contentKeyIds.length() < 1) {
            throw new DrmLicensingException(LicenseError.AIV_LICENSE_SERVICE_CALL_MALFORMED_RESPONSE,
                    "GetWidevineLicense succeeded but license metadata contentKeyIds array is empty");
        }
        // Entries are copied in order, and an empty entry stops the loop and fails the whole
        // response. For example, ["k1", ""] throws at index 1 and returns no keys.
        final String[] keyIdStrings = new String[contentKeyIds.length()];
        for(int i = 0; i < contentKeyIds.length(); i++) {
            keyIdStrings[i] = contentKeyIds.optString(i);
            if (Strings .isNullOrEmpty(keyIdStrings[i])) {
                throw new DrmLicensingException(LicenseError.AIV_LICENSE_SERVICE_CALL_MALFORMED_RESPONSE,
                        "GetWidevineLicense succeeded but the returned content keyId is null or empty");
            }
        }

        final WidevineLicenseResponse.Builder builder = WidevineLicenseResponse.newBuilder(license, ImmutableList.copyOf(keyIdStrings));

        // Parse hdcp level key from PRS response.
        final JSONObject constraintsObject = metadata.optJSONObject("constraints");

        // Constraints and the hdcp object are both optional, but once hdcp is present its own hdcp
        // version string is required.
        if (constraintsObject != null) {
            // Parse out the actual hdcp enforcement level.
            final JSONObject hdcpObject = constraintsObject.optJSONObject("hdcp");
            if (hdcpObject != null) {
                final String hdcpVersion = hdcpObject.optString("hdcp");
                if (Strings.isNullOrEmpty(hdcpVersion)) {
                    throw new DrmLicensingException(
                            LicenseError.AIV_LICENSE_SERVICE_CALL_MALFORMED_RESPONSE,
                            "GetWidevineLicense succeeded but did not contain HDCP version");
                }

                builder.setHdcpVersion(hdcpVersion);
                // A missing resolution falls back to -1.
                builder.setHdcpEnforcementResolutionPixels(hdcpObject.optInt(
                        "hdcpEnforcementResolutionPixels", -1));
            }
        }

        // Read from keyIds, not from metadata. A missing key gives an empty string, which is set
        // without validation.
        String hdcpTestKeyId = keyIds.optString("hdcpTestKeyId");
        builder.setHdcpTestKeyId(hdcpTestKeyId);

        return builder.build();
    }

    @Override
    public void notifyReset() {
        // Reset notifications go through the same logging path as resetState.
        resetState();
    }
}
