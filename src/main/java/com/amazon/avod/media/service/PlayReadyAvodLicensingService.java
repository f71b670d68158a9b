/*
 * Requests a PlayReady license for one title and turns the service reply into a
 * PlayReadyLicenseResponse. getLicenseResponse builds a license challenge, sends its base64 form
 * through GetPlaybackResourcesServiceClient, then getValidatedResponse reads the JSON status and
 * can scan the decoded license XML for the expected key IDs. When the DRM framework supports
 * challenge replay, the challenge comes from one fixed header and is cached in
 * mFixedLicenseChallenge for every later call. Both the cache read and the cache clear are
 * synchronized, and resetState or notifyReset clear it so the next call generates a new challenge.
 */
package com.amazon.avod.media.service;

import android.util.Xml;

import com.amazon.avod.drm.playready.PlayReadyContentIdentifier;
import com.amazon.avod.drm.playready.PlayReadyHeader;
import com.amazon.avod.drm.playready.PlayReadyLicenseChallenge;
import com.amazon.avod.drm.playready.PlayReadyLicenseResponse;
import com.amazon.avod.drm.playready.PlayReadyLicensingService;
import com.amazon.avod.media.framework.config.LicensingConfig;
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
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PlayReadyAvodLicensingService implements PlayReadyLicensingService, ResetObserver {
    /**
     * Compared against the statusCode of asinResponse; any value other than these four is reported
     * as a malformed response.
     */
    private static final String LICENSE_STATUS_GRANTED = "GRANTED";
    private static final String LICENSE_STATUS_DEGRADED = "DEGRADED";
    private static final String LICENSE_STATUS_DENIED = "DENIED";
    private static final String LICENSE_STATUS_ERROR = "ERROR";

    // Playready Header caching
    // When the device supports challenge replay, one fixed PlayReady header is used and the
    // license challenge generated from it is cached for further calls.
    private static final PlayReadyHeader mFixedPlayReadyHeader;
    /**
     * Null until the first replay-capable request and again after resetState. It is not keyed by
     * title, so one cached challenge serves every title.
     */
    private PlayReadyLicenseChallenge mFixedLicenseChallenge = null;
    /** Fixed Playready Header. */
    static {
        // Decoded once at class load; when the framework supports replay, this header is used in
        // place of the title's own header.
        String stringHeader =
                "EAMAAAEAAQAGAzwAVwBSAE0ASABFAEEARABFAFIAIAB4AG0AbABuAHMAPQAiAGgAdAB0AHAAOgAvAC8AcwBjAGgAZQBtAGEAcwAuAG0AaQBjAHIAbwBzAG8AZgB0AC4AYwBvAG0ALwBEAFIATQAvADIAMAAwADcALwAwADMALwBQAGwAYQB5AFIAZQBhAGQAeQBIAGUAYQBkAGUAcgAiACAAdgBlAHIAcwBpAG8AbgA9ACIANAAuADAALgAwAC4AMAAiAD4APABEAEEAVABBAD4APABQAFIATwBUAEUAQwBUAEkATgBGAE8APgA8AEsARQBZAEwARQBOAD4AMQA2ADwALwBLAEUAWQBMAEUATgA+ADwAQQBMAEcASQBEAD4AQQBFAFMAQwBUAFIAPAAvAEEATABHAEkARAA+ADwALwBQAFIATwBUAEUAQwBUAEkATgBGAE8APgA8AEsASQBEAD4ANgBnADYARABEAFUAUwBkAHYAVQB5AG0AMQB5AGYARgBmADIAagBrACsAQQA9AD0APAAvAEsASQBEAD4APABDAEgARQBDAEsAUwBVAE0APgBLAGEATwBzAGMASwB4AE4AagA2ADQAPQA8AC8AQwBIAEUAQwBLAFMAVQBNAD4APABMAEEAXwBVAFIATAA+AGgAdAB0AHAAcwA6AC8ALwBwAHIAbABzAC4AYQB0AHYALQBwAHMALgBhAG0AYQB6AG8AbgAuAGMAbwBtAC8AYwBkAHAAPAAvAEwAQQBfAFUAUgBMAD4APABDAFUAUwBUAE8ATQBBAFQAVABSAEkAQgBVAFQARQBTAD4APABJAEkAUwBfAEQAUgBNAF8AVgBFAFIAUwBJAE8ATgA+ADcALgAxAC4AMQA0ADMAOQAuADAAPAAvAEkASQBTAF8ARABSAE0AXwBWAEUAUgBTAEkATwBOAD4APAAvAEMAVQBTAFQATwBNAEEAVABUAFIASQBCAFUAVABFAFMAPgA8AC8ARABBAFQAQQA+ADwALwBXAFIATQBIAEUAQQBEAEUAUgA+AA==";
        mFixedPlayReadyHeader = PlayReadyHeader.fromBase64(stringHeader);
    }

    // Constructor Parameters
    private final LicensingConfig mLicensingConfig;
    /**
     * One parser instance serves every validateLicenseResponse call; setInput gives it new input
     * each time.
     */
    private final XmlPullParser mXmlParser;
   
    /**
     * Used to query the AIV ATV License Service
     */
    private final @Nonnull GetPlaybackResourcesServiceClient mGetPlaybackResourcesServiceClient;

    /**
     * Injected entry point: takes the LicensingConfig singleton, a new Android XML pull parser and
     * a service client built from the evaluator.
     */
    @Inject
    public PlayReadyAvodLicensingService(@Nonnull final PlaybackSupportEvaluator supportEvaluator)
    {
        this(LicensingConfig.getInstance(), Xml.newPullParser(), new GetPlaybackResourcesServiceClient(supportEvaluator));
    }

    /**
     * Package-private so a config, parser and client can be passed in directly.
     */
    PlayReadyAvodLicensingService(
            final LicensingConfig licensingConfig,
            final XmlPullParser xmlPullParser,
            final GetPlaybackResourcesServiceClient getPlaybackResourcesServiceClient) {
        mLicensingConfig = licensingConfig;
        mXmlParser = xmlPullParser;
        mGetPlaybackResourcesServiceClient = getPlaybackResourcesServiceClient;
    }

    /**
     * Synchronized so the null check and the store of mFixedLicenseChallenge cannot interleave
     * with resetState. The third argument to generateLicenseChallenge is the negation of
     * isFirstAttempt, so a retry passes true.
     */
    private synchronized PlayReadyLicenseChallenge getLicenseChallenge(
            @Nonnull final DrmFramework drmFramework,
            @Nonnull final PlayReadyContentIdentifier contentIdentifier,
            final boolean isFirstAttempt) throws DrmLicensingException {
        if (drmFramework.supportsChallengeReplay()) {
            // The challenge for the fixed header is generated once and reused until reset
            byte[] licChallengeBytes;
            if (mFixedLicenseChallenge == null) {
                licChallengeBytes = drmFramework.generateLicenseChallenge(
                        mFixedPlayReadyHeader.asBase64(),
                        DrmScheme.PLAYREADY,
                        !isFirstAttempt);
                // Throwing here means null is never cached, so a later call tries generation
                // again.
                if (licChallengeBytes == null) {
                    throw new DrmLicensingException(
                            LicenseError.GENERATE_CHALLENGE_FAILURE,
                            "PlayReady returned a null license challenge for the fixed PlayReady header object");
                }
                mFixedLicenseChallenge = new PlayReadyLicenseChallenge(licChallengeBytes);
            }

            // Later calls return this same object and ignore contentIdentifier and isFirstAttempt
            // until resetState clears it.
            return mFixedLicenseChallenge;
        } else {
            // Device does not support challenge replay: generate a challenge from the title's own header.
            byte[] licChallengeBytes = drmFramework.generateLicenseChallenge(
                    contentIdentifier.getHeader().asBase64(),
                    DrmScheme.PLAYREADY,
                    !isFirstAttempt
            );
            // On this path the challenge is built from the title's header and is never cached, so
            // each call generates a new one.
            return new PlayReadyLicenseChallenge(licChallengeBytes);
        }
    }

    /** Clear cached license challenge
     * */
    @Override
    public synchronized void resetState() {
        DLog.logf("Clearing cached license challenge to force a new one to be generated");
        // The next replay-capable getLicenseChallenge call sees null and generates again from the
        // fixed header.
        mFixedLicenseChallenge = null;
    }

    @Override
    @Nonnull
    public PlayReadyLicenseResponse getLicenseResponse(
            @Nonnull final DrmFramework drmFramework,
            @Nonnull final PlayReadyContentIdentifier contentIdentifier,
            @Nonnull final ConsumptionType consumptionType,
            @Nonnull final ContentType contentType,
            boolean deviceOffline,
            @Nullable final String titleOfflineToken,
            final boolean isTrailer,
            @Nullable final BoltHttpCaller.ResponseListener<JSONObject> responseListener,
            @Nonnull final RendererSchemeType rendererSchemeType,
            final boolean isFirstAttempt,
            @Nullable final String fireOsDeviceId) throws DrmLicensingException {
        // The challenge must exist before the service call because only its base64 form is sent. A
        // null offline token becomes Optional.absent().
        final PlayReadyLicenseChallenge licenseChallenge = getLicenseChallenge(drmFramework, contentIdentifier, isFirstAttempt);

        final JSONObject playbackResourcesResponse = mGetPlaybackResourcesServiceClient.getPlayReadyLicense(
                contentIdentifier,
                licenseChallenge.asBase64(),
                deviceOffline,
                Optional.fromNullable(titleOfflineToken),
                false,
                consumptionType,
                contentType,
                isTrailer,
                responseListener,
                rendererSchemeType,
                fireOsDeviceId);

        // Validation takes a list of identifiers, so the single identifier is wrapped in one.
        return getValidatedResponse(ImmutableList.of(contentIdentifier), playbackResourcesResponse);
    }

    /**
     * Validate the content identifier of the encoded license response against the known values
     * associated with the content identifier.
     */
    private PlayReadyLicenseResponse getValidatedResponse(
            final ImmutableList<PlayReadyContentIdentifier> contentIdentifiers,
            final JSONObject playbackResourcesResponse) throws DrmLicensingException
    {
        // The key ID check runs only when this flag is on and the service granted a license.
        final boolean keyIdMismatchDetectionEnabled = mLicensingConfig.getKeyIdMismatchDetectionEnabled();
        final PlayReadyLicenseResponse.Builder prResponseBuilder = extractPlaybackResourcesLicenseResponse(playbackResourcesResponse);

        // Non-granted replies carry a null response string, so they skip the check and keep the
        // error map entry they already have.
        if (!(keyIdMismatchDetectionEnabled && prResponseBuilder.getResponseString() != null)) {
            return prResponseBuilder.build();
        }

        final PlayReadyLicenseResponse.Builder validatedResponse = validateLicenseResponse(prResponseBuilder, contentIdentifiers);
        return validatedResponse.build();
    }

    /**
     * Null input or a missing asinResponse throws. A missing asin or statusCode raises
     * JSONException, which becomes MALFORMED_RESPONSE. GRANTED returns a builder holding the
     * encoded license. Any other status returns a builder with a null response string and one
     * error map entry keyed by asin. Example: statusCode "DENIED" with no message gives the entry
     * asin → REQUEST_DENIED with message "none".
     */
    PlayReadyLicenseResponse.Builder extractPlaybackResourcesLicenseResponse(
            final JSONObject playbackResourcesResponse) throws DrmLicensingException 
    {
        if (playbackResourcesResponse == null) {
            throw new DrmLicensingException(LicenseError.AIV_LICENSE_SERVICE_CALL_MALFORMED_RESPONSE,
                    "Null JSON response from server");
        }

        try {
            final JSONObject asinResponse = playbackResourcesResponse.optJSONObject("asinResponse");
            if (asinResponse == null) {
                throw new DrmLicensingException(LicenseError.AIV_LICENSE_SERVICE_CALL_MALFORMED_RESPONSE,
                        "GetPlayReadyLicense succeeded but returned no request responses");
            } 
         
            final PlayReadyLicenseResponse.Builder playReadyResponseBuilder = PlayReadyLicenseResponse.newBuilder();
            final String asin = asinResponse.getString("asin");
            final String statusCode = asinResponse.getString("statusCode");
            final String message = asinResponse.optString("message", "none");
            DLog.logf("Response: ASIN %s, status %s, message \"%s\"", asin, statusCode, message);

            if (statusCode.equals(LICENSE_STATUS_GRANTED)) 
            {
                // Read from the top-level object, not from asinResponse; if the key is absent the
                // JSONException handler below reports it.
                final String encodedLicenseResponse = playbackResourcesResponse.getString("encodedLicenseResponse");
                if (encodedLicenseResponse == null || encodedLicenseResponse.isEmpty()) {
                    throw new DrmLicensingException(LicenseError.AIV_LICENSE_SERVICE_CALL_MALFORMED_RESPONSE,
                            "GetPlayReadyLicense succeeded but did not return a license response");
                }
                return playReadyResponseBuilder.setResponseString(encodedLicenseResponse);
            }
            else
            {
                final LicenseError error;
                if (statusCode.equals(LICENSE_STATUS_DEGRADED)) {
                    error = LicenseError.AIV_PLAYREADY_SERVICE_REQUEST_DEGRADED;
                } else if (statusCode.equals(LICENSE_STATUS_DENIED)) {
                    error = LicenseError.AIV_PLAYREADY_SERVICE_REQUEST_DENIED;
                } else if (statusCode.equals(LICENSE_STATUS_ERROR)) {
                    error = LicenseError.AIV_PLAYREADY_SERVICE_REQUEST_ERROR;
                } else {
                    // An unrecognised status, for example "PENDING", is treated the same as a
                    // malformed reply.
                    error = LicenseError.AIV_LICENSE_SERVICE_CALL_MALFORMED_RESPONSE;
                }
                playReadyResponseBuilder.addToErrorMap(asin, new DrmLicensingException(error, message));
                return playReadyResponseBuilder.setResponseString(null);
            }
        }
        catch (final JSONException ex) {
            // Wraps every JSON lookup failure above so callers only see DrmLicensingException.
            throw new DrmLicensingException(LicenseError.AIV_LICENSE_SERVICE_CALL_MALFORMED_RESPONSE,
                    "JSONException: " + ex.getMessage());
        }
    }

    // Validate the response by ensuring that the key IDs found in the license match the expected key IDs of the content identifiers.
    PlayReadyLicenseResponse.Builder validateLicenseResponse(
            final PlayReadyLicenseResponse.Builder prResponseBuilder, 
            final List<PlayReadyContentIdentifier> contentIdentifiers) 
    {
        // Copy of the caller's list, so removing matched entries leaves the caller's list
        // unchanged; whatever remains after the scan is reported as a mismatch.
        final List<PlayReadyContentIdentifier> unverifiedIds = Lists.newArrayList(contentIdentifiers);

        final String encodedLicenseResponse = prResponseBuilder.getResponseString();
        try {
            // The license is base64 XML; it is decoded to bytes and turned into a String with the
            // platform default charset before parsing.
            mXmlParser.setInput(new StringReader(new String(Base64.decode(encodedLicenseResponse))));
            boolean keyData = false;
            // keyData becomes true only when the event just before was a START_TAG named License.
            // Any other non-text event clears it, so only text directly after an opening License
            // tag is scanned for key IDs.
            for (int event = mXmlParser.next(); event != XmlPullParser.END_DOCUMENT; event = mXmlParser.next()) {
                if (event == XmlPullParser.TEXT && keyData) {
                    final PlayReadyContentIdentifier verifiedKeyId = extractKeyId(mXmlParser.getText(), unverifiedIds);
                    if (verifiedKeyId == null) {
                        // no expected key ID found in this license text
                        continue;
                    }
                    // One identifier is removed per matching text block, so a second License
                    // element can match a different expected identifier.
                    unverifiedIds.remove(verifiedKeyId);
                } else {
                    keyData = Objects.equal(mXmlParser.getName(), "License") && event == XmlPullParser.START_TAG;
                }
            }
        } catch (final XmlPullParserException xppe) {
            // We are not guaranteed that the response is well-formed and validatable - note we do NOT set the error map!
            DLog.exceptionf(xppe, "Unable to parse licensing server response XML. Cancelling response validation.");
            // When parsing fails the builder comes back unchanged with no mismatch entries, so the
            // response passes as valid.
            return prResponseBuilder;
        } catch (final IOException ioe) {
            DLog.exceptionf(ioe, "Unable to parse licensing server response XML. Cancelling response validation.");
            // Same outcome as a parse error: validation is abandoned and no errors are recorded.
            return prResponseBuilder;
        }

        // The title is fully validated if the unverified identifiers list is empty. Otherwise, the remaining
        // identifiers were not found in the response and are reported as key ID mismatches.
        final StringBuilder stringBuilder = new StringBuilder();
        // Identifiers whose getKeyId is null are skipped and never reported, even if unmatched.
        for (final PlayReadyContentIdentifier unverifiedContentIdentifier : unverifiedIds) {
            if (unverifiedContentIdentifier.getKeyId() != null) {
                final String message = String.format(" KeyID mismatch detected for %s: expected %s",
                        unverifiedContentIdentifier.getTitleId(),
                        unverifiedContentIdentifier.getKeyId());
                stringBuilder.append(message);
        
                final LicenseError error = LicenseError.AIV_PLAYREADY_SERVICE_CALL_KEYID_MISMATCH;
                // Keyed by title ID, not by ASIN as in extractPlaybackResourcesLicenseResponse,
                // and added to any entries already present.
                prResponseBuilder.addToErrorMap(unverifiedContentIdentifier.getTitleId(), new DrmLicensingException(error, message));
            }
        }
        final String errorMessage = stringBuilder.toString();
        if (!Strings.isNullOrEmpty(errorMessage)) {
            DLog.logf(errorMessage);
        }
        
        return prResponseBuilder;
    }

    /**
     * Returns the first expected identifier whose 16-byte key ID appears at any byte offset of the
     * decoded text, or null. The length guard counts base64 characters, not decoded bytes. Null or
     * empty inputs, or identifiers that all lack a key ID, give null.
     */
    @Nullable PlayReadyContentIdentifier extractKeyId(
            final @Nullable String licenseData, 
            final @Nullable List<PlayReadyContentIdentifier> contentIdentifiers) throws IOException 
    {
        // A key ID is 128 bits: 16 bytes.
        final int KEY_ID_LENGTH_IN_BYTES = 16;
        if (licenseData == null || licenseData.length() < KEY_ID_LENGTH_IN_BYTES ||
                   contentIdentifiers == null || contentIdentifiers.isEmpty()) {
            return null;
        }

        // Map the hashes of the expected key IDs to their content identifiers for fast lookup of sub-arrays.
        final HashMap<Integer, PlayReadyContentIdentifier> idsMap = Maps.newHashMapWithExpectedSize(contentIdentifiers.size());
        for (final PlayReadyContentIdentifier contentIdentifier : contentIdentifiers) {
            final String keyId = contentIdentifier.getKeyIdBase64();
            if (keyId != null) {
                idsMap.put(Arrays.hashCode(Base64.decode(contentIdentifier.getKeyIdBase64())), contentIdentifier);
            }
        }
        // Reached when no identifier has a base64 key ID.
        if (idsMap.isEmpty()) return null;

        // Decode the license data and check every 16-byte window against the expected key IDs
        final byte[] keyIdBuffer = Base64.decode(licenseData);
        // Windows start at offsets 0 through length−16. A 20-byte buffer gives offsets 0 to 4, so
        // five windows; a buffer shorter than 16 bytes gives none and the method returns null.
        for (int j = 0; j <= keyIdBuffer.length - KEY_ID_LENGTH_IN_BYTES; j++) {
            // copyOfRange includes the first index and excludes the second.
            final int k = j + KEY_ID_LENGTH_IN_BYTES;
            // A window matches when its hash equals a stored key ID hash.
            final int subHash = Arrays.hashCode(Arrays.copyOfRange(keyIdBuffer, j, k));
            if (idsMap.containsKey(subHash)) {
                // Scanning stops at the lowest offset that matches, so with several expected IDs
                // present the earliest in the buffer wins.
                return idsMap.get(subHash);
            }
        }
        
        return null;
    }

    @Override
    public void notifyReset() {
        // Lets an external reset clear the cached fixed-header challenge through the ResetObserver
        // callback.
        resetState();
    }
}
