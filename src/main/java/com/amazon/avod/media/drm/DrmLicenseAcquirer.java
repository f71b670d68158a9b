/*
 * Turns a content session into a DRM license request. doLicensing reads the title id, encryption
 * header, content type, playback token and consumption id from the session. It maps the session
 * type to a consumption type and a hold-native-licenses flag, then hands everything to getLicense.
 * getLicense wraps one BaseDrmSystem.acquireLicense call with a new event reporter and a QA metric
 * record, and returns the offline key id of the stored rights. Unencrypted sessions yield null,
 * and precache sessions may instead return the caller's previous license unchanged.
 */
package com.amazon.avod.media.drm;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.drm.db.DrmStoredRights;
import com.amazon.avod.drm.db.DrmStoredRightsWithId;
import com.amazon.avod.drm.event.EventDispatchingLicenseAcquisitionEventReporter;
import com.amazon.avod.drm.event.LicenseAcquisitionEventReporter;
import com.amazon.avod.media.framework.error.DrmLicensingException;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.event.EventDispatcher;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.support.ConsumptionType;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.QALog;
import com.amazon.avod.util.QALog.QAEvent;
import com.amazon.avod.util.QALog.QAMetric;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * <p>Manages the lifecycle of DRM license acquisition according to different consumption types:
 * Download, Streaming, etc.</p>
 */
public class DrmLicenseAcquirer {
    /**
     * Does the actual acquisition and answers whether licensing is enabled for a scheme pair;
     * every call on this instance shares it.
     */
    private final BaseDrmSystem mDrmSystem;
    /**
     * Builds a fresh event reporter for each getLicense call, bound to that session's event
     * dispatcher.
     */
    private final EventDispatchingLicenseAcquisitionEventReporter.Factory mReporterFactory;

    /**
     * Uses the shared default reporter factory.
     */
    public DrmLicenseAcquirer(@Nonnull final BaseDrmSystem drmSystem) {
        this(drmSystem, EventDispatchingLicenseAcquisitionEventReporter.FACTORY);
    }

    /**
     * Package-private so a different reporter factory can be supplied; both arguments are
     * null-checked so a bad setup fails at construction rather than on the first licensing call.
     */
    DrmLicenseAcquirer(@Nonnull final BaseDrmSystem drmSystem,
            @Nonnull final EventDispatchingLicenseAcquisitionEventReporter.Factory reporterFactory) {
        mDrmSystem = Preconditions.checkNotNull(drmSystem, "drmSystem");
        mReporterFactory = Preconditions.checkNotNull(reporterFactory, "reporterFactory");
    }

    /**
     * Returns null at once for clear content, without touching the DRM system. For download,
     * progressive and streaming sessions a DrmLicensingException propagates to the caller. A
     * session type not handled below throws IllegalArgumentException.
     */
    @Nullable
    public String doLicensing(final ContentSession contentSession, final String contentUrl,
            @Nonnull final DrmScheme drmScheme, @Nonnull final RendererSchemeType rendererSchemeType,
            @Nullable final String previousDrmLicense) throws MediaException {
        if (!contentSession.isEncryptedContent()) {
            return null;
        }
        final ContentSessionContext sessionContext = contentSession.getContext();
        final String titleId = sessionContext.getContent().getTitleId();
        final String encodedEncryptionHeader = contentSession.getEncodedEncryptionHeader();
        final ContentManagementEventBus eventDispatcher = contentSession.getEventDispatcher();

        final ContentType contentType = sessionContext.getSpecification().getContentType();
        final String playbackToken = sessionContext.getSpecification().getPlaybackToken();
        // Derived from the session's own content URL, not from the contentUrl argument, which
        // getLicense passes on as the license server URL.
        final boolean dashUrl = ContentUrl.isDashUrl(sessionContext.getContentUrl());
        final String consumptionId = contentSession.getConsumptionId();
        String drmLicense = null;
        // Download and progressive playback use ConsumptionType.Download; streaming and both cache
        // types use Streaming. Only progressive playback and streaming pass true for
        // holdNativeLicenses.
        switch (sessionContext.getSessionType()) {
            case DOWNLOAD:
                drmLicense = getLicense(titleId, ConsumptionType.Download, contentType, encodedEncryptionHeader,
                        contentUrl, drmScheme, rendererSchemeType, eventDispatcher, dashUrl,
                        previousDrmLicense, false, consumptionId, playbackToken);
                break;
            case PROGRESSIVE_PLAYBACK:
                drmLicense = getLicense(titleId, ConsumptionType.Download, contentType, encodedEncryptionHeader,
                        contentUrl, drmScheme, rendererSchemeType, eventDispatcher, dashUrl,
                        previousDrmLicense, true, consumptionId, playbackToken);
                break;
            case LIVE_CACHE:
            case CONTENT_CACHE:
                // When licensing is disabled for this scheme and renderer pair, a cache session
                // returns previousDrmLicense as is (possibly null) and never calls the DRM system.
                if (!mDrmSystem.isLicensingEnabled(drmScheme, rendererSchemeType)) {
                    // Licensing is currently unavailable, so the precache keeps the previous license.
                    DLog.logf("Skipping license acquisition for content precache of %s, because BaseDrmSystem is currently locked for ongoing playback", titleId);
                    drmLicense = previousDrmLicense;
                    break;
                }

                // A licensing failure during precache is not fatal: it is logged and the previous
                // license is returned. Other exceptions still propagate.
                try {
                    drmLicense = getLicense(titleId, ConsumptionType.Streaming, contentType, encodedEncryptionHeader,
                            contentUrl, drmScheme, rendererSchemeType, eventDispatcher, dashUrl,
                            previousDrmLicense, false, consumptionId, playbackToken);
                } catch (final DrmLicensingException ex) {
                    // For the purposes of precaching, swallow the exception, but log it so that we
                    // have some visibility.
                    DLog.logf("Swallowing licensing exception %s during content precache of %s", ex, titleId);
                    drmLicense = previousDrmLicense;
                }
                break;
            case STREAMING:
                drmLicense = getLicense(titleId, ConsumptionType.Streaming, contentType, encodedEncryptionHeader,
                        contentUrl, drmScheme, rendererSchemeType, eventDispatcher, dashUrl,
                        previousDrmLicense, true, consumptionId, playbackToken);
                break;
            default:
                throw new IllegalArgumentException("Unrecognized sessionType");
        }
        return drmLicense;
    }

    /**
     * Runs one acquisition and records it as DOWNLOAD_ACQUIRE_LICENSE for
     * ConsumptionType.Download, or PLAYBACK_ACQUIRE_LICENSE otherwise. The QA record is sent once
     * on success (SUCCESS true) or on DrmLicensingException (SUCCESS false), and the exception is
     * rethrown unchanged.
     */
    @Nullable
    private String getLicense(final String titleId, final ConsumptionType consumptionType,
            final ContentType contentType, final String encodedEncryptionHeader,
            final String drmServerUrl, @Nonnull final DrmScheme drmScheme,
            @Nonnull final RendererSchemeType rendererSchemeType,
            final EventDispatcher eventDispatcher, final boolean isUrlDash,
            @Nullable final String previousDrmLicense, final boolean holdNativeLicenses,
            @Nullable final String consumptionId, @Nullable final String playbackToken)
        throws DrmLicensingException {
        final LicenseAcquisitionEventReporter eventReporter = mReporterFactory.newEventReporter(eventDispatcher);
        final QAEvent qaEvent = consumptionType == ConsumptionType.Download
                ? QAEvent.DOWNLOAD_ACQUIRE_LICENSE
                : QAEvent.PLAYBACK_ACQUIRE_LICENSE;
        // The title id is recorded under both the ASIN and TITLE_ID metrics.
        final QALog qaLog = QALog.newQALog(qaEvent)
                .addMetric(QAMetric.ASIN, titleId)
                .addMetric(QAMetric.TITLE_ID, titleId);
        try {
            final DrmStoredRightsWithId drmStoredRightsWithId =
                    mDrmSystem.acquireLicense(titleId, encodedEncryptionHeader, drmServerUrl, drmScheme,
                            rendererSchemeType, consumptionType, contentType, eventReporter, isUrlDash,
                            previousDrmLicense, holdNativeLicenses, consumptionId, playbackToken);
            // Stored rights may be null. The record then has no EXPIRATION metric but still
            // reports success, and the offline key id is still returned.
            final DrmStoredRights drmStoredRights = drmStoredRightsWithId.getDrmStoredRights();
            if (drmStoredRights != null) {
                qaLog.addMetric(QAMetric.EXPIRATION, drmStoredRights.getExpiryTimeInSeconds());
            }
            qaLog.addMetric(QAMetric.SUCCESS, true).send();
            return drmStoredRightsWithId.getOfflineKeyId();
        } catch (final DrmLicensingException ex) {
            // Only DrmLicensingException is caught here, so an unchecked exception from
            // acquireLicense leaves the QA record unsent.
            qaLog.addMetric(QAMetric.SUCCESS, false).send();
            throw ex;
        }
    }
}
