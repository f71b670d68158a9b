/*
 * Holds one process-wide instance whose version number and installation source are set by
 * initialize. A latch lets other threads test for that call or block until it happens.
 */
package com.amazon.avod.app;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.concurrent.CountDownLatch;

import javax.annotation.Nonnull;

/**
 * The app's version number and installation source, set once at start.
 */
public class VersionProperties {

    private static final VersionProperties INSTANCE = new VersionProperties();

    public static VersionProperties getInstance() {
        return INSTANCE;
    }

    private final CountDownLatch mInitializationLatch = new CountDownLatch(1);
    private volatile InstallationSource mInstallationSource;
    private volatile int mVersionNumber;

    VersionProperties() {
    }

    /**
     * Both fields are written before the latch counts down, so a thread released by the wait sees
     * both values. A second call overwrites them, and the latch stays at zero.
     */
    public void initialize(@Nonnull final InstallationSource installationSource, final int versionNumber) {
        mInstallationSource = Preconditions.checkNotNull(installationSource, "installationSource");
        mVersionNumber = versionNumber;
        mInitializationLatch.countDown();
    }

    public boolean isInitialized() {
        return mInitializationLatch.getCount() == 0;
    }

    /**
     * Blocks until initialize has run and ignores interrupts while waiting; Guava restores the
     * thread's interrupt flag afterwards.
     */
    public void waitForInitializationUninterruptibly() {
        Uninterruptibles.awaitUninterruptibly(mInitializationLatch);
    }

    /**
     * @return the version number; 0 before initialization.
     */
    public int getVersionNumber() {
        return mVersionNumber;
    }

    /**
     * @return the installation source; null before initialization.
     */
    public InstallationSource get() {
        return mInstallationSource;
    }
}
