package com.amazon.avod.content;

import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.media.playback.ContentType;

import java.util.Map;

/**
 * Creates the heuristics a content session uses to choose what to download.
 */
public interface HeuristicsProvider {
    /**
     * @param contentType the type of content the heuristics are made for.
     * @param playbackSettingOverrides heuristics settings that win over the configured ones.
     */
    Heuristics get(ContentType contentType, Map<String, String> playbackSettingOverrides);
}
