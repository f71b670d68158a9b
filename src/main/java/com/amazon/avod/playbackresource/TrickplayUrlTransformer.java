/*
 * Flattens the optional trickplay URL map of a playback resources response into an immutable list
 * multimap, with each key mapping to its URLs in their given order.
 */
package com.amazon.avod.playbackresource;

import com.amazon.atvplaybackresource.TrickplayUrls;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Turns the service's trickplay URLs (a list of URLs per key) into a multimap; empty when the
 * response has none.
 */
class TrickplayUrlTransformer {
    @Nonnull
    ImmutableMultimap<String, String> transform(@Nonnull final Optional<TrickplayUrls> trickplayUrls) {
        final ImmutableListMultimap.Builder<String, String> result = ImmutableListMultimap.builder();
        // Both the trickplay object and its URL map are optional. If either is absent the loop is
        // skipped and an empty multimap is built, never null.
        if (trickplayUrls.isPresent() && trickplayUrls.get().urls.isPresent()) {
            final ImmutableMap<String, ImmutableList<String>> urls = trickplayUrls.get().urls.get();
            for (final Map.Entry<String, ImmutableList<String>> entry : urls.entrySet()) {
                // In a Guava multimap, putAll with an empty list adds nothing, so a key whose list
                // is empty does not appear in the result.
                result.putAll(entry.getKey(), entry.getValue());
            }
        }
        return result.build();
    }
}
