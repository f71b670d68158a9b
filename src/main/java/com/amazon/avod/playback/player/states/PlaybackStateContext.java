/*
 * Holds per-session playback values that the engine states share through one instance: a protocol,
 * content session, decryption context, video specification, subtitles engine, lifecycle profiler
 * and an integer of renderer status flags. Every field starts unset, so each object getter returns
 * null and the flags read 0 until a setter runs. The setters for the decryption context, subtitles
 * engine and lifecycle profiler reject null with a NullPointerException. The protocol,
 * specification and content session setters accept null and can clear a value.
 */
package com.amazon.avod.playback.player.states;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.drm.DecryptionContext;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.LifecycleProfiler;
import com.amazon.avod.playback.PlaybackSessionProtocol;
import com.amazon.avod.playback.subtitles.SubtitlesEngine;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class PlaybackStateContext {
    private PlaybackSessionProtocol mProtocol;
    private ContentSession mContentSession;
    private DecryptionContext mDecryptionContext;
    private VideoSpecification mVideoSpec;
    private SubtitlesEngine mSubtitlesEngine;
    private LifecycleProfiler mLifecycleProfiler;
    /**
     * Stored and returned unchanged; no bit in it is read or combined here, so any masking is left
     * to the callers.
     */
    private int mRendererStatusFlags;

    public void setProtocol(final PlaybackSessionProtocol protocol) {
        mProtocol = protocol;
    }

    @Nullable
    public PlaybackSessionProtocol getProtocol() {
        return mProtocol;
    }

    public void setDecryptionContext(final @Nonnull DecryptionContext decryptionContext) {
        // Null is rejected here and no other path writes this field, so once set it can be
        // replaced but never cleared back to null; the same holds for the subtitles engine and
        // lifecycle profiler.
        mDecryptionContext = Preconditions.checkNotNull(decryptionContext, "context");
    }

    @Nullable
    public DecryptionContext getDecryptionContext() {
        return mDecryptionContext;
    }

    public void setSpecification(final VideoSpecification videoSpec) {
        mVideoSpec = videoSpec;
    }

    @Nullable
    public VideoSpecification getSpecification() {
        return mVideoSpec;
    }

    public void setContentSession(final ContentSession contentSession) {
        mContentSession = contentSession;
    }

    @Nullable
    public ContentSession getContentSession() {
        return mContentSession;
    }

    public int getRendererStatusFlags() {
        return mRendererStatusFlags;
    }

    public void setRendererStatusFlags(final int flags) {
        mRendererStatusFlags = flags;
    }

    @Nullable
    public SubtitlesEngine getSubtitlesEngine() {
        return mSubtitlesEngine;
    }

    public void setSubtitlesEngine(@Nonnull final SubtitlesEngine subtitlesEngine) {
        mSubtitlesEngine = Preconditions.checkNotNull(subtitlesEngine, "subtitlesEngine");
    }

    @Nullable
    public LifecycleProfiler getLifecycleProfiler() {
        return mLifecycleProfiler;
    }

    public void setLifecycleProfiler(@Nonnull final LifecycleProfiler lifecycleProfiler) {
        mLifecycleProfiler = Preconditions.checkNotNull(lifecycleProfiler, "lifecycleProfiler");
    }
}
