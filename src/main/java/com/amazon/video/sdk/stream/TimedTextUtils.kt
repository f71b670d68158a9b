/*
 * Converts timed text style enums into rendering values: opacity and font size as Float, color as
 * Int, and character edges as an EdgeRenderer.EdgeType. Each enum has its own private Guava
 * ImmutableMap, which pairs each constant with the mapping constant of the same name. These maps
 * are built once, when the file's top-level properties initialize. Each public getter looks up its
 * argument in the matching table and returns one field of the mapping, so a new enum constant
 * needs a matching put here.
 */
package com.amazon.video.sdk.stream

import com.amazon.avod.util.Preconditions2
import com.amazon.video.sdk.avod.playbackclient.subtitle.views.util.EdgeRenderer
import com.google.common.collect.ImmutableMap

/**
 * Each table is passed through Preconditions2.checkFullKeyMapping with its enum class, and the map
 * that call returns is the one the getters read. ImmutableMap's build() rejects a duplicate key,
 * so a repeated put makes initialization fail on the first use of any getter.
 */
private val TIMED_TEXT_COLOR_TYPES: ImmutableMap<TimedTextColor, TimedTextColorMapping> =
    Preconditions2.checkFullKeyMapping(
        TimedTextColor::class.java,
        ImmutableMap.builder<TimedTextColor, TimedTextColorMapping>()
            .put(TimedTextColor.BLACK, TimedTextColorMapping.BLACK)
            .put(TimedTextColor.WHITE, TimedTextColorMapping.WHITE)
            .put(TimedTextColor.RED, TimedTextColorMapping.RED)
            .put(TimedTextColor.GREEN, TimedTextColorMapping.GREEN)
            .put(TimedTextColor.YELLOW, TimedTextColorMapping.YELLOW)
            .put(TimedTextColor.MAGENTA, TimedTextColorMapping.MAGENTA)
            .put(TimedTextColor.CYAN, TimedTextColorMapping.CYAN)
            .put(TimedTextColor.BLUE, TimedTextColorMapping.BLUE)
            .build()
    )
private val TIMED_TEXT_OPACITY_TYPES: ImmutableMap<TimedTextOpacity, TimedTextOpacityMapping> =
    Preconditions2.checkFullKeyMapping(
        TimedTextOpacity::class.java,
        ImmutableMap.builder<TimedTextOpacity, TimedTextOpacityMapping>()
            .put(TimedTextOpacity.SEMITRANSPARENT, TimedTextOpacityMapping.SEMITRANSPARENT)
            .put(TimedTextOpacity.NORMAL, TimedTextOpacityMapping.NORMAL)
            .build()
    )
private val TIMED_TEXT_FONT_SIZE_TYPES: ImmutableMap<TimedTextFontSize, TimedTextFontSizeMapping> =
    Preconditions2.checkFullKeyMapping(
        TimedTextFontSize::class.java,
        ImmutableMap.builder<TimedTextFontSize, TimedTextFontSizeMapping>()
            .put(TimedTextFontSize.SMALL, TimedTextFontSizeMapping.SMALL)
            .put(TimedTextFontSize.MEDIUM, TimedTextFontSizeMapping.MEDIUM)
            .put(TimedTextFontSize.LARGE, TimedTextFontSizeMapping.LARGE)
            .put(TimedTextFontSize.EXTRALARGE, TimedTextFontSizeMapping.EXTRALARGE)
            .build()
    )
private val TIMED_TEXT_CHARACTER_EDGE_TYPES: ImmutableMap<TimedTextCharacterEdgeType, TimedTextCharacterEdgeTypeMapping> =
    Preconditions2.checkFullKeyMapping(
        TimedTextCharacterEdgeType::class.java,
        ImmutableMap.builder<TimedTextCharacterEdgeType, TimedTextCharacterEdgeTypeMapping>()
            .put(TimedTextCharacterEdgeType.NONE, TimedTextCharacterEdgeTypeMapping.NONE)
            .put(TimedTextCharacterEdgeType.RAISED, TimedTextCharacterEdgeTypeMapping.RAISED)
            .put(TimedTextCharacterEdgeType.DEPRESSED, TimedTextCharacterEdgeTypeMapping.DEPRESSED)
            .put(TimedTextCharacterEdgeType.UNIFORM, TimedTextCharacterEdgeTypeMapping.UNIFORM)
            .put(
                TimedTextCharacterEdgeType.LEFT_DROP_SHADOW,
                TimedTextCharacterEdgeTypeMapping.LEFT_DROP_SHADOW
            )
            .put(
                TimedTextCharacterEdgeType.RIGHT_DROP_SHADOW,
                TimedTextCharacterEdgeTypeMapping.RIGHT_DROP_SHADOW
            )
            .build()
    )

/**
 * The !! turns a missing entry into a NullPointerException rather than a default value; for
 * example, an opacity constant with no put above fails here.
 */
fun getTimedTextOpacity(opacity: TimedTextOpacity): Float = TIMED_TEXT_OPACITY_TYPES[opacity]!!.opacity

fun getTimedTextColor(color: TimedTextColor): Int = TIMED_TEXT_COLOR_TYPES[color]!!.color

fun getFontSize(fontSize: TimedTextFontSize): Float = TIMED_TEXT_FONT_SIZE_TYPES[fontSize]!!.size

/**
 * Returns the renderer's edge type itself, so callers get the EdgeRenderer value rather than the
 * mapping object.
 */
fun getEdgeType(edgeType: TimedTextCharacterEdgeType): EdgeRenderer.EdgeType =
    TIMED_TEXT_CHARACTER_EDGE_TYPES[edgeType]!!.edgeType
