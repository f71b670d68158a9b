package com.amazon.avod.playbackclient.subtitle.internal;

import android.view.Gravity;

import com.amazon.avod.playbackclient.subtitle.internal.attributes.Dimension;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * The subtitle cues parsed from one language file, and whether they are forced narratives (shown
 * for foreign speech even when subtitles are off).
 */
public class SubtitleCollection {
    private final ImmutableList<Cue> mCues;
    private final boolean mIsForced;

    public SubtitleCollection(@Nonnull final List<Cue> cues, final boolean isForced) {
        mCues = ImmutableList.copyOf(Preconditions.checkNotNull(cues, "cues"));
        mIsForced = isForced;
    }

    public boolean isEmpty() {
        return mCues.isEmpty();
    }

    public boolean isForced() {
        return mIsForced;
    }

    /**
     * @return the text of every cue showing at the time (one line each, in file order) in the
     * region of the first of them, or {@link CompositeSubtitleElement#NO_CAPTION}
     */
    @Nonnull
    public CompositeSubtitleElement getSubtitleAt(final long timeMillis) {
        final List<String> lines = new ArrayList<>();
        Cue first = null;
        for (final Cue cue : mCues) {
            if (cue.mBeginMillis <= timeMillis && timeMillis < cue.mEndMillis) {
                first = first == null ? cue : first;
                lines.add(cue.mText);
            }
        }
        return first == null ? CompositeSubtitleElement.NO_CAPTION
                : new CompositeSubtitleElement(Joiner.on('\n').join(lines), first.mGravity, first.mOrigin, first.mExtent);
    }

    /**
     * One timed piece of text: shown from its begin time up to (not including) its end time.
     */
    public static class Cue {
        private final long mBeginMillis;
        private final long mEndMillis;
        private final String mText;
        private final int mGravity;
        private final Dimension mOrigin;
        private final Dimension mExtent;

        public Cue(final long beginMillis, final long endMillis, @Nonnull final String text) {
            this(beginMillis, endMillis, text, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
                    SubtitleAttribute.Defaults.ORIGIN, SubtitleAttribute.Defaults.EXTENT);
        }

        public Cue(final long beginMillis, final long endMillis, @Nonnull final String text, final int gravity,
                @Nonnull final Dimension origin, @Nonnull final Dimension extent) {
            mBeginMillis = beginMillis;
            mEndMillis = endMillis;
            mText = Preconditions.checkNotNull(text, "text");
            mGravity = gravity;
            mOrigin = Preconditions.checkNotNull(origin, "origin");
            mExtent = Preconditions.checkNotNull(extent, "extent");
        }
    }
}
