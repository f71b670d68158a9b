/*
 * Builds one shared set of download collaborators and hands out the same instances through its
 * getters. The constructor stores five dependencies supplied by the caller and creates the rest
 * from them. The availability cache is passed into DownloadSharing, DownloadSharing is passed into
 * the notifier, and the event reporter gets the app uid manager, identity, queue config,
 * connection manager and an executor. Because every getter returns the field set once in the
 * constructor, all callers share the same cache, config and reporter state.
 */
package com.amazon.avod.userdownload.internal;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.http.ServiceClient;
import com.amazon.avod.identity.AndroidIdentity;
import com.amazon.avod.identity.DeviceProperties;
import com.amazon.avod.media.download.internal.DownloadQueueConfig;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.userdownload.DownloadLocationConfig;
import com.amazon.avod.userdownload.UserDownloadEventReporter;
import com.google.common.base.Preconditions;

import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;

/**
 * A holder of things like: factories, managers, and base classes that are
 * shared between other components.
 */
public class DownloadSharedComponents {

    private final DeviceProperties mDeviceProperties;
    private final NetworkConnectionManager mConnectionManager;
    private final ServiceClient mServiceClient;
    private final AndroidIdentity mIdentity;
    private final StorageHelper mStorageHelper;
    private final AppUidManager mAppUidManager;
    private final UserDownloadAvailabilityCache mAvailabilityCache;
    private final DownloadSharing mDownloadSharing;
    private final DownloadQueueConfig mQueueConfig;
    private final DownloadLocationConfig mLocationConfig;
    private final UserDownloadNotifier mDownloadNotifier;
    private final UserDownloadEventReporter mEventReporter;

    public DownloadSharedComponents(@Nonnull final DeviceProperties deviceProperties,
                                    @Nonnull final NetworkConnectionManager connectionManager,
                                    @Nonnull final ServiceClient serviceClient,
                                    @Nonnull final AndroidIdentity identity,
                                    @Nonnull final StorageHelper storageHelper) {
        mDeviceProperties = Preconditions.checkNotNull(deviceProperties, "deviceProperties");
        mConnectionManager = Preconditions.checkNotNull(connectionManager, "connectionManager");
        mServiceClient = Preconditions.checkNotNull(serviceClient, "serviceClient");
        mIdentity = Preconditions.checkNotNull(identity, "identity");
        mStorageHelper = Preconditions.checkNotNull(storageHelper, "storageHelper");
        mAppUidManager = new AppUidManager();
        // Only this one cache instance is created here: DownloadSharing reads it and
        // getAvailabilityCache returns it, so both paths see the same availability answers.
        mAvailabilityCache = new UserDownloadAvailabilityCache();
        mDownloadSharing = new DownloadSharing(mAvailabilityCache, mIdentity, mStorageHelper);
        mQueueConfig = new DownloadQueueConfig();
        mLocationConfig = new DownloadLocationConfig(mStorageHelper, mDeviceProperties);
        mDownloadNotifier = new UserDownloadNotifier(mDownloadSharing);
        mEventReporter = new UserDownloadEventReporter(mAppUidManager, mIdentity, getQueueConfig(),
                mConnectionManager, executorCreation(UserDownloadEventReporter.class));
    }

    /**
     * Allow subclasses to override the creation of the underlying threading service for components that
     * will construct and destroy such things.
     *
     * @param clazz The class for which this construction is occurring.
     */
    @Nonnull
    protected ExecutorService executorCreation(@Nonnull final Class<?> clazz) {
        // A fixed pool of one thread runs a component's submitted tasks one after another. This
        // method is called from the constructor, so a subclass override runs before that
        // subclass's own fields are initialized and must not depend on them.
        return ExecutorBuilder.newBuilderFor(clazz).withFixedThreadPoolSize(1).allowCoreThreadExpiry().build();
    }

    @Nonnull
    public DeviceProperties getDeviceProperties() {
        return mDeviceProperties;
    }

    @Nonnull
    public NetworkConnectionManager getConnectionManager() {
        return mConnectionManager;
    }

    @Nonnull
    public ServiceClient getServiceClient() {
        return mServiceClient;
    }

    @Nonnull
    public AndroidIdentity getIdentity() {
        return mIdentity;
    }

    @Nonnull
    public StorageHelper getStorageHelper() {
        return mStorageHelper;
    }

    @Nonnull
    public AppUidManager getAppUidManager() {
        return mAppUidManager;
    }

    @Nonnull
    public UserDownloadAvailabilityCache getAvailabilityCache() {
        return mAvailabilityCache;
    }

    @Nonnull
    public DownloadSharing getDownloadSharing() {
        return mDownloadSharing;
    }

    @Nonnull
    public DownloadLocationConfig getLocationConfig() {
        return mLocationConfig;
    }

    @Nonnull
    public DownloadQueueConfig getQueueConfig() {
        return mQueueConfig;
    }

    @Nonnull
    public UserDownloadNotifier getDownloadNotifier() {
        return mDownloadNotifier;
    }
    @Nonnull
    public UserDownloadEventReporter getEventReporter() {
        return mEventReporter;
    }
}
