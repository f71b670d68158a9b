/*
 * Lists the detail strings that AlexaMetrics.OPERATION_FAILURE and DIRECTIVE_ACTION take as the
 * name parameter between the operation or directive and the Result. Each constant holds one
 * literal that toReportableString returns as is. The reported text therefore comes from that
 * literal and never from the constant's name(), so renaming a constant leaves the metric unchanged
 * while editing its literal changes it.
 */
package com.amazon.avod.metrics.pmet;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Description of what kind of error occurred along the Alexa flow. The errors can come from 
 * various operations that Alexa supports. Please keep the keys within the directive definition
 * sorted in an alphabetized order.
 */
public enum AlexaMetricDetails implements MetricParameter {
    ADD_DEVICE_CONTEXT_ERROR("AddDeviceContextError"),
    DEVICE_CONTEXT_INSERTION_ERROR("DeviceContextInsertionError"),
    DIRECTIVE_RECEIVED("DirectiveReceived"),
    DISABLED_ZOOM_FEATURE("DisabledZoomFeature"),
    EXPLICIT_FOCUS_CLIENT_NULL("ExplicitFocusClientNull"),
    FAILED_TO_FIND_DEVICE("FailedToFindDevice"),
    HINT_SERVICE_RESPONSE_NO_HINT("HintServiceResponseNoHint"),
    INVALID_ACTION("InvalidAction"),
    INVALID_RESUME_POINT("InvalidResumePoint"),
    INVALID_URL_TYPE("InvalidUrlType"),
    /**
     * "JSONException" keeps the exception class's casing rather than following the constant name's
     * spelling.
     */
    JSON_EXCEPTION("JSONException"),
    MISSING_CONTEXT_ERROR("MissingContextError"),
    MISSING_DEVICE("MissingDevice"),
    MISSING_ITEM("MissingItem"),
    MISSING_ITEMS("MissingItems"),
    MISSING_MEDIA_TOKEN("MissingMediaToken"),
    MISSING_PAYLOAD("MissingPayload"),
    MISSING_TITLE_ID("MissingTitleId"),
    MISSING_URL_TYPE("MissingUrlType"),
    MODE_SWITCH_FAILED("ModeSwitchFailed"),
    NEGATIVE_RESUME_POINT("NegativeResumePoint"),
    NOT_ENTITLED("NotEntitled"),
    PARSE_FAILED("ParseFailed"),
    PARSE_KEYS_FAILED("ParseKeysFailed"),
    PLAYBACK_NOT_ACTIVE("PlaybackNotActive"),
    REMOVE_DEVICE_CONTEXT_ERROR("RemoveDeviceContextError"),
    REQUEST_HINT_FROM_SERVICE("RequestHintFromService"),
    SEND_FAILED("SendFailed"),
    SEND_SUCCESS("SendSuccess"),
    SIM_CLIENT_NULL("SimClientNull"),
    UNSUPPORTED_DIRECTIVE_ACTION("UnsupportedDirectiveAction"),
    UNSUPPORTED_ZOOM_LEVEL("UnsupportedZoomLevel"),
    /**
     * Unlike the other values, these two literals embed colons themselves, so the reported string
     * already carries nested parts such as Zoom, VoiceError and MaxZoom.
     */
    ZOOM_VOICE_ERROR_MAX_ZOOM("Zoom:VoiceError:MaxZoom"),
    ZOOM_VOICE_ERROR_MIN_ZOOM("Zoom:VoiceError:MinZoom");

    private final String mValue;

    /**
     * Every constant passes a string literal, so this check only matters if a null is ever added
     * to the list.
     */
    AlexaMetricDetails(final @Nonnull String value) {
        mValue = Preconditions.checkNotNull(value, "value");
    }

    @Override
    @Nonnull
    public String toReportableString() {
        return mValue;
    }
}
