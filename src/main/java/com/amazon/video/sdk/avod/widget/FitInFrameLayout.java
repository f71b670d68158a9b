package com.amazon.video.sdk.avod.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * <p>A variant of a FrameLayout which ensures children are fully laid-out to fit completely within
 * the parent view's bounds, even if this means any visible portion of the child is clipped by
 * the parent frame.  It achieves this by overriding the default logic for laying out child views
 * and ensuring that the children are positioned in a way above and beyond whatever is specified
 * by the child's LayoutParams.</p>
 *
 * <p>Children are still measured using existing logic in the {@link FrameLayout}'s implementation,
 * which means the desired dimensions specified in the child's LayoutParams are taken into account.
 * However, the layout logic is modified so that if necessary, children are pushed
 * further into the view (as determined by its gravity) if the measured size is greater than the
 * parent's bounds.</p>
 *
 * <p>The reason for this is the case where child views are deliberately sized to be larger than
 * the parent. Use of standard {@link MATCH_PARENT layout parameters} won't work since the
 * dimensions of the inner child would be overridden to be exactly the parent view's dimensions.
 * This behaviour might be desirable in some cases, but would be invalid if the child contained
 * something that would be destroyed if the dimensions were overridden (for example, a
 * {@link android.view.SurfaceView} - attempting to create a SurfaceView with dimensions of 0 x 0
 * results in suspended playback and a blank screen). Furthermore, this implementation allows
 * control as to how that extra space is distributed (i.e. whether child size will be centered
 * horizontally in the case of maximum width, for example).
 * </p>
 *
 * <p>You should only use this layout container when you need to host views which need stable,
 * explicit sizing independant of the parent view's dimensions - otherwise you should use the
 * standard {@link FrameLayout} for which this is a drop-in replacement.</p>
 */
public class FitInFrameLayout extends FrameLayout
{
    /**
     * Constructor.  See FrameLayout.
     *
     * @see FrameLayout
     */
    public FitInFrameLayout(Context context) {
        super(context);
    }

    /**
     * Constructor.  See FrameLayout.
     *
     * @see FrameLayout
     */
    public FitInFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor.  See FrameLayout.
     *
     * @see FrameLayout
     */
    public FitInFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Constructor.  See FrameLayout.
     *
     * @see FrameLayout
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FitInFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * measureChild accounts for this view's padding but ignores the child's margins and
     * widthUsed/heightUsed. Margins are applied only at layout time.
     */
    @Override
    protected void measureChildWithMargins(final View child,
                                           final int parentWidthMeasureSpec, final int widthUsed,
                                           final int parentHeightMeasureSpec, final int heightUsed) {
        // Don't use FrameLayout's default measurement specification, have the parent tell us
        // what the children want.  If the children are large enough to overlap the parent frame,
        // that's ok - we deliberately want this even if it means the children will be clipped.
        measureChild(child, parentWidthMeasureSpec, parentHeightMeasureSpec);
    }

    /**
     * The changed flag is ignored. Only the differences right - left and bottom - top are used, so
     * the parent's position does not matter.
     */
    @Override
    protected void onLayout(final boolean changed, final int left, final int top,
                            final int right, final int bottom) {
        // Children should always be laid out to fit, regardless of whether or not the parent was
        // resized.  Always lay out.
        layoutChildrenToFit(left, top, right, bottom);
    }

    /**
     * Lays out all child views to ensure they fit within this view's bounds.  See documentation
     * for {@link FitInFrameLayout} for details of when this layout container is needed and
     * why/how it differs from {@link FrameLayout}.
     *
     * @param left The left position of the parent view.
     * @param top The top position of the parent view.
     * @param right The right position of the parent view.
     * @param bottom The bottom position of the parent view.
     */
    void layoutChildrenToFit(final int left, final int top, final int right, final int bottom) {
        // Clamped so that padding wider than the view gives 0 rather than a negative width. For
        // example, 100 wide with 60 + 60 padding gives 0.
        final int parentWidth = Math.max(0, right - left - getPaddingLeft() - getPaddingRight());
        final int parentHeight = Math.max(0, bottom - top - getPaddingTop() - getPaddingBottom());
        final int childCount = getChildCount();

        for (int childIndex = 0; childIndex < childCount; ++childIndex) {
            final View child = getChildAt(childIndex);

            // GONE children are skipped and keep their previous bounds. INVISIBLE children are
            // still laid out.
            if (child.getVisibility() != GONE) {
                layoutChildToFit(child, parentWidth, parentHeight);
            }
        }
    }

    /**
     * Lays out the provided child view within the specified dimensions, subject to its
     * measured dimensions, gravity, margins and padding.
     *
     * @param child The child view to lay out.  Must not be {@code null}.
     * @param parentWidth The max width of the parent view within which the child must lay.
     *                    Must be a non-negative number.
     * @param parentHeight The max height of the parent view within which the child must lay.
     *                     Must be a non-negative number.
     */
    private void layoutChildToFit(@Nonnull final View child,
                                  @Nonnegative final int parentWidth,
                                  @Nonnegative final int parentHeight) {
        // Relies on children carrying FrameLayout.LayoutParams, which FrameLayout generates for
        // its children.
        final LayoutParams layoutParams = (LayoutParams) child.getLayoutParams();

        // Note: the "layout direction" nomenclature avoids confusion with "gravity", a similar
        // concept but which represents the direction to push a view *relative to its parent
        // view*.
        final Alignment layoutDirectionHoriz =
                getAlignmentFromHorizGravity(layoutParams, getViewLayoutDirection());
        // Vertical gravity is used as given. Horizontal gravity is first resolved against the
        // layout direction so START/END map to LEFT/RIGHT.
        final Alignment layoutDirectionVert = getAlignmentFromVertGravity(layoutParams);

        // Clamped to keep getStartOffset's non-negative size precondition.
        final int measuredWidth = Math.max(0, child.getMeasuredWidth());

        final int startX =
                getStartOffset(layoutDirectionHoriz,
                               layoutParams.leftMargin,
                               layoutParams.rightMargin,
                               parentWidth,
                               measuredWidth);

        final int measuredHeight = Math.max(0, child.getMeasuredHeight());

        final int startY =
                getStartOffset(layoutDirectionVert,
                               layoutParams.topMargin,
                               layoutParams.bottomMargin,
                               parentHeight,
                               measuredHeight);

        // Offsets are relative to the padded content box, so padding is added back to get view
        // coordinates.
        final int minX = getPaddingLeft() + startX;
        final int minY = getPaddingTop() + startY;

        // The child keeps its measured size, so an oversized child extends past the content box
        // and is clipped by the parent. For example, with padding 10, width 100 and measured 150:
        // minX 10, maxX 160, so the child is 150 wide.
        final int maxX = minX + measuredWidth;
        final int maxY = minY + measuredHeight;

        child.layout(minX, minY, maxX, maxY);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private int getViewLayoutDirection() {
        // Before API 17 there is no layout direction, so it is always treated as left-to-right.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                ? getLayoutDirection()
                : LAYOUT_DIRECTION_LTR);
    }

    /**
     * Gets the horizontal layout direction that the specified layout parameters represent.
     *
     * @param layoutParams The layout params to process.  Must not be {@code null}.
     * @param currentLayoutDirection The current layout direction of the view.
     * @return START if the layout is left-justified, END if it is right-justified, and CENTER
     * if it is horizontally centered.
     *
     */
    @Nonnull
    private static Alignment getAlignmentFromHorizGravity(
            @Nonnull final LayoutParams layoutParams, final int currentLayoutDirection) {
        // In RTL, START gravity resolves to RIGHT and therefore aligns to END.
        final int horizGravity =
                Gravity.getAbsoluteGravity(layoutParams.gravity, currentLayoutDirection);

        switch (horizGravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.CENTER_HORIZONTAL: return Alignment.CENTER;
            case Gravity.RIGHT: return Alignment.END;
            // LEFT, fill, and unspecified gravity (FrameLayout's default of -1 masks to the fill
            // bits) all align to START.
            default: return Alignment.START;
        }
    }

    /**
     * Gets the vertical layout direction that the specified layout parameters represent.
     *
     * @param layoutParams The layout params to process.  Must not be {@code null}.
     * @return START if the layout is top-justified, END if it is bottom-justified, and CENTER
     * if it is vertically centered.
     *
     */
    private static Alignment getAlignmentFromVertGravity(@Nonnull final LayoutParams layoutParams) {
        switch (layoutParams.gravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.CENTER_VERTICAL: return Alignment.CENTER;
            case Gravity.BOTTOM: return Alignment.END;
            // TOP, fill and unspecified vertical gravity all align to START.
            default: return Alignment.START;
        }
    }

    /**
     * Gets the position at which a component should be laid out based on its size and size
     * of the parent container.  If the component fits, it will be placed within the container
     * normally (centered within the available space according to its alignment within the parent
     * container, subject to any uneven division of space).  If too large, it will be pushed
     * further along the primary axis such that it lies within the space if right-clipped by
     * the parent container.  In all cases, a position of 0 will be the minimum offset returned.
     *
     * @param componentAlignment The alignment of the component - this dictates which edge(s)
     *                           of the parent container the component will be attached to.
     * @param marginStart The start margin for the component.  To align the contents of the box "as
     *                    far left as possible", this is the left margin, as opposed to padding
     *                    (since the padding is handled by the parent container).  Must be a
     *                    non-negative number.
     * @param marginEnd The end margin for the component.  To align the contents of the box "as
     *                  far left as possible", this is the right margin, as opposed to padding
     *                  (since the padding is handled by the parent container).  Must be a
     *                  non-negative number.
     * @param boxSize The size of the container into which the component will be placed.  Must be
     *                a non-negative number.
     * @param componentSize The size of the component.  Must be a non-negative number.
     * @return The position at which the component should be laid out, or 0 if the position
     * would ordinarily be negative.
     */
    @Nonnegative
    private static int getStartOffset(@Nonnull final Alignment componentAlignment,
                                      final int marginStart,
                                      final int marginEnd,
                                      @Nonnegative final int boxSize,
                                      @Nonnegative final int componentSize)
    {
        final int baseOffset =
            getRawStartOffset(componentAlignment, marginStart, marginEnd, boxSize, componentSize);

        // The offset is always within [0, boxSize - componentSize] when the component fits, and 0
        // when it does not. For box 100 and component 60 with start margin 50, the raw offset 50
        // overflows to 110, so it is pulled back to 40 and the margin gives way. An oversized
        // component of 150 always ends up at 0.
        if (baseOffset <= 0) {
            // Strictly speaking - values below 0 will be clipped by the parent view so are
            // identical.  However, having them at 0 means content cannot be scrolled by dragging
            // them.
            return 0;
        }
        else if(baseOffset + componentSize > boxSize) {
            // Component is right-clipped, so clip this to the width of the parent - that way we
            // don't allow scrolling of the content by dragging.
            return Math.max(0, boxSize - componentSize);
        }
        else {
            // Component is entirely visible, position normally.
            return baseOffset;
        }
    }

    /**
     * Gets the position at which a component should be laid out based on its size and size
     * of the parent container.  If the component fits, it will be placed within the container
     * normally (centered within the available space according to its alignment within the parent
     * container, subject to any uneven division of space).  If too large, it will be pushed
     * further along the primary axis such that it lies within the space if right-clipped by
     * the parent container
     *
     * @param componentAlignment The alignment of the component - this dictates which edge(s)
     *                           of the parent container the component will be attached to.
     * @param marginStart The start margin for the component.  To align the contents of the box "as
     *                    far left as possible", this is the left margin, as opposed to padding
     *                    (since the padding is handled by the parent container).  Must be a
     *                    non-negative number.
     * @param marginEnd The end margin for the component.  To align the contents of the box "as
     *                  far left as possible", this is the right margin, as opposed to padding
     *                  (since the padding is handled by the parent container).  Must be a
     *                  non-negative number.
     * @param boxSize The size of the container into which the component will be placed.  Must be
     *                a non-negative number.
     * @param componentSize The size of the component.  Must be a non-negative number.
     * @return The raw start offset of the view - might be a negative number if right-clipping
     * takes place.
     */
    private static int getRawStartOffset(@Nonnull final Alignment componentAlignment,
                                         final int marginStart,
                                         final int marginEnd,
                                         @Nonnegative final int boxSize,
                                         @Nonnegative final int componentSize) {
        switch(componentAlignment) {
            case START: return marginStart;
            // For box 100, end margin 10 and component 60, the offset is 30, leaving the
            // component's end at 90. An oversized component yields a negative value here, which
            // getStartOffset clamps.
            case END: return (boxSize - marginEnd) - componentSize;
            case CENTER: {
                // Centers within the span between the two margins. For margins 10 and 20, box 100
                // and component 40, the span is 10 to 80, giving (10 + 80 - 40) / 2 = 25. Integer
                // division truncates toward zero, so an odd leftover pixel goes to the end side.
                return (marginStart + (boxSize - marginEnd) - componentSize) / 2;
            }
            default:
                // Unreachable with the three current constants. It fails loudly if a constant is
                // added without handling it here.
                throw new IllegalStateException("Unexpected alignment: " + componentAlignment);
        }
    }

    /**
     * START and END are physical left/top and right/bottom, because horizontal gravity is resolved
     * to absolute form first.
     */
    private enum Alignment { START, CENTER, END }
}
