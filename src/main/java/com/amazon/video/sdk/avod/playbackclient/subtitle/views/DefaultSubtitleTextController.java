/*
 * Finds or builds a full-size subtitle container and TextView under a root view, stores the latest
 * subtitle element, and on show places it using margins computed as percentages of the display
 * size. Styling comes from a render preset, a timed-text config or a percent font scale, each
 * multiplied against one base text size read from resources. The constructor must locate the views
 * before the formatter is built, because the formatter holds the text view. Bottom padding is
 * recomputed from the menu flag whenever initialize, reset or setSubtitleMenuShowing runs.
 */
package com.amazon.video.sdk.avod.playbackclient.subtitle.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.amazon.avod.playbackclient.subtitle.internal.CompositeSubtitleElement;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleAttribute;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleConfig;
import com.amazon.avod.playbackclient.subtitle.internal.attributes.Dimension;
import com.amazon.avod.util.DLog;
import com.amazon.video.player.R;
import com.amazon.video.sdk.avod.playbackclient.subtitle.views.util.EdgeRenderer;
import com.amazon.video.sdk.avod.playbackclient.subtitle.views.util.SubtitleRenderPreset;
import com.amazon.video.sdk.avod.widget.FitInFrameLayout;
import com.amazon.video.sdk.stream.TimedTextConfig;
import com.amazon.video.sdk.stream.TimedTextUtilsKt;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Controller implementation for a text overlay view using a TextView.
 */
public class DefaultSubtitleTextController implements SubtitleTextController {

    private final ViewGroup mRootView;
    private final EdgeRenderer mEdgeRenderer;
    /**
     * Bottom padding of the container when the subtitle menu is hidden; horizontal padding is
     * applied to both left and right.
     */
    private final int mBasePaddingVertical;
    private final int mBasePaddingHorizontal;
    /**
     * Extra bottom padding added on top of the base value while the menu is showing.
     */
    private final int mMenuShowingPadding;
    private final SubtitleViewFormatter mFormatter;
    /**
     * Base size in pixels that every font scale factor multiplies.
     */
    private final int mBaseTextSize;

    private FitInFrameLayout mTextContainer;
    private TextView mSubtitleTextView;
    /**
     * Starts as NO_CAPTION so showSubtitle has a non-null element before any setSubtitle call.
     */
    private CompositeSubtitleElement mCurrentSubtitle = CompositeSubtitleElement.NO_CAPTION;
    private boolean mSubtitleMenuShowing = false;

    /**
     * Creates a new controller with default dependencies.
     *
     * @param rootView the root view upon which subtitles should be displayed
     */
    public DefaultSubtitleTextController(@Nonnull final ViewGroup rootView) {
        // Uses a default edge renderer for outlines and shadows.
        this(rootView, new EdgeRenderer());
    }

    /**
     * Creates a new controller with given dependencies.
     *
     * @param rootView the root view upon which subtitles should be displayed
     * @param edgeRenderer a renderer to apply edge preferences to text views
     */
    DefaultSubtitleTextController(@Nonnull final ViewGroup rootView, @Nonnull final EdgeRenderer edgeRenderer) {
        mRootView = Preconditions.checkNotNull(rootView, "rootView");
        mEdgeRenderer = Preconditions.checkNotNull(edgeRenderer, "edgeRenderer");
        // Runs first because the formatter built below captures mSubtitleTextView; afterwards both
        // the container and text view are non-null, either found in the layout or created.
        initializeSubtitleViews();

        final Resources resourceSource = rootView.getResources();
        mBasePaddingVertical = resourceSource.getDimensionPixelSize(R.dimen.avod_subtitle_full_screen_bottom_padding);
        mBasePaddingHorizontal = resourceSource.getDimensionPixelSize(R.dimen.avod_subtitle_full_screen_horizontal_padding);
        // The Point is filled with the display size only once, here, so later formatting uses that
        // size.
        mFormatter = new SubtitleViewFormatter(mSubtitleTextView, new Point(), SubtitleConfig.getInstance());
        mMenuShowingPadding = resourceSource.getDimensionPixelSize(R.dimen.avod_subtitle_with_menu_bottom_padding);
        mBaseTextSize = resourceSource.getDimensionPixelSize(R.dimen.avod_languages_base_text_size);

        // The view starts hidden until showSubtitle is called with non-empty text.
        hideSubtitle();
    }

    @Override
    public void initialize() {
        updatePosition();
    }

    @Override
    public void setSubtitle(@Nonnull final CompositeSubtitleElement subtitle) {
        // Only stores the element; the view changes on the next showSubtitle call.
        mCurrentSubtitle = Preconditions.checkNotNull(subtitle, "subtitle");
    }

    @Override
    public void showSubtitle() {
        // Empty text hides the view instead of showing an empty box, and the return skips
        // formatting.
        if (mCurrentSubtitle.getText().isEmpty()) {
            hideSubtitle();
            return;
        }
        // Text and layout are updated before the view becomes visible.
        mFormatter.formatView(mCurrentSubtitle);
        mSubtitleTextView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideSubtitle() {
        mSubtitleTextView.setVisibility(View.GONE);
    }

    @Override
    public boolean isSubtitleShowing() {
        // Both GONE and INVISIBLE count as not showing.
        return mSubtitleTextView.getVisibility() == View.VISIBLE;
    }

    @Override
    public void applyRenderPreset(@Nonnull final SubtitleRenderPreset preset) {
        Preconditions.checkNotNull(preset, "Cannot set null subtitle preset");

        DLog.devf("Applying subtitle preset %s", preset);
        applyPresetToView(preset, mSubtitleTextView);
    }

    @Override
    public void applyPresetsToView(@Nonnull final TimedTextConfig config) {

        Preconditions.checkNotNull(config, "Cannot set null presets");
        Preconditions.checkNotNull(mSubtitleTextView, "cannot apply presets to null TextView");

        mSubtitleTextView.setTextColor(TimedTextUtilsKt.getTimedTextColor(config.getTextColor()));

        mSubtitleTextView.setAlpha(TimedTextUtilsKt.getTimedTextOpacity(config.getTextOpacity()));

        // The config's font size maps to a multiplier on the base size.
        mSubtitleTextView.setTextSize(mBaseTextSize * TimedTextUtilsKt.getFontSize(config.getFontSize()));

        mEdgeRenderer.applyEdge(mSubtitleTextView, TimedTextUtilsKt.getEdgeType(config.getCharacterEdgeType()));

        // The cast throws ClassCastException if the view's background is not a GradientDrawable.
        final GradientDrawable backgroundDrawable = (GradientDrawable) mSubtitleTextView.getBackground();
        backgroundDrawable.setColor(TimedTextUtilsKt.getTimedTextColor(config.getTextBackgroundColor()));

    }

    private void applyPresetToView(@Nonnull final SubtitleRenderPreset preset,
                                   @Nonnull final TextView view) {
        // For example, a base of 20 and a font scale of 1.5 give 30.
        view.setTextSize(mBaseTextSize * preset.getTextFontScale());
        view.setTextColor(preset.getTextArgbColor());
        view.setTypeface(preset.getTextTypeface());
        view.setTransformationMethod(preset.getTextTransformationMethod());

        final GradientDrawable backgroundDrawable = (GradientDrawable) view.getBackground();
        // Gives this drawable its own state so the color and stroke changes below do not spread to
        // other drawables loaded from the same resource.
        backgroundDrawable.mutate();
        backgroundDrawable.setColor(preset.getBackgroundArgbColor());
        // The stroke width is the micro spacing dimension truncated to an int, drawn in the
        // preset's window color.
        backgroundDrawable.setStroke(
                (int) view.getResources().getDimension(R.dimen.avod_spacing_micro),
                preset.getWindowArgbColor());

        mEdgeRenderer.applyEdge(view, preset.getTextEdgeType());

        // Sets the current text again as spannable so the new transformation method and styling
        // apply to the text already on screen.
        view.setText(view.getText(), TextView.BufferType.SPANNABLE);
    }

    @Override
    public void applyFontScale(int fontScale) {
        // fontScale is a percentage: 150 with a base of 20 gives 20 × 1.5 = 30, and 100 keeps the
        // base size.
        final float newFontSize = mBaseTextSize * (fontScale / 100.0f);
        mSubtitleTextView.setTextSize(newFontSize);
    }

    @Override
    public void applyLanguageCode(@Nonnull final String languageCode) {
    }

    @Override
    public void reset() {
        // Reset only recomputes the container padding; the current subtitle and styling stay.
        updatePosition();
    }

    @Override
    public void setSubtitleMenuShowing(final boolean isShowing) {
        mSubtitleMenuShowing = isShowing;
        // The padding changes right away, so visible subtitles move above or below the menu area.
        updatePosition();
    }

    private void updatePosition() {
        // For example, a base of 40 plus a menu padding of 60 gives a bottom padding of 100 while
        // the menu shows.
        int desiredBottomPadding = mBasePaddingVertical;
        if (mSubtitleMenuShowing) {
            desiredBottomPadding += mMenuShowingPadding;
        }

        DLog.devf("SubtitleText: updated bottom padding to %s", desiredBottomPadding);
        // Top padding is always 0; subtitles are pushed up only by the bottom value.
        mTextContainer.setPadding(mBasePaddingHorizontal, 0, mBasePaddingHorizontal, desiredBottomPadding);
    }

    private void initializeSubtitleViews() {
        try {
            // findViewById returns null when the root has no such container, which leads to the
            // creation path below.
            mTextContainer = mRootView.findViewById(R.id.SubtitleContainer);
            if (mTextContainer != null) {
                mSubtitleTextView = mTextContainer.findViewById(R.id.SubtitleView);
            }
        } catch (final NoSuchFieldError e) {
            // no action necessary - we will recover below to create these views.
        }

        // Either no container was found or the lookup threw, so a container that fills the root is
        // created.
        if (mTextContainer == null) {
            // Wrap the subtitle view in a full-size custom layout added to the root view.
            mTextContainer = new FitInFrameLayout(mRootView.getContext());
            mTextContainer.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            mRootView.addView(mTextContainer);
        }

        // Runs both when the container was created and when a found container lacked the text
        // view.
        if (mSubtitleTextView == null) {
            final FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);

            // The same spacing is used as padding on all four sides of the text.
            final int padding = mRootView.getResources().getDimensionPixelSize(R.dimen.avod_spacing_xxsmall);

            mSubtitleTextView = new TextView(mRootView.getContext());
            // window_with_border supplies the background that the preset methods cast and recolor.
            mSubtitleTextView.setBackgroundResource(R.drawable.window_with_border);
            mSubtitleTextView.setLayoutParams(textParams);
            // Text is aligned to the bottom center of its own box until formatView sets the
            // element's gravity.
            mSubtitleTextView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            mSubtitleTextView.setPadding(padding, padding, padding, padding);
            mTextContainer.addView(mSubtitleTextView);
        }
    }

    /**
     * An inner class so it can reach mRootView to get the window service.
     */
    class SubtitleViewFormatter {
        private final Point mDisplaySize;
        private final SubtitleConfig mConfig;
        private final TextView mView;

        /**
         * Creates a new instance that will operate on a given text view and with a given display size.
         * The display size is read once, when the instance is created.
         *
         * @param view the text view being formatted
         * @param displaySize the point that receives the display size
         * @param config the config values driving this formatting
         */
        public SubtitleViewFormatter(@Nonnull final TextView view, @Nonnull final Point displaySize, @Nonnull final SubtitleConfig config) {
            mView = Preconditions.checkNotNull(view, "view");
            mDisplaySize = Preconditions.checkNotNull(displaySize, "displaySize");
            mConfig = Preconditions.checkNotNull(config, "subtitleConfig");

            initDisplaySize();
        }

        private void initDisplaySize() {
            final WindowManager windowManager = (WindowManager) mRootView.getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            // Writes the display width and height into the shared Point in place.
            display.getSize(mDisplaySize);

            DLog.logf("SubtitleText: display initialized to %s", mDisplaySize);
        }

        public void formatView(@Nonnull final CompositeSubtitleElement element) {
            Preconditions.checkNotNull(element, "element");

            final FrameLayout.LayoutParams params;
            // Reuses the view's FrameLayout params when present; otherwise it starts from
            // wrap-content params.
            if (mView.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                params = (FrameLayout.LayoutParams) mView.getLayoutParams();
            } else {
                params = newWrapParams();
            }

            // With dynamic positioning off, the element's gravity, origin and extent are ignored
            // in favor of top-center and the default box.
            final int gravity = mConfig.isDynamicPositioningEnabled() ? element.getGravity() : Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            final Dimension origin = mConfig.isDynamicPositioningEnabled() ? element.getOrigin() : SubtitleAttribute.Defaults.ORIGIN;
            final Dimension extent = mConfig.isDynamicPositioningEnabled() ? element.getExtent() : SubtitleAttribute.Defaults.EXTENT;

            params.gravity = gravity;

            // Origin and extent are percentages of the display. On a 1920×1080 display with origin
            // (10, 80) and extent (80, 10), left is 192 and top is 864.
            params.leftMargin = applyPct(mDisplaySize.x, origin.getX());
            params.topMargin = applyPct(mDisplaySize.y, origin.getY());

            // Continuing that example, right is 1920 × 10% = 192 and bottom is 1080 × 10% = 108,
            // so the box fills the space between the margins.
            params.rightMargin = applyPct(mDisplaySize.x, 100 - origin.getX() - extent.getX());
            params.bottomMargin = applyPct(mDisplaySize.y, 100 - origin.getY() - extent.getY());

            mView.setText(element.getText());
            // Text alignment inside the box always follows the element, even when dynamic
            // positioning is off.
            mView.setGravity(element.getGravity());
            mView.setLayoutParams(params);
        }

        private int applyPct(final int original, final double pct) {
            // Rounds original × pct to a whole number, divides by 100, then rounds again: 1080 ×
            // 33.3 = 35964, which gives 359.64 and then 360.
            return Math.round(Math.round(original * pct) / 100f);
        }

        private FrameLayout.LayoutParams newWrapParams() {
            return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        }
    }
}
