package com.amazon.avod.sdk;

import android.net.Uri;

/**
 * Describes a launcher button: its position, action, title and icon.
 * Subclasses should return distinct values for the getter methods.
 */
public class AivLauncherButton {

    /**
     * Fixed at construction and never null.
     */
    private final AivLauncherButtonPosition mButtonPosition;

    /**
     * Create a new instance of AivLauncherButton
     * @param position Screen position of the button
     * @throws java.lang.IllegalArgumentException if position is null
     */
    public AivLauncherButton(final AivLauncherButtonPosition position) {
        // Only the position is required. The other properties come from subclass overrides.
        if (position == null) {
            throw new IllegalArgumentException("position can't be null");
        }
        mButtonPosition = position;
    }

    /**
     * The position on the screen.
     * @return The {@link com.amazon.avod.sdk.AivLauncherButtonPosition} of the button.
     */
    public AivLauncherButtonPosition getPosition() {
        return mButtonPosition;
    }

    /**
     * The action that should be launched when the button is clicked.
     * @return Action of the button
     */
    public Uri getAction() {
        // Defaults to null, meaning no action, until a subclass overrides it.
        return null;
    }

    /**
     * @return The title of the app, to be used e.g. as label on the button.
     */
    public String getButtonTitle() {
        // Defaults to an empty title. Subclasses override this to supply a label.
        return "";
    }

    /**
     * @return Uri for the icon to use for the button.
     */
    public Uri getIconUri() {
        return null;
    }
}
