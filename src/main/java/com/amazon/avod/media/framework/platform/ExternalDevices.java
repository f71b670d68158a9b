package com.amazon.avod.media.framework.platform;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Devices attached to the one that plays the video.
 */
public interface ExternalDevices {
    /**
     * @return the names of the bonded Bluetooth devices; empty when there are none or Bluetooth is unavailable.
     */
    @Nonnull
    List<String> getBluetoothDeviceNames();
}
