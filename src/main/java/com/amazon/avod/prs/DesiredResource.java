package com.amazon.avod.prs;

import com.amazon.atvplaybackdevice.types.Resource;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Implemented by the holders of a playback-resources call's settings: the resources the call asks
 * the service for.
 */
public interface DesiredResource {
    @Nonnull
    Set<Resource> getDesiredResourcesSet();
}
