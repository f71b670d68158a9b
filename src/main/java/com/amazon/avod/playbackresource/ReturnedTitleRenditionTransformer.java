package com.amazon.avod.playbackresource;

import com.amazon.atvplaybackresource.ResponseTitleRendition;
import com.amazon.atvplaybackresource.TimeShift;
import com.amazon.atvplaybackresource.TimeShiftControl;
import com.amazon.avod.content.urlvending.AuditPing;
import com.amazon.avod.content.urlvending.ReturnedTitleRendition;
import com.amazon.avod.content.urlvending.TimeShiftPolicy;
import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Turns the service's returned title rendition into the {@link ReturnedTitleRendition} the player
 * keeps. Without a time shift in the response there is no policy (the configured defaults then
 * apply); a control missing from the time shift, or without an enabled flag, is enabled.
 */
class ReturnedTitleRenditionTransformer {
    @Nonnull
    ReturnedTitleRendition transform(@Nonnull final Optional<ResponseTitleRendition> responseTitleRendition) {
        // The rendition is required: an absent one throws IllegalStateException, as the caller's
        // other required fields do.
        final ResponseTitleRendition rendition = Preconditions.checkNotNull(responseTitleRendition, "rendition").get();
        ImmutableList<AuditPing> auditPings = null;
        if (rendition.auditPings.isPresent()) {
            final ImmutableList.Builder<AuditPing> pings = ImmutableList.builder();
            for (final com.amazon.atvplaybackresource.AuditPing ping : rendition.auditPings.get()) {
                pings.add(new AuditPing(ping.adReportingAgency.orNull(), ping.url.orNull()));
            }
            auditPings = pings.build();
        }
        return new ReturnedTitleRendition(valueOf(rendition.audioQuality),
                rendition.contentId.orNull(),
                valueOf(rendition.videoQuality),
                valueOf(rendition.videoMaterialType),
                rendition.titleId.orNull(),
                auditPings,
                rendition.timeShift.isPresent() ? toPolicy(rendition.timeShift.get()) : null);
    }

    @Nullable
    private static String valueOf(@Nonnull final Optional<? extends NamedEnum> value) {
        return value.isPresent() ? value.get().getValue() : null;
    }

    @Nonnull
    private static TimeShiftPolicy toPolicy(@Nonnull final TimeShift timeShift) {
        return new TimeShiftPolicy(true, isEnabled(timeShift.pause), isEnabled(timeShift.backward), isEnabled(timeShift.forward));
    }

    private static boolean isEnabled(@Nonnull final Optional<TimeShiftControl> control) {
        return !control.isPresent() || control.get().enabled.or(true);
    }
}
