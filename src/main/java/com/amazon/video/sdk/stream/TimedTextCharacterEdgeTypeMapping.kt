package com.amazon.video.sdk.stream

import com.amazon.video.sdk.avod.playbackclient.subtitle.views.util.EdgeRenderer

// Maps each timed text character edge type to the renderer's edge type.
enum class TimedTextCharacterEdgeTypeMapping(internal val edgeType: EdgeRenderer.EdgeType) {
    /**
     * Each constant maps to the EdgeRenderer.EdgeType with the same name, so a new constant needs
     * a matching renderer edge type.
     */
    NONE(EdgeRenderer.EdgeType.NONE),
    RAISED(EdgeRenderer.EdgeType.RAISED),
    DEPRESSED(EdgeRenderer.EdgeType.DEPRESSED),
    UNIFORM(EdgeRenderer.EdgeType.UNIFORM),
    LEFT_DROP_SHADOW(EdgeRenderer.EdgeType.LEFT_DROP_SHADOW),
    RIGHT_DROP_SHADOW(EdgeRenderer.EdgeType.RIGHT_DROP_SHADOW)
}
