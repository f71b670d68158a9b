/*
 * Callbacks for a content session's download, from start through fragment downloads and
 * eligibility changes to completion, fatal error or session end. Each method defaults to doing
 * nothing, so an implementor overrides only the events it wants.
 */
package com.amazon.avod.content;

import com.amazon.avod.playback.sampling.SampleType;

import javax.annotation.Nonnull;

/**
 * Hears what happens to a content session's download. Every method does nothing unless
 * overridden.
 */
public interface ContentSessionEventListener {
    default void onDownloadStart(final long fragmentOffset) {
    }

    default void onContentMetadataAcquired(@Nonnull final String manifestXml) {
    }

    default void onContentFragmentDownloaded(@Nonnull final SampleType sampleType, final long fragmentOffset, final long fragmentSize) {
    }

    default void onAuxiliaryDownloadEligibilityStateChanged(final boolean isAuxiliaryDownloadEligible) {
    }

    default void onDownloadComplete() {
    }

    default void onFatalError(@Nonnull final ContentException exception) {
    }

    default void onSessionEnding() {
    }
}
