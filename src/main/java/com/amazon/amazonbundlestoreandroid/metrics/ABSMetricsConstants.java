/*
 * Holds the string keys and values shared by the metrics code. MetricsEventCreator uses them as
 * map keys and event names, and ABSMetricsEvent reads several keys back when it builds its
 * component name. Changing a value renames the field or event that gets recorded.
 */
package com.amazon.amazonbundlestoreandroid.metrics;

public final class ABSMetricsConstants {

    private ABSMetricsConstants()
    {
    }

    /**
     * The value here is the component name passed when MetricsEventCreator builds each event, and
     * it also forms the first part of ABSMetricsEvent.getComponentName.
     */
    public final class DCMComponentNames
    {
        public static final String UPDATER = "Updater";
    }

    /**
     * Keys for the custom, counter and timer maps. APP_ID, ENV_ID, BUNDLE_ID, BUNDLE_VERSION, TYPE
     * and ERROR_MESSAGE are also looked up in getComponentName, so renaming them changes that
     * string.
     */
    public final class EventConstants
    {
        private EventConstants()
        {
        }

        public static final String APP_ID = "AppId";
        public static final String ENV_ID = "EnvId";
        public static final String APP_VERSION = "AppVersion";
        public static final String BUNDLE_ID = "BundleId";
        public static final String BUNDLE_VERSION = "BundleVersion";
        public static final String NO_OF_RETRIES = "NoOfRetries";
        public static final String COUNT = "Count";
        /**
         * A non-null TYPE entry is what makes getComponentName add the error type and message.
         */
        public static final String TYPE = "Type";
        public static final String EVENT_NAME = "EventName";
        public static final String CONNECTION_TYPE = "ConnectionType";
        public static final String ERROR_MESSAGE = "ErrorMessage";
        public static final String DOWNLOAD_TIME = "DownloadTime";
        public static final String OS_VERSION = "OsVersion";
        public static final String PLATFORM = "Platform";
        public static final String DEVICE_ID = "DeviceId";
        /**
         * DCMMetricsConnector records the event's creation time in milliseconds under this key.
         */
        public static final String EVENT_TIMESTAMP = "EventTimestamp";
        public static final String TIME = "Time";
        public static final String BUCKET = "Bucket";
        public static final String MESSAGE = "Message";
        public static final String ERROR_RESPONSE_CODE = "ErrorResponseCode";
        public static final String SOURCE = "Source";
    }
    
    /**
     * Event names. MetricsEventCreator chooses between the two success names by comparing bundle
     * version codes.
     */
    public final class EventNames {
        private EventNames() {
        }

        public static final String UPDATE_SUCCESSFUL = "updateSuccessful";
        /**
         * The name for a failed update is "updateFailed", not the constant's own name.
         */
        public static final String FAILURE = "updateFailed";
        public static final String ROLLBACK_SUCCESSFUL = "rollbackSuccessful";
        public static final String ROLLBACK_FAILURE = "rollbackFailure";
    }
    
    /**
     * Failure categories as plain strings. getUpdateFailureEvent stores whatever type string it
     * receives under TYPE.
     */
    public final class FailureType {
        private FailureType() {
        }

        public static final String SIGNATURE = "signature";
        public static final String METADATA_RESPONSE = "metadataResponse";
        public static final String BUNDLE_CONSTRUCTION_FAILURE = "bundleConstruction";
        public static final String PERMANENT_BUNDLE_SAVE_FAILURE = "permanentlyFailedBundleLoad";
        public static final String UNZIP_FAILURE = "diffUnzip";
        public static final String IO_OPERATION_BUNDLE = "ioOperationBundle";
        public static final String IO_OPERATION_CERT = "ioOperationCert";
        public static final String IO_OPERATION_SIGN_VERIFICATION = "ioOperationSignVerification";
        public static final String BUNDLE_DOWNLOAD = "bundleDownload";
        public static final String CERT_DOWNLOAD = "certDownload";
        public static final String CERT_LOADING = "certLoading";
    }
}
