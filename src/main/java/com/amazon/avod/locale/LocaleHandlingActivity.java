package com.amazon.avod.locale;

/**
 * An activity that applies a change of the app locale in place; other activities are recreated.
 */
public interface LocaleHandlingActivity {
    /**
     * Called on the main thread after the activity's context was moved to the new locale.
     */
    void onLocaleChanged();
}
