package com.amazon.avod.purchase;

import android.content.Context;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Talks to the device's preload manager, which knows the partner a preloaded install came with.
 */
public interface PreloadManagerAdapter {
    /**
     * The associate tag the preload manager holds for this app, or null when it holds none.
     */
    @Nullable
    String getPreloadAssociateTag(@Nonnull Context context);
}
