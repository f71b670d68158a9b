package com.amazon.avod.content.smoothstream.quality.capability;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.config.SmoothStreamingDeviceCapabilityConfig;
import com.amazon.avod.playback.capability.DeviceCapability;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.Range;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Determines a bitrate cap / max supported bitrate based on a device's capabilities.
 */
public class RuntimeDeviceCapabilityBasedBitrateResolver {
    public static final int MAX_BITRATE_CAP = Integer.MAX_VALUE;

    /**
     * The lower bound of 1000 bits per second is the 1 kbps minimum. The upper bound equals
     * MAX_BITRATE_CAP, so the uncapped value still passes validation.
     */
    private static final Range<Integer> VALID_BITRATE_RANGE = Range.closed(1000, MAX_BITRATE_CAP);
    /**
     * Frequencies are in MHz. A threshold outside 300 to 20,000 makes getHighestSustainableBitrate
     * throw, whatever the device reports.
     */
    private static final Range<Integer> VALID_CORE_FREQUENCY_RANGE = Range.closed(300, 20_000);

    private final SmoothStreamingDeviceCapabilityConfig mDeviceCapabilityConfig;

    public RuntimeDeviceCapabilityBasedBitrateResolver(@Nonnull final SmoothStreamingDeviceCapabilityConfig smoothStreamingCapabilityConfig) {
        // checkArgument turns a null config into IllegalArgumentException, not
        // NullPointerException.
        Preconditions.checkArgument(smoothStreamingCapabilityConfig != null);
        mDeviceCapabilityConfig = smoothStreamingCapabilityConfig;
    }

    /**
     * Determines the highest supported bitrate on the given device.
     *
     * @param deviceCapability The device's capabilities.
     * @return The highest bitrate that this device can smoothly handle.
     * @throws ContentException If the smooth streaming device capability config is invalid.
     */
    public int getHighestSustainableBitrate(@Nonnull final DeviceCapability deviceCapability) throws ContentException {
        Preconditions.checkNotNull(deviceCapability, "deviceCapability");
        // This stays the result when the device has no hardware acceleration, at most two cores
        // and no NEON support.
        int bitrateCap = mDeviceCapabilityConfig.getLowestPlaybackBitrate();
        final int singleCoreFreqThreshold = mDeviceCapabilityConfig.getSingleCoreNominalFrequencyThresholdInMHz();
        final int dualCoreFreqThreshold = mDeviceCapabilityConfig.getDualCoreNominalFrequencyThresholdInMHz();

        final int singleCoreHighBitrate = mDeviceCapabilityConfig.getSingleCoreHighBitrate();
        final int dualCoreHighBitrate = mDeviceCapabilityConfig.getDualCoreHighBitrate();
        final int singleCoreLowBitrate = mDeviceCapabilityConfig.getSingleCoreLowBitrate();
        final int dualCoreLowBitrate = mDeviceCapabilityConfig.getDualCoreLowBitrate();

        // Both thresholds are validated before the device is examined, so a bad server config
        // fails even on devices that never use them.
        if (!VALID_CORE_FREQUENCY_RANGE.contains(singleCoreFreqThreshold)) {
            final ContentException e = new ContentException(String.format(Locale.US,
                    "Invalid single core frequency threshold is specified in the server config %d", singleCoreFreqThreshold));
            DLog.exceptionf(e);
            throw e;
        }

        if (!VALID_CORE_FREQUENCY_RANGE.contains(dualCoreFreqThreshold)) {
            final ContentException e = new ContentException(String.format(Locale.US,
                    "Invalid dual core frequency threshold is specified in the server config %d", dualCoreFreqThreshold));
            DLog.exceptionf(e);
            throw e;
        }

        DLog.devf("Device capabilities returned: %s", deviceCapability.toString());
        DLog.devf("Single core frequency threshold value: %d", singleCoreFreqThreshold);
        DLog.devf("Dual core frequency threshold value: %d", dualCoreFreqThreshold);
        DLog.devf("Single core low bitrate: %d, high bitrate: %d", singleCoreLowBitrate, singleCoreHighBitrate);
        DLog.devf("Dual core low bitrate: %d, high bitrate: %d", dualCoreLowBitrate, dualCoreHighBitrate);

        final int coreCount = deviceCapability.getNumberOfCores();
        // If HW acceleration is turned on or
        // total cores is > 2 then we can remove the bitrate cap.
        if (deviceCapability.getHardwareAcceleration() || coreCount > 2) {
            // Integer.MAX_VALUE is the top of VALID_BITRATE_RANGE, so this value always passes the
            // check below.
            bitrateCap = Integer.MAX_VALUE;
        } else {
            // Determine the bitrate cap based on other parameters like clock frequency, etc.
            if (deviceCapability.getNeonSupport()) {
                // Note: Frequency is in MHz
                final int coreFreq = deviceCapability.getCoreFrequency();

                // Only a count of exactly one takes the single-core branch. Any other count up to
                // two, including zero or a negative value, is treated as dual core. The frequency
                // comparisons are inclusive, so a core at exactly the threshold gets the high
                // bitrate.
                if (coreCount == 1) {
                    // If single core device as well.
                    if (coreFreq >= singleCoreFreqThreshold) {
                        bitrateCap = singleCoreHighBitrate;
                    } else {
                        bitrateCap = singleCoreLowBitrate;
                    }
                } else {
                    // if dual core device as well.
                    if (coreFreq >= dualCoreFreqThreshold) {
                        bitrateCap = dualCoreHighBitrate;
                    } else {
                        bitrateCap = dualCoreLowBitrate;
                    }
                }
            }
        }

        // The highest track cap should always be greater than or equal to 1000, which is
        // indicative of the software guaranteeing a minimum of 1 kbps (kilobit per second).
        if (!VALID_BITRATE_RANGE.contains(bitrateCap)) {
            // This also rejects config values below 1000 from whichever branch set bitrateCap; for
            // example, a lowest playback bitrate of 500 throws here.
            final ContentException e = new ContentException(String.format(Locale.US,
                    "Invalid bitrate is specified in the server config %d", bitrateCap));
            DLog.exceptionf(e);
            throw e;
        }

        DLog.logf("The calculated bitrate cap value is %d", bitrateCap);
        return bitrateCap;
    }

    /**
     * @return The lowest bitrate value required for playback on this device.
     */
    public int getLowestPlaybackBitrate() {
        return mDeviceCapabilityConfig.getLowestPlaybackBitrate();
    }

    /**
     * If a low end device is used, start the playback with this bitrate; call this method in your heuristic selector
     * before selecting the first few segments.
     *
     * @return A (lower) bitrate, on the lower end of the spectrum, recommended for playback on a lower end device.
     */
    public int getLowEndDeviceStartingBitrate() {
        return mDeviceCapabilityConfig.getLowEndDeviceStartingBitrate();
    }

    /**
     * @return whether or not this device should be treated a lower end device as far as playback is concerned.
     */
    public boolean isLowEndDevice(@Nonnull final DeviceCapability deviceCapability) throws ContentException {
        // This recomputes the cap on every call and propagates its ContentException. The
        // comparison is inclusive, and an uncapped device is low end only if the single-core low
        // bitrate is Integer.MAX_VALUE.
        return getHighestSustainableBitrate(deviceCapability) <= mDeviceCapabilityConfig.getSingleCoreLowBitrate();
    }
}
