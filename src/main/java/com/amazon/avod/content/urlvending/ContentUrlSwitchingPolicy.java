package com.amazon.avod.content.urlvending;

import com.amazon.avod.content.ContentException;

import javax.annotation.Nonnull;

/**
 * Decides when a failing download should move to another content URL, and hears when it has.
 */
public interface ContentUrlSwitchingPolicy {
    boolean shouldSwitchContentUrlOnFailure(int retryCount, @Nonnull ContentException failureCause);

    void onSwitchContentUrl();
}
