/*
 * Converts one wire-model download action into an optional DownloadAction. It returns absent when
 * the input or its canDownload flag is null, or when the builder rejects the assembled values.
 * Entitlement type and window end come from the nested userEntitlementMetadata when it is present
 * and are left null otherwise.
 */
package com.amazon.avod.service.downloadaction;

import com.amazon.avod.service.downloadaction.wiremodel.DownloadActionWireModel;
import com.amazon.avod.userdownload.DownloadAction;
import com.amazon.avod.userdownload.DownloadActionException;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Function;
import com.google.common.base.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@link Function} implementation to transform the Jackson JSON response
 * for the DownloadAction service to an actual {@link DownloadAction}
 */
class DownloadActionTransformer implements Function<DownloadActionWireModel, Optional<DownloadAction>> {

    @Nonnull
    @Override
    public Optional<DownloadAction> apply(@Nullable final DownloadActionWireModel downloadActionWireModel) {
        // Without canDownload no action is built at all, rather than one with a guessed download
        // right.
        if (downloadActionWireModel == null || downloadActionWireModel.canDownload == null) {
            return Optional.absent();
        }
        // Computed once so each metadata-derived setter can fall back to null instead of
        // dereferencing a missing object; the top-level entitlementType field is not read.
        final boolean noEntitlementMetadata = downloadActionWireModel.userEntitlementMetadata == null;
        final DownloadAction.Builder downloadActionBuilder = new DownloadAction.Builder();
        downloadActionBuilder.setIsDownloadRightAvailable(downloadActionWireModel.canDownload)
                .setFailure(downloadActionWireModel.failure)
                .setFailureMessageBody(downloadActionWireModel.failureMessageBody)
                .setFailureMessageHeader(downloadActionWireModel.failureMessageHeader)
                .setPredictedOfferTypeFromEntitlement(noEntitlementMetadata ? null : downloadActionWireModel.userEntitlementMetadata.entitlementType)
                .setWindowEnd(noEntitlementMetadata ? null : downloadActionWireModel.userEntitlementMetadata.windowEnd);

        // A build failure is logged and reported through failWeakly, then treated like missing
        // data, so the parser still maps the title to absent.
        try {
            return Optional.of(downloadActionBuilder.build());
        } catch (final DownloadActionException e) {
            DLog.exceptionf(e, String.format("Retrieved invalid DownloadAction from service. Reason: %s", e.getMessage()));
            Preconditions2.failWeakly("Invalid DownloadAction provided by service");
            return Optional.absent();
        }
    }
}
