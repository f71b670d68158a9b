package com.amazon.avod.launchscreens;

import android.app.Activity;
import android.content.Intent;

import com.amazon.avod.launchscreens.LaunchScreensModel.LaunchScreenType;
import com.google.common.base.Optional;

import javax.annotation.Nonnull;

/**
 * Shows launch screens (welcome or push); the app supplies the implementation to
 * {@link LaunchScreensHandler}.
 */
public interface LaunchScreensInitiator {
    /**
     * @param activity the activity the screens are shown over.
     * @param model the launch screens to show.
     * @param type which of the model's screens to show.
     * @param launchScreenIntent the intent to continue with after the screens, if any.
     */
    void showLaunchScreens(@Nonnull Activity activity, @Nonnull LaunchScreensModel model,
                           @Nonnull LaunchScreenType type, @Nonnull Optional<Intent> launchScreenIntent);
}
