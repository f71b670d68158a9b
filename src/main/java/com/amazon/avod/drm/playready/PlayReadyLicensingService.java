package com.amazon.avod.drm.playready;

import com.amazon.avod.media.MediaApi;
import com.amazon.avod.media.framework.error.DrmLicensingException;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.support.ConsumptionType;
import com.amazon.avod.media.playback.support.DrmFramework;
import com.amazon.avod.media.playback.support.ResetObserver;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.service.BoltHttpCaller;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONObject;

/**
 * Interface for an entity that can generate a license response
 * for a {@link PlayReadyContentIdentifier}.
 */
@MediaApi
public interface PlayReadyLicensingService extends ResetObserver {

    /**
     * Requests the relevant DRM license response for a piece of content.
     *
     * @param drmFramework represents the DRM backend to use
     * @param contentIdentifier used to generate the challenge to find and obtain the content.
     * @param consumptionType represents what playback resources will be required
     * @param contentType denotes whether the playback is for trailer, full content, etc
     * @param offline indicates whether this is an online or an offline fetch
     * @param deviceId device identifier
     * @param persistResponse indicates whether this response will be persisted
     * @param callback a listener that will handle the result of our request
     * @param schemeIdUri A scheme that identifies what DRM scheme is being used on the MPD
     * @param renewal boolean value if(true) the request is for renew the license
     * @param dashDrmSystem DrmSystem to go along with the Dash set
     * @return the {@link PlayReadyLicenseResponse} for this challenge response
     * @throws DrmLicensingException if the license request fails
     */
    public @Nonnull
    PlayReadyLicenseResponse getLicenseResponse(
            final @Nonnull DrmFramework drmFramework,
            final @Nonnull PlayReadyContentIdentifier contentIdentifier,
            final @Nonnull ConsumptionType consumptionType,
            final @Nonnull ContentType contentType,
            final boolean offline,
            final @Nullable String deviceId,
            final boolean persistResponse,
            final @Nullable BoltHttpCaller.ResponseListener<JSONObject> callback,
            final @Nonnull RendererSchemeType schemeIdUri,
            final boolean renewal,
            final @Nullable String dashDrmSystem) throws DrmLicensingException;

    /**
     * Forces the licensing service to reset any locally stored information.
     */
    public void resetState();
}
