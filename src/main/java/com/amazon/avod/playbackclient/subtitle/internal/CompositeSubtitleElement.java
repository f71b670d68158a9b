package com.amazon.avod.playbackclient.subtitle.internal;

import android.view.Gravity;

import com.amazon.avod.playbackclient.subtitle.internal.attributes.Dimension;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * The subtitle shown at one moment: its text (the lines of every cue active then) and where it
 * goes on screen.
 */
public class CompositeSubtitleElement {
    /**
     * Nothing to show.
     */
    public static final CompositeSubtitleElement NO_CAPTION = new CompositeSubtitleElement("",
            Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, SubtitleAttribute.Defaults.ORIGIN, SubtitleAttribute.Defaults.EXTENT);

    private final CharSequence mText;
    private final int mGravity;
    private final Dimension mOrigin;
    private final Dimension mExtent;

    /**
     * @param gravity an {@link Gravity} value for the text within its region
     * @param origin the region's top-left corner, in percent of the display
     * @param extent the region's size, in percent of the display
     */
    public CompositeSubtitleElement(@Nonnull final CharSequence text, final int gravity,
            @Nonnull final Dimension origin, @Nonnull final Dimension extent) {
        mText = Preconditions.checkNotNull(text, "text");
        mGravity = gravity;
        mOrigin = Preconditions.checkNotNull(origin, "origin");
        mExtent = Preconditions.checkNotNull(extent, "extent");
    }

    @Nonnull
    public String getText() {
        return mText.toString();
    }

    public int getGravity() {
        return mGravity;
    }

    @Nonnull
    public Dimension getOrigin() {
        return mOrigin;
    }

    @Nonnull
    public Dimension getExtent() {
        return mExtent;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("text", mText).add("origin", mOrigin).add("extent", mExtent).toString();
    }
}
