/*
 * Single-callback contract through which the offered subtitle and forced-narrative language sets
 * are delivered together.
 */
package com.amazon.video.sdk.avod.playbackclient.subtitle.download;

import com.amazon.avod.playbackclient.subtitle.internal.SubtitleLanguage;
import com.google.common.collect.ImmutableSet;

import javax.annotation.Nonnull;

/**
 * Told which subtitle and forced-narrative languages a title offers.
 */
public interface LanguageSupportedListener {
    /**
     * Both sets arrive in one call, and either may be empty.
     */
    void onLanguagesAvailable(@Nonnull ImmutableSet<SubtitleLanguage> subtitleLanguages,
            @Nonnull ImmutableSet<SubtitleLanguage> narrativeLanguages);
}
