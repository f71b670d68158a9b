/*
 * Callback that receives an InitializationErrorCode when application initialization fails.
 */
package com.amazon.avod.identity;

import com.amazon.avod.core.InitializationErrorCode;

import javax.annotation.Nonnull;

/**
 * Listener for application initialization failures.
 */
public interface AppInitializationListener {
    void onInitializationError(@Nonnull InitializationErrorCode errorCode);
}
