package com.amazon.avod.clickstream;

/**
 * Constants for Clickstream system.
 */
public class ClickstreamConstants {

    public static class Placeholders {

        /**
         * This value is null, so any code that passes it along must accept null.
         */
        public static final String NO_SEARCH_PREFIX = null;
    }

    // Length limits for clickstream fields.
    public static class LengthLimits {
        /**
         * Bounds the whole assembled additionalData string, including prefixes and separators.
         */
        public static final int ADDITIONAL_REQUEST_DATA = 100;

        /**
         * Checked by the DeviceOrientation constructor. For example, "Horiz" is 5 characters,
         * exactly at this limit.
         */
        public static final int DEVICE_ORIENTATION = 5;

        public static final int PAGE_ACTION = 30;

        public static final int PAGE_TYPE = 20;

        public static final int PAGE_TYPE_ID = 20;

        public static final int PAGE_TYPE_ID_SOURCE = 20;

        public static final int REF_MARKER = 32;

        public static final int SUB_PAGE_TYPE = 40;
    }

    /**
     * Keys for the key-value map that will eventually be converted into a JSONObject, and form the
     * body of the clickstream call.
     */
    public static class SingleApiCallParams {
        /**
         * For builder method calls of clientSideRequestTime
         */
        public static final String START_TIME = "startTime";
        /**
         * For builder method calls of refMarker
         */
        public static final String REF_MARKER = "refMarker";
        /**
         * For builder method calls of pageActionType
         * Example: Click
         */
        public static final String PAGE_ACTION = "action";
        /**
         * For builder method calls of pageType
         */
        public static final String PAGE_TYPE = "pageType";

        /**
         * For builder method calls of pageTypeId
         * See {@link com.amazon.avod.clickstream.page.PageInfo} for details.
         */
        public static final String PAGE_TYPE_ID = "pageTypeId";

        /**
         * For builder method calls of pageTypeIdSource
         */
        public static final String PAGE_TYPE_ID_SOURCE = "pageTypeIdSource";

        /**
         * For builder method calls of subPageType.
         */
        public static final String SUB_PAGE_TYPE = "subPageType";
        /**
         * for builder method calls of appState
         */
        public static final String ADDITIONAL_REQUEST_DATA = "additionalData";

        public static final String TAGS = "tags";

        public static final String A9_CONTAINER = "A9SearchFields";
        public static final String ENTRY_CONTAINER = "EntryList";
        public static final String KEYWORD = "keyword";
        public static final String SEARCH_PREFIX = "sprefix";

        public static final String WEBLABS_CONTAINER = "Weblabs";
        public static final String WEBLAB_NAME = "weblabName";
        public static final String WEBLAB_TREATMENT = "treatmentName";

        /**
         * Hit type of the event.
         */
        public static final String HIT_TYPE = "hitType";

        // The total number of items found in a search result.
        public static final String TOTAL_FOUND = "totalFound";

        // The position of the current item in a 0-based indexed list of the returned items for a search.
        public static final String SEARCH_POSITION_INDEX = "searchPositionIndex";

        public static final String UE = "ue";

        public static final String QID = "qid";

        /**
         * For builder method calls of orderId.
         */
        public static final String ORDER_ID = "orderId";

        /**
         * Post Body Parameter - current client time.
         */
        public static final String BATCH_SEND_TIME = "currentClientTime";
    }

    /**
     * Prefixes and delimiters used to assemble the {@link SingleApiCallParams#ADDITIONAL_REQUEST_DATA}
     * string value.
     */
    public static class AdditionalRequestDataParams {
        /**
         * The device orientation at the time of the event.
         */
        public static final String DEVICE_ORIENTATION_PREFIX = "or:";

        /**
         * Prefix and delimiter for the audit sequence.
         */
        public static final String AUDIT_SEQUENCE_PREFIX = "seq:";
        /**
         * Used with AUDIT_SEQUENCE_PREFIX when building the audit sequence value.
         */
        public static final String SEQUENCE_DELIMITER = "/";

        /**
         * Prefix for the application start time.
         */
        public static final String AUDIT_APP_START_TIME_PREFIX = "appSt:";


        /**
         * Separates key-value data pairs from each other within the additionalData parameter.
         */
        public static final String SEPARATOR = ";";
    }
}
