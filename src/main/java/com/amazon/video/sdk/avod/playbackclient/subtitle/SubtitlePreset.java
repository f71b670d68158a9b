/*
 * Describes how subtitles look as an immutable value: font, edge style, transition, colors,
 * opacities, size multiplier, icon and placeholder drawable. Instances are made only through the
 * nested Builder, which starts from default values, ignores null or out-of-range settings, and
 * hands everything to a private constructor that checks it again. Each of the three nested enums
 * maps itself to and from string keys through a static map, so presets can be read from or written
 * to text. Four ready-made constants, DEFAULT and SYSTEM_PRESET_1 to 3, are built at class load
 * with the same Builder.
 */
package com.amazon.video.sdk.avod.playbackclient.subtitle;

import android.graphics.Color;

import com.amazon.video.player.R;
import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.net.URI;
import java.security.InvalidParameterException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.amazon.avod.util.Preconditions2.checkFullValueMapping;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Every field is final and set once in the constructor, so a preset never changes after build()
 * and can be shared freely.
 */
public class SubtitlePreset {
    /**
     * Never null or empty; both the Builder setter and the constructor reject such names.
     */
    private final String mPresetName;
    private final Font mTextFont;
    private final Edge mTextEdge;
    private final Transition mTransition;
    /**
     * Packed ARGB int as produced by android.graphics.Color; opacity is kept separately in
     * mTextOpacity.
     */
    private final int mTextColor;
    /**
     * Always within 0 to 1 inclusive, enforced by the constructor.
     */
    private final float mTextOpacity;
    /**
     * Scale factor rather than an absolute size, so 1 is the base size and 2 doubles it; must be
     * greater than zero.
     */
    private final float mTextSize;
    private final int mBackgroundColor;
    private final float mBackgroundOpacity;
    private final int mWindowColor;
    private final float mWindowOpacity;
    /**
     * Stored as given by the Builder; false for all four built-in presets.
     */
    private final boolean mCustomized;

    /**
     * May be null; all four built-in presets leave it null.
     */
    private final URI mIconUri;
    /**
     * Android drawable resource id; the Builder fills in the default placeholder drawable unless
     * one is set.
     */
    private final int mPlaceholderResId;

    /**
     * Text font choices; UNDEFINED is the one whose string key is "default".
     */
    public enum Font {
        UNDEFINED(),
        MONOSPACE_SERIF(),
        PROPORTIONAL_SERIF(),
        MONOSPACE_SANS_SERIF(),
        PROPORTIONAL_SANS_SERIF(),
        CASUAL(),
        CURSIVE(),
        SMALL_CAPITALS();

        /**
         * String keys for each constant; lookup reads this map forward and lookupKey searches it
         * backward, so a new constant needs its own key here or lookupKey throws for it.
         */
        private static final ImmutableMap<String, Font> FONTS = checkFullValueMapping(Font.class,
                new ImmutableMap.Builder<String, Font>()
                        .put("default", UNDEFINED)
                        .put("monospaceSerif", MONOSPACE_SERIF)
                        .put("proportionalSerif", PROPORTIONAL_SERIF)
                        .put("monospaceSansSerif", MONOSPACE_SANS_SERIF)
                        .put("proportionalSansSerif", PROPORTIONAL_SANS_SERIF)
                        .put("casual", CASUAL)
                        .put("cursive", CURSIVE)
                        .put("smallCapitals", SMALL_CAPITALS)
                        .build());

        /**
         * Maps a string key to its Font, e.g. "cursive" gives CURSIVE; keys are case-sensitive, so
         * "Cursive" gives null.
         */
        @Nullable
        public static Font lookup(final String _font) {
            final Font font;
            // The containsKey check keeps null and unknown keys on the same null path instead of
            // throwing.
            if (_font == null || !FONTS.containsKey(_font)) {
                // Return null when the given value is not found
                font = null;
            } else {
                font = FONTS.get(_font);
            }
            return font;
        }

        /**
         * Reverse lookup by scanning the key set and comparing by identity, e.g. SMALL_CAPITALS
         * gives "smallCapitals"; a null argument matches no value and ends in the exception below.
         */
        @Nonnull
        public static String lookupKey(final Font value) {
            for(final String key : Font.FONTS.keySet()) {
                if (value == Font.FONTS.get(key)) {
                    return key;
                }
            }

            // Should never happen since we ensure full value mapping at static initialization
            throw new InvalidParameterException(
                    "can not find this Font value in the map, must be code error!");
        }
    }

    /**
     * Text edge styles drawn around the glyphs.
     */
    public enum Edge {
        NONE(),
        RAISED(),
        DEPRESSED(),
        UNIFORM(),
        DROP_SHADOW();

        /**
         * Note NONE maps from "no" here, while Transition.NONE maps from "none"; the two keys are
         * not interchangeable.
         */
        private static final ImmutableMap<String, Edge> EDGES = checkFullValueMapping(Edge.class,
                new ImmutableMap.Builder<String, Edge>()
                        .put("no", NONE)
                        .put("raised", RAISED)
                        .put("depressed", DEPRESSED)
                        .put("uniform", UNIFORM)
                        .put("shadow", DROP_SHADOW)
                        .build());

        /**
         * Same contract as Font.lookup: "shadow" gives DROP_SHADOW, and null or any unknown key
         * gives null.
         */
        @Nullable
        public static Edge lookup(final String _edge) {
            final Edge edge;
            if (_edge == null || !EDGES.containsKey(_edge)) {
                // Return null when the given value is not found
                edge = null;
            } else {
                edge = EDGES.get(_edge);
            }
            return edge;
        }

        /**
         * Linear scan over the five keys, so DROP_SHADOW gives "shadow"; a constant without a key,
         * or null, reaches the exception.
         */
        @Nonnull
        public static String lookupKey(final Edge value) {
            for(final String key : Edge.EDGES.keySet()) {
                if (value == Edge.EDGES.get(key)) {
                    return key;
                }
            }

            // Should never happen since we ensure full value mapping at static initialization
            throw new InvalidParameterException(
                    "can not find this Edge value in the map, must be code error!");
        }
    }

    /**
     * How captions appear on screen over time.
     */
    public enum Transition {
        NONE(),
        POP_ON(),
        ROLL_UP(),
        PAINT_ON();

        /**
         * Built with ImmutableMap.of, which keeps the listed order, so lookupKey checks "none"
         * first and "paintOn" last.
         */
        private static final ImmutableMap<String, Transition> TRANSITIONS = checkFullValueMapping(Transition.class,
                ImmutableMap.of(
                        "none", Transition.NONE,
                        "popOn", Transition.POP_ON,
                        "rollUp", Transition.ROLL_UP,
                        "paintOn", Transition.PAINT_ON
                )
        );

        /**
         * "rollUp" gives ROLL_UP; null or a key in another case gives null.
         */
        @Nullable
        public static Transition lookup(final String _transition) {
            final Transition transition;
            if (_transition == null || !TRANSITIONS.containsKey(_transition)) {
                // Return null when the given value is not found
                transition = null;
            } else {
                transition = TRANSITIONS.get(_transition);
            }
            return transition;
        }

        /**
         * Identity comparison over the map's four values; PAINT_ON gives "paintOn".
         */
        @Nonnull
        public static String lookupKey(final Transition value) {
            for(final String key : Transition.TRANSITIONS.keySet()) {
                if (value == Transition.TRANSITIONS.get(key)) {
                    return key;
                }
            }

            // Should never happen since we ensure full value mapping at static initialization
            throw new InvalidParameterException(
                    "can not find this Transition value in the map, must be code error!");
        }
    }

    /**
     * Key shared by DEFAULT and by Font.UNDEFINED's string key.
     */
    public static final String DEFAULT_NAME = "default";
    /**
     * Matches the Builder's starting values apart from the name: white opaque text on half-opaque
     * gray background with a fully transparent window.
     */
    public static final SubtitlePreset DEFAULT = Builder.newBuilder()
            .setPresetName(DEFAULT_NAME)
            .setTransition(Transition.POP_ON)
            .setTextFont(Font.PROPORTIONAL_SERIF)
            .setTextEdge(Edge.NONE)
            .setTextColor(Color.WHITE)
            .setTextOpacity(1)
            .setTextSize(1f)
            .setBackgroundColor(Color.GRAY)
            .setBackgroundOpacity(0.5f)
            .setWindowColor(Color.GRAY)
            .setWindowOpacity(0)
            .setIsCustomized(false)
            .setIconUri(null)
            .build();
    /**
     * Like DEFAULT but on a fully opaque dark gray background.
     */
    public static final SubtitlePreset SYSTEM_PRESET_1 = Builder.newBuilder()
            .setPresetName("preset1")
            .setTransition(Transition.POP_ON)
            .setTextFont(Font.PROPORTIONAL_SERIF)
            .setTextEdge(Edge.NONE)
            .setTextColor(Color.WHITE)
            .setTextOpacity(1)
            .setTextSize(1f)
            .setBackgroundColor(Color.DKGRAY)
            .setBackgroundOpacity(1)
            .setWindowColor(Color.DKGRAY)
            .setWindowOpacity(0)
            .setIsCustomized(false)
            .setIconUri(null)
            .build();
    /**
     * Yellow text on a fully opaque black background.
     */
    public static final SubtitlePreset SYSTEM_PRESET_2 = Builder.newBuilder()
            .setPresetName("preset2")
            .setTransition(Transition.POP_ON)
            .setTextFont(Font.PROPORTIONAL_SERIF)
            .setTextEdge(Edge.NONE)
            .setTextColor(Color.YELLOW)
            .setTextOpacity(1)
            .setTextSize(1f)
            .setBackgroundColor(Color.BLACK)
            .setBackgroundOpacity(1)
            .setWindowColor(Color.BLACK)
            .setWindowOpacity(0)
            .setIsCustomized(false)
            .setIconUri(null)
            .build();
    /**
     * Black text with background and window both at opacity 0, so only the text itself shows.
     */
    public static final SubtitlePreset SYSTEM_PRESET_3 = Builder.newBuilder()
            .setPresetName("preset3")
            .setTransition(Transition.POP_ON)
            .setTextFont(Font.PROPORTIONAL_SERIF)
            .setTextEdge(Edge.NONE)
            .setTextColor(Color.BLACK)
            .setTextOpacity(1)
            .setTextSize(1f)
            .setBackgroundColor(Color.WHITE)
            .setBackgroundOpacity(0)
            .setWindowColor(Color.WHITE)
            .setWindowOpacity(0)
            .setIsCustomized(false)
            .setIconUri(null)
            .build();

    /**
     * Inserted between preset name and extension by getNormalizedIconFilename.
     */
    private static final String PRESET_ICON_SUFFIX = "icon";

    /**
     * Private so only Builder.build() creates instances; the checks below repeat the Builder's
     * filtering and throw IllegalArgumentException or NullPointerException on bad input.
     */
    private SubtitlePreset(@Nonnull final String _presetName,
                           @Nonnull final Transition _transition,
                           @Nonnull final Font _font,
                           @Nonnull final Edge _edge,
                           final int _textColor,
                           final float _textOpacity,
                           final float _textSize,
                           final int _backgroundColor,
                           final float _backgroundOpacity,
                           final int _windowColor,
                           final float _windowOpacity,
                           final boolean _isCustomized,
                           @Nullable final URI _iconUri,
                           final int _placeholderResId) {
        // Through the Builder this check is the one that can fail, namely when setPresetName was
        // never called and the name is still null.
        checkArgument(!Strings.isNullOrEmpty(_presetName),
                                   "Preset Name cannot be null or empty");
        mPresetName = _presetName;

        mTextFont = checkNotNull(_font, "Preset Font cannot be null");

        mTextEdge = checkNotNull(_edge, "Preset Edge cannot be null");

        mTransition = checkNotNull(_transition, "Preset Transition cannot be null");

        // The bounds are inclusive, so exactly 0 and exactly 1 are accepted.
        checkArgument(_textOpacity >= 0 && _textOpacity <= 1,
                "Text Opacity is not between 0 and 1");

        checkArgument(_backgroundOpacity >= 0 && _backgroundOpacity <= 1,
                "Background Opacity is not between 0 and 1");

        checkArgument(_windowOpacity >= 0 && _windowOpacity <= 1,
                "Window Opacity is not between 0 and 1");

        // Zero is rejected as well as negatives, since a zero multiplier would make text vanish.
        checkArgument(_textSize > 0, "Text size is a multiplier, and must be positive");

        // Colors are not range-checked; any int is accepted as a color.
        mTextColor = _textColor;
        mTextOpacity = _textOpacity;
        mTextSize = _textSize;
        mBackgroundColor = _backgroundColor;
        mBackgroundOpacity = _backgroundOpacity;
        mWindowColor = _windowColor;
        mWindowOpacity = _windowOpacity;
        mCustomized = _isCustomized;
        mIconUri = _iconUri;
        mPlaceholderResId = _placeholderResId;
    }

    @Nonnull
    public String getPresetName() {
        return mPresetName;
    }

    @Nonnull
    public Transition getTransition() {
        return mTransition;
    }

    @Nonnull
    public Font getTextFont() {
        return mTextFont;
    }

    @Nonnull
    public Edge getTextEdge() {
        return mTextEdge;
    }

    public int getTextColor() {
        return mTextColor;
    }

    public float getTextOpacity() {
        return mTextOpacity;
    }

    public float getTextSize() {
        return mTextSize;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public float getBackgroundOpacity() {
        return mBackgroundOpacity;
    }

    public int getWindowColor() {
        return mWindowColor;
    }

    public float getWindowOpacity() {
        return mWindowOpacity;
    }

    public boolean getIsCustomized() {
        return mCustomized;
    }

    @Nullable
    public URI getIconUri() {
        return mIconUri;
    }

    public int getPlaceholderResId() {
        return mPlaceholderResId;
    }

    /**
     * Builds a local file name from the preset name and the extension of the icon URI; requires
     * mIconUri to be set, since toString() is called on it directly.
     */
    public String getNormalizedIconFilename() {
        String localFilename = mIconUri.toString();
        // Takes the text after the last dot, e.g. preset "preset2" with icon "icons/star.png"
        // gives "preset2_icon.png".
        int suffix = localFilename.lastIndexOf('.');
        if (suffix != -1) {
            localFilename = localFilename.substring(suffix + 1);
        }
        return String.format("%s_%s.%s", mPresetName, PRESET_ICON_SUFFIX, localFilename);
    }

    /**
     * Lists every field by name, useful when logging which preset was applied.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("mPresetName", mPresetName)
            .add("mTextColor", mTextColor)
            .add("mTextOpacity", mTextOpacity)
            .add("mTextSize", mTextSize)
            .add("mTextFont", mTextFont)
            .add("mTextEdge", mTextEdge)
            .add("mBackgroundColor", mBackgroundColor)
            .add("mBackgroundOpacity", mBackgroundOpacity)
            .add("mTransition", mTransition)
            .add("mWindowColor", mWindowColor)
            .add("mWindowOpacity", mWindowOpacity)
            .add("mCustomized", mCustomized)
            .add("mIconUri", mIconUri)
            .add("mPlaceholderResId", mPlaceholderResId)
            .toString();
    }

    /**
     * Mutable collector for a preset; one instance can be reused, and each build() makes a new
     * immutable preset from its current values.
     */
    public static class Builder {
        private String mPresetName;
        private Transition mTransition;
        private Font mTextFont;
        private Edge mTextEdge;
        private int mTextColor;
        private float mTextOpacity;
        private float mTextSize;
        private int mBackgroundColor;
        private float mBackgroundOpacity;
        private int mWindowColor;
        private float mWindowOpacity;
        private boolean mCustomized;
        private URI mIconUri;
        private int mPlaceholderResId;

        /**
         * Private so callers go through newBuilder(); mPresetName is left null, so build() throws
         * until a name is set.
         */
        private Builder() {
            // Default value is set which could be later reset.
            mTextColor = Color.WHITE;
            mTextOpacity = 1.0f;
            mTextSize = 1.0f;
            mBackgroundColor = Color.GRAY;
            mBackgroundOpacity = 0.5f;
            mTextFont = Font.PROPORTIONAL_SERIF;
            mTextEdge = Edge.NONE;
            mTransition = Transition.POP_ON;
            mWindowColor = Color.GRAY;
            mWindowOpacity = 0.0f;
            mCustomized = false;
            mIconUri = null;
            // Placeholder drawable used unless setPlaceholderResId overrides it.
            mPlaceholderResId = R.drawable.subtitle_preset_placeholder_default;
        }

        @Nonnull
        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Unlike the other setters, this one throws IllegalArgumentException for null or empty
         * input rather than ignoring it.
         */
        @Nonnull
        public Builder setPresetName(@Nonnull final String _presetName) {
            checkArgument(!Strings.isNullOrEmpty(_presetName),
                                      "Preset Name cannot be null or empty");
            mPresetName = _presetName;
            return this;
        }

        /**
         * A null argument leaves the current transition unchanged, so the output of
         * Transition.lookup can be passed straight in; the font and edge setters below behave the
         * same way.
         */
        @Nonnull
        public Builder setTransition(@Nullable final Transition _transition) {
            if (_transition != null) {
                mTransition = _transition;
            }
            return this;
        }

        @Nonnull
        public Builder setTextFont(@Nullable final Font _font) {
            if (_font != null) {
                mTextFont = _font;
            }
            return this;
        }

        @Nonnull
        public Builder setTextEdge(@Nullable final Edge _edge) {
            if (_edge != null) {
                mTextEdge = _edge;
            }
            return this;
        }


        @Nonnull
        public Builder setTextColor(final int _textColor) {
            mTextColor = _textColor;
            return this;
        }

        /**
         * Out-of-range values are ignored rather than rejected, e.g. 1.5 leaves the previous
         * value, 1.0 by default; background and window opacity setters follow the same rule.
         */
        @Nonnull
        public Builder setTextOpacity(final float _textOpacity) {
            if (_textOpacity >= 0 && _textOpacity <= 1) {
                mTextOpacity = _textOpacity;
            }
            return this;
        }

        @Nonnull
        public Builder setTextSize(final float _textSize) {
            // Zero or negative sizes are ignored and the previous multiplier is kept.
            if (_textSize > 0) {
                mTextSize = _textSize;
            }
            return this;
        }

        @Nonnull
        public Builder setBackgroundColor(final int _backgroundColor) {
            mBackgroundColor = _backgroundColor;
            return this;
        }

        @Nonnull
        public Builder setBackgroundOpacity(final float _backgroundOpacity) {
            if (_backgroundOpacity >= 0 && _backgroundOpacity <= 1) {
                mBackgroundOpacity = _backgroundOpacity;
            }
            return this;
        }

        @Nonnull
        public Builder setWindowColor(final int _windowColor) {
            mWindowColor = _windowColor;
            return this;
        }

        @Nonnull
        public Builder setWindowOpacity(final float _windowOpacity) {
            if (_windowOpacity >= 0 && _windowOpacity <= 1) {
                mWindowOpacity = _windowOpacity;
            }
            return this;
        }

        @Nonnull
        public Builder setIsCustomized(final boolean _isCustomized) {
            mCustomized = _isCustomized;
            return this;
        }

        /**
         * Null is stored, unlike the enum setters, so it clears an icon set earlier.
         */
        @Nonnull
        public Builder setIconUri(@Nullable final URI _iconUri) {
            mIconUri = _iconUri;
            return this;
        }

        @Nonnull
        public Builder setPlaceholderResId(final int _placeholderResId) {
            mPlaceholderResId = _placeholderResId;
            return this;
        }

        /**
         * Passes the current values to the private constructor; since the setters already filter,
         * the usual failure here is a missing preset name.
         */
        @Nonnull
        public SubtitlePreset build() {
            return new SubtitlePreset(mPresetName, mTransition, mTextFont, mTextEdge,
                                      mTextColor, mTextOpacity, mTextSize,
                                      mBackgroundColor, mBackgroundOpacity,
                                      mWindowColor, mWindowOpacity,
                                      mCustomized, mIconUri, mPlaceholderResId);
        }
    }
}
