package com.amazon.video.sdk.avod.playbackclient.subtitle.views.util;

import android.graphics.Color;
import android.widget.TextView;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Draws the character edge of subtitle text as a shadow layer on the text view. The shadow's
 * offset and radius grow with the text size.
 */
public class EdgeRenderer {
    /**
     * Shadow offset and radius as a fraction of the text size.
     */
    private static final float EDGE_FRACTION = 0.08f;

    public enum EdgeType {
        NONE,
        RAISED,
        DEPRESSED,
        UNIFORM,
        LEFT_DROP_SHADOW,
        RIGHT_DROP_SHADOW
    }

    public void applyEdge(@Nonnull final TextView textView, @Nonnull final EdgeType edgeType) {
        Preconditions.checkNotNull(textView, "textView");
        Preconditions.checkNotNull(edgeType, "edgeType");
        final float size = Math.max(1f, textView.getTextSize() * EDGE_FRACTION);
        switch (edgeType) {
            case RAISED:
                textView.setShadowLayer(size, 0, size, Color.BLACK);
                break;
            case DEPRESSED:
                textView.setShadowLayer(size, 0, -size, Color.BLACK);
                break;
            case UNIFORM:
                textView.setShadowLayer(size, 0, 0, Color.BLACK);
                break;
            case LEFT_DROP_SHADOW:
                textView.setShadowLayer(size, -size, size, Color.BLACK);
                break;
            case RIGHT_DROP_SHADOW:
                textView.setShadowLayer(size, size, size, Color.BLACK);
                break;
            case NONE:
            default:
                textView.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
                break;
        }
    }
}
