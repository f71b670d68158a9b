package com.amazon.avod.media.download.plugin;

import com.amazon.avod.media.download.plugin.reporting.PluginErrorType;
import com.google.common.base.Preconditions;

/**
 * Class representing the status of a Plugin
 */
public class PluginLoadStatusImpl implements PluginLoadStatus {
    private final Availability mAvailability;
    private final Status mStatus;
    private final Source mSource;
    private final PluginErrorType mErrorType;
    private final CancellationReason mCancellationReason;

    private PluginLoadStatusImpl(final Availability availability,
            final Status status,
            final Source pluginSource,
            final PluginErrorType errorType,
            final CancellationReason cancellationReason) {

        // Availability, status and source are always required. The error type and cancellation
        // reason stay null unless the matching factory method sets them.
        this.mAvailability = Preconditions.checkNotNull(availability);
        this.mStatus = Preconditions.checkNotNull(status);
        this.mSource = Preconditions.checkNotNull(pluginSource);
        this.mErrorType = errorType;
        this.mCancellationReason = cancellationReason;
    }

    @Override
    public Availability getAvailability() {
        return mAvailability;
    }

    @Override
    public Status getStatus() {
        return mStatus;
    }

    @Override
    public Source getSource() {
        return mSource;
    }

    @Override
    public PluginErrorType getErrorType() {
        return mErrorType;
    }

    @Override
    public CancellationReason getCancellationReason() {
        return mCancellationReason;
    }

    @Override
    public String toString() {
        // The cancellation reason is left out of this text, so two cancelled statuses that differ
        // only by reason print the same.
        return String.format("PluginLoadStatus(Availability=%s,Status=%s,Source=%s,Error=%s)",
                mAvailability, mStatus, mSource, mErrorType);
    }

    /**
     * This factory provides the desired type of PluginLoadStatus but hides the implementation class from the users.
     */
    public static class Factory {
        /**
         * Provides a generic download completion status which is considered to be downloaded or not downloaded.
         *
         * @param availability the plugin's availability
         * @param status the status of the plugin download
         * @param pluginSource the source of the plugin used for download
         * @return instance of PluginLoadStatus
         */
        public static PluginLoadStatus buildGenericStatus(final Availability availability, final Status status, final Source pluginSource) {
            // Both CANCELLED and ERRORED have their own builders, so a status of either kind
            // always carries its reason or error type.
            Preconditions.checkArgument(Status.CANCELLED != status, "Cancellation needs to be built using buildCancelledStatus");
            Preconditions.checkArgument(Status.ERRORED != status, "Error needs to be built using buildErroredStatus");

            return new PluginLoadStatusImpl(availability, status, pluginSource, null, null);
        }

        /**
         * Provides an Error Status for download completion.
         *
         * @param availability the plugin's availability
         * @param pluginSource the source of the plugin used for download
         * @param errorType the type of error status
         * @return instance of PluginLoadStatus
         */
        public static PluginLoadStatus buildErrorStatus(final Availability availability, final Source pluginSource, final PluginErrorType errorType) {
           // An ERRORED status always has a non-null error type, and its cancellation reason is
           // always null.
           Preconditions.checkNotNull(errorType);

            return new PluginLoadStatusImpl(availability, Status.ERRORED, pluginSource, errorType, null);
        }

        /**
         * Provides a cancelled status completion
         *
         * @param availability the plugin's availability
         * @param pluginSource the source of the plugin used for download
         * @param cancellationReason the reason for the download cancellation
         * @return instance of PluginLoadStatus
         */
        public static PluginLoadStatus buildCancelledStatus(final Availability availability, final Source pluginSource, final CancellationReason cancellationReason) {
            // A CANCELLED status always has a non-null reason, and its error type is always null.
            Preconditions.checkNotNull(cancellationReason);

            return new PluginLoadStatusImpl(availability, Status.CANCELLED, pluginSource, null, cancellationReason);
        }

    }

}
