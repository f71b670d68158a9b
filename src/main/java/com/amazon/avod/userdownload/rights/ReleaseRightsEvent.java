/*
 * Releases one title's download rights for one account through the Charon release API. The
 * constructor reads customerId, asin and packageName from the event body once; createRequest
 * validates them, logs a QA sending event and builds the Charon request, and the success and
 * failure hooks log the outcome. Every QA log goes through generateQALog, so all carry the same
 * title, application and API tags.
 */
package com.amazon.avod.userdownload.rights;

import com.amazon.av.clientdownloadservice.OwnerApplicationType;
import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventPersistance;
import com.amazon.avod.events.EventPolicy;
import com.amazon.avod.events.EventResponse;
import com.amazon.avod.events.ServiceCallV2Event;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.service.charon.CharonApiName;
import com.amazon.avod.service.charon.CharonReleaseApi;
import com.amazon.avod.service.charon.CharonTypes;
import com.amazon.avod.service.charon.EntryStatus;
import com.amazon.avod.util.ErrorCodeUtils;
import com.amazon.avod.util.JSONUtils;
import com.amazon.avod.util.QALog;
import com.amazon.bolthttp.BoltException;
import com.amazon.bolthttp.Request;
import com.google.common.base.Strings;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A Projection of the ServiceCallEvent that releases a single title's rights through the Charon release API.
 */
class ReleaseRightsEvent extends ServiceCallV2Event<CharonReleaseApi.ReleaseResponse> {
    /**
     * These three fields are null when the key is absent from the body; only customerId and
     * titleId are checked, in createRequest, while a missing packageName falls back to the default
     * application.
     */
    private final String mCustomerId;
    private final String mTitleId;
    private final String mPackageName;

    public ReleaseRightsEvent(@Nonnull final EventData eventData, @Nonnull final EventPolicy policy) {
        super(eventData, policy);

        final Map<String, String> params = JSONUtils.transformStringBodyToHash(getBody());
        mCustomerId = params.get("customerId");
        mTitleId = params.get("asin");
        mPackageName = params.get("packageName");
    }

    @Nonnull
    @Override
    protected Request<CharonReleaseApi.ReleaseResponse> createRequest(@Nonnull final EventPersistance persistedData) throws RequestBuildException {
        if (Strings.isNullOrEmpty(mCustomerId)) {
            // Can't recover from this!
            throw new RequestBuildException("Missing customerId");
        }
        if (Strings.isNullOrEmpty(mTitleId)) {
            // Can't recover from this!
            throw new RequestBuildException("Missing titleId");
        }

        // Logged only after both checks pass, so a malformed event produces no sending log.
        generateQALog(QALog.QAEvent.DOWNLOAD_RELEASE_RIGHT_SENDING).send();

        final OwnerApplicationType application;
        // A null or empty package name maps to DEFAULT_ANDROID; otherwise CharonTypes derives the
        // owner application from the name.
        if (Strings.isNullOrEmpty(mPackageName)) {
            application = OwnerApplicationType.DEFAULT_ANDROID;
        } else  {
            application = CharonTypes.toOwnerApplication(mPackageName);
        }

        return newCharonRequestBuilder().addTitle(mTitleId, application)
                .setAccountId(mCustomerId)
                .overrideSessionId(getSessionId())
                .build();
    }

    /**
     * Package-private and non-final, so a subclass in this package can replace the Charon builder
     * that createRequest uses.
     */
    CharonReleaseApi.RequestBuilder newCharonRequestBuilder() {
        return CharonReleaseApi.requestBuilder();
    }

    @Nullable
    @Override
    protected EventResponse postProcessSuccess(@Nonnull final EventPersistance persistedData, @Nullable final CharonReleaseApi.ReleaseResponse response) {
        // A null response skips the success log; either way no EventResponse is returned.
        if (response != null) {
            final QALog qalog = generateQALog(QALog.QAEvent.DOWNLOAD_RELEASE_RIGHT_CALL_SUCCESS);
            // The CAUSE metric records the per-title status the response reports for the title id
            // that was sent.
            final EntryStatus status = response.getResults().get(mTitleId);
            qalog.addMetric(QALog.QAMetric.CAUSE, status);
            qalog.send();
        }
        return null;
    }

    @Nullable
    @Override
    protected EventResponse postProcessFailure(@Nonnull final EventPersistance persistedData, @Nonnull final BoltException ex) {
        // The failure is logged with a reportable error code extracted from the exception before
        // it is classified as retriable.
        generateQALog(QALog.QAEvent.DOWNLOAD_RELEASE_RIGHT_CALL_FAILURE)
                .addMetric(QALog.QAMetric.ERROR_CODE, ErrorCodeUtils.extractReportableMetric(ex))
                .send();
        return EventResponse.forFailure(EventResponse.FailureType.RETRIABLE, toFailureCategory(ex.getComponent()));
    }

    @Nonnull
    private QALog generateQALog(@Nonnull final QALog.QAEvent event) {
        return QALog.newQALog(event)
                .addMetric(QALog.QAMetric.TITLE_ID, mTitleId)
                .addMetric(QALog.QAMetric.OWNING_APPLICATION, mPackageName)
                .addMetric(QALog.QAMetric.API_VERSION, CharonApiName.RELEASE.getApiPath());
    }
}
