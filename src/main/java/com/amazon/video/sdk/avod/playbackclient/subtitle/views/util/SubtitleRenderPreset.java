/*
 * Converts a SubtitlePreset into the values a text view applies: each color is combined with its
 * opacity into one ARGB int, the font becomes a Typeface and the edge becomes an
 * EdgeRenderer.EdgeType. All conversion happens once in the constructor, and the getters only
 * return the stored results.
 */
package com.amazon.video.sdk.avod.playbackclient.subtitle.views.util;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.method.TransformationMethod;

import com.amazon.video.sdk.avod.playbackclient.subtitle.SubtitlePreset;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link SubtitlePreset} in the form a text view takes it: colors with their opacity folded in
 * (ARGB), the font as a typeface and the edge as an {@link EdgeRenderer.EdgeType}.
 */
public class SubtitleRenderPreset {
    /**
     * Kept only for toString.
     */
    private final String mName;
    private final float mTextFontScale;
    private final int mTextArgbColor;
    private final int mBackgroundArgbColor;
    private final int mWindowArgbColor;
    private final Typeface mTextTypeface;
    private final EdgeRenderer.EdgeType mTextEdgeType;

    /**
     * Every preset field is read here once; a null font or edge makes the switch below throw
     * NullPointerException.
     */
    public SubtitleRenderPreset(@Nonnull final SubtitlePreset preset) {
        Preconditions.checkNotNull(preset, "preset");
        mName = preset.getPresetName();
        mTextFontScale = preset.getTextSize();
        // The preset color's own alpha is dropped; only the separate opacity sets it.
        mTextArgbColor = withOpacity(preset.getTextColor(), preset.getTextOpacity());
        mBackgroundArgbColor = withOpacity(preset.getBackgroundColor(), preset.getBackgroundOpacity());
        mWindowArgbColor = withOpacity(preset.getWindowColor(), preset.getWindowOpacity());
        mTextTypeface = toTypeface(preset.getTextFont());
        mTextEdgeType = toEdgeType(preset.getTextEdge());
    }

    /**
     * The scale the preset stores as its text size, passed on unchanged.
     */
    public float getTextFontScale() {
        return mTextFontScale;
    }

    public int getTextArgbColor() {
        return mTextArgbColor;
    }

    public int getBackgroundArgbColor() {
        return mBackgroundArgbColor;
    }

    public int getWindowArgbColor() {
        return mWindowArgbColor;
    }

    @Nonnull
    public Typeface getTextTypeface() {
        return mTextTypeface;
    }

    /**
     * The text is shown as given: small capitals come from the typeface, not from a transformation.
     */
    @Nullable
    public TransformationMethod getTextTransformationMethod() {
        return null;
    }

    @Nonnull
    public EdgeRenderer.EdgeType getTextEdgeType() {
        return mTextEdgeType;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("name", mName)
                .add("fontScale", mTextFontScale)
                .add("textColor", Integer.toHexString(mTextArgbColor))
                .add("backgroundColor", Integer.toHexString(mBackgroundArgbColor))
                .add("windowColor", Integer.toHexString(mWindowArgbColor))
                .add("edge", mTextEdgeType)
                .toString();
    }

    private static int withOpacity(final int color, final float opacity) {
        // Opacity is scaled by 255 and rounded: 0.5 gives round(127.5) = 128 and 0.75 gives
        // round(191.25) = 191, so red at 0.75 becomes 0xBFFF0000.
        return Color.argb(Math.round(opacity * 255), Color.red(color), Color.green(color), Color.blue(color));
    }

    @Nonnull
    private static Typeface toTypeface(@Nonnull final SubtitlePreset.Font font) {
        switch (font) {
            case MONOSPACE_SERIF:
                // Fonts with no Typeface constant are created by family name; a name the system
                // lacks gives its fallback typeface.
                return Typeface.create("serif-monospace", Typeface.NORMAL);
            case PROPORTIONAL_SERIF:
                return Typeface.SERIF;
            case MONOSPACE_SANS_SERIF:
                return Typeface.MONOSPACE;
            case PROPORTIONAL_SANS_SERIF:
                return Typeface.SANS_SERIF;
            case CASUAL:
                return Typeface.create("casual", Typeface.NORMAL);
            case CURSIVE:
                return Typeface.create("cursive", Typeface.NORMAL);
            case SMALL_CAPITALS:
                return Typeface.create("sans-serif-smallcaps", Typeface.NORMAL);
            // Any other font value gets the default typeface.
            default:
                return Typeface.DEFAULT;
        }
    }

    @Nonnull
    private static EdgeRenderer.EdgeType toEdgeType(@Nonnull final SubtitlePreset.Edge edge) {
        switch (edge) {
            case RAISED:
                return EdgeRenderer.EdgeType.RAISED;
            case DEPRESSED:
                return EdgeRenderer.EdgeType.DEPRESSED;
            case UNIFORM:
                return EdgeRenderer.EdgeType.UNIFORM;
            case DROP_SHADOW:
                // Drop shadow maps to the right-hand shadow, so this conversion never yields
                // LEFT_DROP_SHADOW.
                return EdgeRenderer.EdgeType.RIGHT_DROP_SHADOW;
            default:
                // Any other edge value maps to NONE, which draws no edge.
                return EdgeRenderer.EdgeType.NONE;
        }
    }
}
