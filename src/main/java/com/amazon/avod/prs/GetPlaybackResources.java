/*
 * Defines how callers fetch the playback resources for one title. A caller passes the title id,
 * the video material, consumption and resource-usage types, and the set of resources it wants, and
 * gets back a PlaybackResourcesWrapper or a BoltException. The nullable listener, when given, is
 * told how the HTTP call went.
 */
package com.amazon.avod.prs;

import com.amazon.atvplaybackdevice.types.ConsumptionType;
import com.amazon.atvplaybackdevice.types.Resource;
import com.amazon.atvplaybackdevice.types.ResourceUsage;
import com.amazon.atvplaybackdevice.types.VideoMaterialType;
import com.amazon.avod.playbackresource.PlaybackResourcesWrapper;
import com.amazon.avod.service.BoltHttpCaller;
import com.amazon.bolthttp.BoltException;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface GetPlaybackResources {

    /**
     * Full form. additionalParams supplies extra query-string or POST-body fields, a playback
     * token and a terminator id. It must not be null; pass NoAdditionalParams.instance() when
     * there is nothing extra.
     */
    PlaybackResourcesWrapper get(@Nonnull final String titleId,
                                 @Nonnull final VideoMaterialType videoMaterialType,
                                 @Nonnull final ConsumptionType consumptionType,
                                 @Nonnull final ResourceUsage resourceUsage,
                                 @Nonnull final Set<Resource> desiredResources,
                          @Nonnull final AdditionalParams additionalParams,
                          @Nullable final BoltHttpCaller.ResponseListener<PlaybackResourcesWrapper> failureListener) throws BoltException;

    /**
     * Short form without additional parameters. GetPlaybackResourcesFromNetwork forwards it to the
     * full form with NoAdditionalParams.instance().
     */
    PlaybackResourcesWrapper get(@Nonnull final String titleId,
                                 @Nonnull final VideoMaterialType videoMaterialType,
                                 @Nonnull final ConsumptionType consumptionType,
                                 @Nonnull final ResourceUsage resourceUsage,
                                 @Nonnull final Set<Resource> desiredResources,
                                 @Nullable final BoltHttpCaller.ResponseListener<PlaybackResourcesWrapper> failureListener) throws BoltException;
}
