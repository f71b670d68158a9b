/*
 * Creates AloysiusDeviceReporter instances through Dagger's Factory interface by holding one
 * Provider per constructor input and reading them when get() is called. create() is the static way
 * to obtain the factory, and get() makes a new reporter on every call, fetching values from each
 * provider in argument order.
 */
package com.amazon.avod.media.playback.reporting.aloysius;

import android.content.Context;

import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.playback.capability.DeviceIdentity;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AloysiusDeviceReporter_Factory implements Factory<AloysiusDeviceReporter> {
    private final Provider<MediaEventQueue> mediaEventQueueProvider;
    private final Provider<DeviceIdentity> deviceIdentityProvider;
    /**
     * This provider is queried twice in get(), supplying both the playerName and the
     * mediaSdkVersion arguments.
     */
    private final Provider<String> playerNameAndPlayerSdkVersionProvider;
    private final Provider<Context> contextProvider;

    public AloysiusDeviceReporter_Factory(Provider<MediaEventQueue> mediaEventQueueProvider, Provider<DeviceIdentity> deviceIdentityProvider, Provider<String> playerNameAndPlayerSdkVersionProvider, Provider<Context> contextProvider) {
        this.mediaEventQueueProvider = mediaEventQueueProvider;
        this.deviceIdentityProvider = deviceIdentityProvider;
        this.playerNameAndPlayerSdkVersionProvider = playerNameAndPlayerSdkVersionProvider;
        this.contextProvider = contextProvider;
    }

    @Override
    public AloysiusDeviceReporter get() {
        // No caching: each call builds a separate reporter, whose constructor repeats the package
        // lookups.
        return new AloysiusDeviceReporter(mediaEventQueueProvider.get(), deviceIdentityProvider.get(), playerNameAndPlayerSdkVersionProvider.get(), playerNameAndPlayerSdkVersionProvider.get(), contextProvider.get());
    }

    public static Factory<AloysiusDeviceReporter> create(Provider<MediaEventQueue> mediaEventQueueProvider, Provider<DeviceIdentity> deviceIdentityProvider, Provider<String> playerNameAndPlayerSdkVersionProvider, Provider<Context> contextProvider) {
        return new AloysiusDeviceReporter_Factory(mediaEventQueueProvider, deviceIdentityProvider, playerNameAndPlayerSdkVersionProvider, contextProvider);
    }
}
