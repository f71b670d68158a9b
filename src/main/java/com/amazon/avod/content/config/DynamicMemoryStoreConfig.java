package com.amazon.avod.content.config;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.framework.config.MediaConfigBase;

/**
 * Server-overridable settings of the dynamically sized memory content store: the fixed allowance
 * for audio added to the estimated video memory, and the gap between the store's maximum and minimum.
 */
public class DynamicMemoryStoreConfig extends MediaConfigBase {
    public static final DynamicMemoryStoreConfig INSTANCE = new DynamicMemoryStoreConfig();

    private final ConfigurationValue<Integer> mNativeMemoryAllocationForAudioInMegabytes =
            newIntConfigValue("playback_dynamicMemoryStoreAudioAllocationInMegabytes", 10);
    private final ConfigurationValue<Integer> mNativeMemoryAllocationGapBetweenMaxAndMinInMegabytes =
            newIntConfigValue("playback_dynamicMemoryStoreGapBetweenMaxAndMinInMegabytes", 40);

    DynamicMemoryStoreConfig() {
    }

    public int getNativeMemoryAllocationForAudioInMegabytes() {
        return mNativeMemoryAllocationForAudioInMegabytes.getValue();
    }

    public int getNativeMemoryAllocationGapBetweenMaxAndMinInMegabytes() {
        return mNativeMemoryAllocationGapBetweenMaxAndMinInMegabytes.getValue();
    }
}
