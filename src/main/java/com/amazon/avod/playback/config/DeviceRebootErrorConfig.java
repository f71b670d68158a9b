package com.amazon.avod.playback.config;

import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.error.MediaException;

import java.util.Set;

/**
 * Decides whether a playback error should be reported as needing a device reboot.
 */
public class DeviceRebootErrorConfig extends MediaConfigBase {

    /**
     * A value that is returned when the underlying error contains no information about probable cause.
     */
    private static final String ANDROID_UNKNOWN_ERROR = "0x80000000";

    /**
     * A value that is returned when the underlying error happens during codec operation.
     */
    private static final String OMX_TIMEOUT = "0x80001011";

    /**
     * A value that is returned when the underlying error happens when media server daemon or hal service crashes.
     */
    private static final String OMX_MEDIA_SERVER_DIED = "0xBAD00003";

    private final amazon.android.config.ConfigurationValue<Set<String>> mErrorsToSuggestDeviceReboot;

    private final amazon.android.config.ConfigurationValue<Boolean> mForwardPlaybackMetadataAvailableEventDuringRestart;

    /*
     * Get the instance of this config class.
     */
    public static DeviceRebootErrorConfig getInstance() {
        // The holder class is initialized only on the first getInstance call, and the JVM runs its
        // static initializer once.
        return Holder.INSTANCE;
    }

    private DeviceRebootErrorConfig() {
        // The three constants above form the default set of error codes that suggest a reboot.
        mErrorsToSuggestDeviceReboot = newSemicolonDelimitedStringSetConfigurationValue("errorsToSuggestDeviceReboot", OMX_MEDIA_SERVER_DIED,
            ANDROID_UNKNOWN_ERROR, OMX_TIMEOUT);

        // Defaults to true, so the event is forwarded during restart unless config turns it off.
        mForwardPlaybackMetadataAvailableEventDuringRestart =
            newBooleanConfigValue("playback_forwardPlaybackMetadataAvailableEventDuringRestart", true);
    }

    /**
     * Converts playback errors that are known to be resolved by the device reboot into {@link StandardErrorCode#DEVICE_REBOOT_REQUIRED} error code.
     *
     * @param mediaException - the {@link MediaException} containing the original error code
     * @return converted playback error, or the external code of the original error otherwise
     */
    public MediaErrorCode getPlaybackError(final MediaException mediaException) {
        final int thrownError = mediaException.getIntegerErrorCode();
        // Compares the exception's integer code against the configured set. getInstance() returns
        // this same object, since the constructor is private and only Holder calls it.
        if (DeviceRebootErrorConfig.getInstance().getErrorsToSuggestDeviceReboot().contains(thrownError)) {
            return StandardErrorCode.DEVICE_REBOOT_REQUIRED;
        } else {
            return mediaException.getErrorCode().getExternalCode();
        }
    }

    /**
     * @return Collection of playback errors that are known to be resolved by the device reboot.
     */
    private Set<Integer> getErrorsToSuggestDeviceReboot() {
        return createIntegerSetFromConfigurationValueStringSet(mErrorsToSuggestDeviceReboot);
    }

    /**
     * @return Feature configuration that controls whether MPL needs to forward PlaybackMetadataAvailable during playback restart
     */
    public boolean shouldForwardPlaybackMetadataAvailableEventDuringRestart() {
        return mForwardPlaybackMetadataAvailableEventDuringRestart.getValue();
    }

    private static class Holder {

        private static final DeviceRebootErrorConfig INSTANCE = new DeviceRebootErrorConfig();

    }
}
