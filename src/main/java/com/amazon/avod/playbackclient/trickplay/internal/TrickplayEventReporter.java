/*
 * Sends trickplay load outcomes to a MetricEventReporter as an availability metric, a
 * download-success metric and plugin errors. bindEventReporter must run first, because each public
 * report method calls validateInputsAndState before doing anything. Each public method settles on
 * a Result, then calls reportLoadedMetric, which sends availability and, for SUCCEEDED only,
 * download success. Failures then go through reportFailure, and every metric carries a note from
 * TrickplayEventDataBuilder.
 */
package com.amazon.avod.playbackclient.trickplay.internal;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.download.plugin.PluginLoadStatus;
import com.amazon.avod.media.download.plugin.PluginLoadStatus.CancellationReason;
import com.amazon.avod.media.download.plugin.PluginLoadStatus.Status;
import com.amazon.avod.media.download.plugin.reporting.PluginErrorType;
import com.amazon.avod.playbackclient.reporting.MetricEventReporter;
import com.amazon.avod.playbackclient.trickplay.download.TrickplayPlugin.TrickplayLoadingResponse;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.Throwables2;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

public class TrickplayEventReporter {
    /**
     * Same text as TrickplayEventDataBuilder.TRICKPLAY_EVENT_NAME; used as the plugin name in
     * every metric and error sent here.
     */
    static final String TRICKPLAY_PLUGIN_NAME = "TrickPlay";
    private final TrickplayEventDataBuilder mBuilder;
    /**
     * Null until bindEventReporter runs; not final because it is set after construction.
     */
    private MetricEventReporter mEventReporter;


    /**
     * Creates a TrickplayEventReporter.
     */
    public TrickplayEventReporter(@Nonnull final TrickplayEventDataBuilder builder) {
        mBuilder = builder;
    }

    /**
     * Must be called before reporting events.
     */
    public void bindEventReporter(@Nonnull final MetricEventReporter eventReporter) {
        mEventReporter = Preconditions.checkNotNull(eventReporter, "pluginReporter");
    }
    /**
     * Always passes SUCCEEDED, so download success is reported, while the availability flag still
     * follows the response's own status.
     */
    public void reportValidManifest(@Nonnull final TrickplayLoadingResponse response, @Nonnull final TimeSpan downloadTime) {
        validateInputsAndState(response, downloadTime);

        reportLoadedMetric(response, downloadTime, Result.SUCCEEDED);
    }

    public void reportCacheInitializationFailureWithValidManifest(
            @Nonnull final TrickplayLoadingResponse response,
            @Nonnull final TimeSpan downloadTime) {

        validateInputsAndState(response, downloadTime);

        // FAILED suppresses the download-success metric; availability is still reported from the
        // status, which can be LOADED here.
        reportLoadedMetric(response, downloadTime, Result.FAILED);

        final PluginErrorType errorType = PluginErrorType.RUNTIME;
        final String message = "On-device Image cache failure.";
        reportFailure(response, errorType, message);
    }

    /**
     * Report to source reporter the status of trickplay.
     * @param response the result of loading trickplay from download
     * @param downloadTime {@link TimeSpan} object containing how long it took to download trickplay data
     * @throws NullPointerException if response or downloadTime is null
     * @throws IllegalStateException if the {@link MetricEventReporter} has not been bound yet
     */
    public void reportTrickplayUnavailable(
            final TrickplayLoadingResponse response,
            final TimeSpan downloadTime)
        throws NullPointerException, IllegalStateException {
        validateInputsAndState(response, downloadTime);

        final PluginLoadStatus status = response.getLoadingStatus();
        // A LOADED status is rejected with IllegalArgumentException; such responses belong in
        // reportValidManifest.
        Preconditions.checkArgument(status.getStatus() != Status.LOADED);

        // determineResult gives FAILED or CANCELLED for every status other than LOADED, which the
        // check above has already excluded.
        Result result = determineResult(status);
        Preconditions.checkState(
                (result == Result.FAILED || result == Result.CANCELLED),
                "Unexpected result: %s", result);

        reportLoadedMetric(response, downloadTime, result);

        // A CANCELLED result sends only the availability metric and no error.
        if (result == Result.FAILED) {
            reportFailure(response,
                    MoreObjects.firstNonNull(status.getErrorType(), PluginErrorType.RUNTIME),
                    "Trickplay manifest could not be loaded.");
        }
    }

    private void validateInputsAndState(
            @Nonnull final TrickplayLoadingResponse response,
            @Nonnull final TimeSpan downloadTime) {
        Preconditions.checkNotNull(response, "response");
        Preconditions.checkNotNull(downloadTime, "downloadTime");
        Preconditions.checkState(mEventReporter != null,
                "Event reporter must be bound first to report this event.");
    }

    @Nonnull
    private static Result determineResult(@Nonnull final PluginLoadStatus status) {
        // Any status other than ERRORED, LOADED or CANCELLED counts as FAILED.
        if (status.getStatus() == Status.ERRORED) {
            return Result.FAILED;
        } else if (status.getStatus() == Status.LOADED) {
            return Result.SUCCEEDED;
        } else if (status.getStatus() == Status.CANCELLED) {
            return determineCancelledResult(status);
        }
        return Result.FAILED;
    }

    @Nonnull
    private static Result determineCancelledResult(@Nonnull final PluginLoadStatus status) {
        Preconditions.checkArgument(status.getStatus() == Status.CANCELLED);

        CancellationReason cancellationReason = status.getCancellationReason();

        // A null cancellation reason throws NullPointerException at this switch, as Java does for
        // a switch on a null enum.
        switch (cancellationReason) {
            case DISABLED_BY_USER: // FALLTHROUGH
            case DISABLED_FROM_SERVER: // FALLTHROUGH
            case NOT_APPLICABLE: // FALLTHROUGH
            case CONTENT_UNAVAILABLE:
                return Result.CANCELLED;
            case NO_DATA_CONNECTION:
                // Counted as a failure rather than a cancellation
                return Result.FAILED;
            default:
                // A CancellationReason not handled above
                Throwables2.propagateIfWeakMode(TRICKPLAY_PLUGIN_NAME,
                        String.format("Unsupported cancellation reason found: %s.", cancellationReason));
                return Result.FAILED;
        }
    }

    private void reportFailure(
            @Nonnull final TrickplayLoadingResponse response,
            @Nonnull final PluginErrorType errorType,
            @Nonnull final String message) {

        // The note is built again here, separately from the one reportLoadedMetric builds for the
        // same response.
        String note = mBuilder.createNote(response);
        DLog.warnf("Trickplay data failed to load: [%s (%s)]", message, note);
        mEventReporter.reportPluginError(TRICKPLAY_PLUGIN_NAME, errorType, message, note);
    }

    private void reportLoadedMetric(
            @Nonnull final TrickplayLoadingResponse response,
            @Nonnull final TimeSpan downloadTime,
            @Nonnull final Result result) {
        String note = mBuilder.createNote(response);
        DLog.logf("Sending note: [%s (%s)]", result, note);
        // Availability comes from the raw status rather than the Result, so a LOADED response
        // reported as FAILED still shows as available.
        boolean isLoaded = response.getLoadingStatus().getStatus() == Status.LOADED;
        mEventReporter.reportPluginAvailability(TRICKPLAY_PLUGIN_NAME, isLoaded);
        if (result == Result.SUCCEEDED) {
            mEventReporter.reportPluginDownloadSuccessful(TRICKPLAY_PLUGIN_NAME, downloadTime, note);
        }
    }

    /** Enum containing the status of trickplay loading  */
    public enum Result {
        /** Default not set value. */
        UNKNOWN,
        /** Trickplay deemed to be unavailable or disabled. */
        CANCELLED,
        /** Trickplay failed to load. */
        FAILED,
        /** Trickplay successfully loaded. */
        SUCCEEDED
    }

}
