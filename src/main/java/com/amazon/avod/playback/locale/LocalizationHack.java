package com.amazon.avod.playback.locale;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a method or API that represents a temporary solution or workaround to a desired
 * playback localization which has not been fully implemented yet.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface LocalizationHack {
}
