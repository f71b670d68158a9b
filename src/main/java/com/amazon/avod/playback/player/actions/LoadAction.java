/*
 * Defines an InitialLoad action that pairs the video specification with its content session. The
 * constructor rejects null for either with a NullPointerException that names the parameter. Both
 * getters therefore always return non-null.
 */
package com.amazon.avod.playback.player.actions;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.media.playback.VideoSpecification;
import com.google.common.base.Preconditions;
import javax.annotation.Nonnull;

public class LoadAction extends Action {
    @Nonnull private final VideoSpecification mSpec;
    @Nonnull private final ContentSession mContentSession;

    public LoadAction(@Nonnull final VideoSpecification spec, @Nonnull final ContentSession contentSession) {
        mSpec = Preconditions.checkNotNull(spec, "spec");
        mContentSession = Preconditions.checkNotNull(contentSession, "contentSession");
    }

    @Nonnull
    public VideoSpecification getSpec() {
        return mSpec;
    }

    @Nonnull
    public ContentSession getContentSession() {
        return mContentSession;
    }

    @Override
    public ActionType getActionType() {
        return ActionType.InitialLoad;
    }
}
