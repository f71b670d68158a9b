/*
 * An immutable holder of four values fixed at construction: core count, core frequency, and flags
 * for NEON and hardware acceleration support. None of the values is checked.
 */
package com.amazon.avod.playback.capability;

/**
 * The processor abilities a renderer library reports for this device.
 */
public class DeviceCapability {
    private final int mNumberOfCores;
    /**
     * Stored as given; no unit conversion or range check is applied here.
     */
    private final int mCoreFrequency;
    private final boolean mNeonSupport;
    private final boolean mHardwareAcceleration;

    public DeviceCapability(final int numberOfCores, final int coreFrequency, final boolean neonSupport, final boolean hardwareAcceleration) {
        mNumberOfCores = numberOfCores;
        mCoreFrequency = coreFrequency;
        mNeonSupport = neonSupport;
        mHardwareAcceleration = hardwareAcceleration;
    }

    public int getNumberOfCores() {
        return mNumberOfCores;
    }

    public int getCoreFrequency() {
        return mCoreFrequency;
    }

    public boolean getNeonSupport() {
        return mNeonSupport;
    }

    public boolean getHardwareAcceleration() {
        return mHardwareAcceleration;
    }
}
