/*
 * Declares the contract for fetching a Widevine license response for one DRM session of a title,
 * described by the DRM framework, consumption and content type, renderer scheme, download flag and
 * optional request id, listener and resource token. It extends ResetObserver and declares
 * resetState, so implementations can be told to drop every resource they hold.
 */
package com.amazon.avod.drm.widevine;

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
 * Callers receive a non-null WidevineLicenseResponse or a DrmLicensingException; the soft-license
 * and download flags travel with each call rather than living in shared state.
 */
public interface WidevineLicensingService extends ResetObserver {

    /**
     *返回给定 DRM 会话和请求上下文的许可证响应。
     */
    @Nonnull
    WidevineLicenseResponse getLicenseResponse(@Nonnull DrmFramework drmFramework,
                                               @Nonnull String titleId,
                                               @Nonnull String drmSessionId,
                                               @Nonnull ConsumptionType consumptionType,
                                               @Nonnull ContentType contentType,
                                               boolean isSoftLicenseRequest,
                                               @Nullable String contentListRequestId,
                                               @Nullable BoltHttpCaller.ResponseListener<JSONObject> listener,
                                               @Nonnull RendererSchemeType schemeType,
                                               final boolean isDownload, @Nullable String pResourceDataToken) throws DrmLicensingException;

    /**
     *重置所有服务资源。
     */
    void resetState();
}
