package com.amazon.video.sdk.avod.playbackclient.subtitle.views;

import com.amazon.avod.playbackclient.subtitle.internal.CompositeSubtitleElement;
import com.amazon.video.sdk.avod.playbackclient.subtitle.views.util.SubtitleRenderPreset;
import com.amazon.video.sdk.stream.TimedTextConfig;

import javax.annotation.Nonnull;

/**
 * Controller interface that controls rendering and formatting of subtitle view
 */
public interface SubtitleTextController {
    /**
     * Initialize view and configuration
     */
    void initialize();

    /**
     * Set subtitle.
     * @param subtitle CompositeSubtitleElement to be set
     */
    void setSubtitle(CompositeSubtitleElement subtitle);

    /**
     * Set subtitle text view to visible
     */
    void showSubtitle();

    /**
     * Set subtitle text view to hide
     */
    void hideSubtitle();

    /**
     * Checks if subtitle text is displaying on view
     */
    boolean isSubtitleShowing();

    /**
     * Applies render preset.
     * @param preset {@link SubtitleRenderPreset} to apply
     */
    void applyRenderPreset(@Nonnull SubtitleRenderPreset preset);

    /**
     * Applies text presets.
     * @param textConfig {@link TimedTextConfig} to apply
     */
    void applyPresetsToView(@Nonnull TimedTextConfig textConfig);


    /**
     * Applies font scale to subtitle text view.
     * @param fontScale font scale
     */
    void applyFontScale(int fontScale);


    /**
     * Applies language code.
     * @param languageCode language code
     */
    void applyLanguageCode(@Nonnull String languageCode);

    /**
     * Reset subtitle position.
     */
    void reset();

    /**
     * Sets whether subtitle menu is currently showing.
     * @param isShowing true if menu is showing, false otherwise.
     */
    void setSubtitleMenuShowing(boolean isShowing);
}
