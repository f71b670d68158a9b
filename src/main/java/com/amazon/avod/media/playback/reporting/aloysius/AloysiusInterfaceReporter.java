/*
 * Declares the callbacks through which player interface changes are reported as media events: the
 * player moving to the foreground or background, notifications appearing, next-up and skip cards
 * being shown or hidden, trick play state and the buffering spinner. It extends
 * MediaEventReporter, so implementations also take part in its lifecycle methods.
 */
package com.amazon.avod.media.playback.reporting.aloysius;

import com.amazon.avod.media.events.MediaEventReporter;
import com.amazon.avod.qos.reporter.ContinuousPlayInputOption;
import com.amazon.avod.qos.reporter.InterfaceSource;
import com.amazon.avod.qos.reporter.InterfaceState;
import com.amazon.avod.qos.reporter.NextUpCardType;
import com.amazon.avod.qos.reporter.NotificationDescription;
import com.amazon.avod.qos.reporter.SkipCardType;
import com.google.common.collect.ImmutableSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Each show event has a matching hide event with the same parameters, so an implementation can
 * pair them.
 */
public interface AloysiusInterfaceReporter extends MediaEventReporter {

    void reportPlayerToForegroundEvent();

    void reportPlayerToBackgroundEvent();

    void reportNotificationShowEvent(@Nonnull InterfaceSource source,
                                     @Nullable NotificationDescription notificationDescription);

    /**
     * Show and hide take the same parameters. The inputOptions set must be non-null but may be empty;
     * nextUpCardType carries no nullness annotation.
     */
    void reportNextUpCardShowEvent(int secondsRemaining,
                                   @Nonnull String refMarker,
                                   NextUpCardType nextUpCardType,
                                   @Nonnull ImmutableSet<ContinuousPlayInputOption> inputOptions);

    void reportNextUpCardHideEvent(int secondsRemaining,
                                   @Nonnull String refMarker,
                                   NextUpCardType nextUpCardType,
                                   @Nonnull ImmutableSet<ContinuousPlayInputOption> inputOptions);

    /**
     * Skip card show and hide identify the card only by its type.
     */
    void reportSkipCardShowEvent(final @Nonnull SkipCardType skipCardType);

    void reportSkipCardHideEvent(final @Nonnull SkipCardType skipCardType);

    /**
     * Trick play reports the interface source together with its new state in a single call.
     */
    void reportTrickPlayEvent(final @Nonnull InterfaceSource source, final @Nonnull InterfaceState state);

    /**
     * Spinner events carry the source without a nullness annotation, so implementations should not
     * assume a non-null source.
     */
    void reportBufferingSpinnerShowEvent(final InterfaceSource source);

    void reportBufferingSpinnerHideEvent(final InterfaceSource source);
}
