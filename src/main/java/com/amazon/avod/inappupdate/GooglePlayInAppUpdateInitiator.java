package com.amazon.avod.inappupdate;

/**
 * Starts the store's in-app update flow; the app supplies the implementation through
 * {@link GooglePlayInAppUpdateSupplier#initialize(GooglePlayInAppUpdateInitiator)}.
 */
public interface GooglePlayInAppUpdateInitiator {
}
