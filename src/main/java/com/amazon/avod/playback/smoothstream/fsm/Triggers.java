package com.amazon.avod.playback.smoothstream.fsm;

import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.fsm.SimpleTrigger;
import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.PlaybackRestartEvent;
import com.google.common.base.Preconditions;

import java.io.File;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The triggers of the {@link PlayerLifecycleStateMachine}, with the data each carries to the
 * state it moves to.
 */
final class Triggers {
    private Triggers() {
    }

    enum Type {
        PREPARE,
        ACTIVATE,
        RESTART,
        TEARDOWN,
        TEARDOWN_COMPLETE
    }

    /** Fired by the teardown state once a restart's teardown is done; back to idle. */
    static final Trigger<Type> TEARDOWN_COMPLETE_TRIGGER = new SimpleTrigger<>(Type.TEARDOWN_COMPLETE);

    /** Idle to preparing: what to play and where its content comes from. */
    static final class Prepare implements Trigger<Type> {
        private final VideoSpecification mSpec;
        private final File mStoragePath;
        private final String mUrlSetId;
        private final AudioVideoUrls mAudioVideoUrls;

        Prepare(@Nonnull final VideoSpecification spec, @Nullable final File storagePath,
                @Nullable final String urlSetId, @Nullable final AudioVideoUrls audioVideoUrls) {
            mSpec = Preconditions.checkNotNull(spec, "spec");
            mStoragePath = storagePath;
            mUrlSetId = urlSetId;
            mAudioVideoUrls = audioVideoUrls;
        }

        @Override
        public Type getType() {
            return Type.PREPARE;
        }

        @Nonnull
        VideoSpecification getSpec() {
            return mSpec;
        }

        @Nullable
        File getStoragePath() {
            return mStoragePath;
        }

        @Nullable
        String getUrlSetId() {
            return mUrlSetId;
        }

        @Nullable
        AudioVideoUrls getAudioVideoUrls() {
            return mAudioVideoUrls;
        }
    }

    /** Preparing to active: where the video is rendered. */
    static final class Activate implements Trigger<Type> {
        private final VideoRenderingSettings mSettings;

        Activate(@Nullable final VideoRenderingSettings settings) {
            mSettings = settings;
        }

        @Override
        public Type getType() {
            return Type.ACTIVATE;
        }

        @Nullable
        VideoRenderingSettings getSettings() {
            return mSettings;
        }
    }

    /** Any state to teardown, ending the session. */
    static final class TearDown implements Trigger<Type> {
        private final boolean mReleaseResources;

        TearDown(final boolean releaseResources) {
            mReleaseResources = releaseResources;
        }

        @Override
        public Type getType() {
            return Type.TEARDOWN;
        }

        /**
         * @return true when the engine may keep the components it can reuse, that is when the
         *         caller did not ask for the resources to be released.
         */
        boolean shouldRetainReusableComponents() {
            return !mReleaseResources;
        }
    }

    /** Any state to teardown, then idle again for the new specification. */
    static final class Restart implements Trigger<Type> {
        final VideoSpecification newSpec;
        final PlaybackRestartEvent mCause;

        Restart(@Nonnull final VideoSpecification newSpec, @Nonnull final PlaybackRestartEvent cause) {
            this.newSpec = Preconditions.checkNotNull(newSpec, "newSpec");
            mCause = Preconditions.checkNotNull(cause, "cause");
        }

        @Override
        public Type getType() {
            return Type.RESTART;
        }
    }
}
