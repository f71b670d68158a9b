package com.amazon.avod.media.download.plugin.reporting;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A change of the subtitle state: the new state, its cause and the language shown, if any.
 */
public class SubtitleChangeEvent {
    private final SubtitleState mState;
    private final SubtitleChangeCause mCause;
    private final Optional<String> mLanguage;

    public SubtitleChangeEvent(@Nonnull final SubtitleState state, @Nonnull final SubtitleChangeCause cause,
            @Nullable final String language) {
        mState = Preconditions.checkNotNull(state, "state");
        mCause = Preconditions.checkNotNull(cause, "cause");
        mLanguage = Optional.fromNullable(language);
    }

    public boolean isEnabled() {
        return mState == SubtitleState.ON;
    }

    @Nonnull
    public Optional<String> getLanguage() {
        return mLanguage;
    }

    /**
     * @return the cause's QoS note for the new state, e.g. "User:On:SubtitleMenu"
     */
    @Nonnull
    public String getEventSubtype() {
        return mCause.getQosNote(mState);
    }
}
