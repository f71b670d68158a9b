/*
 * Bridges a session's event bus to a plain ContentSessionEventListener. begin() registers this
 * object as a bus handler, each subscribed method turns one bus event into the matching listener
 * call, and end() unregisters it. The listener can be replaced or cleared at any time through
 * setListener. For the session-start event it also computes the expected download size from the
 * session context's stream selections and quality clamper.
 */
package com.amazon.avod.content;

import com.amazon.avod.content.event.ContentEventDownloaded;
import com.amazon.avod.content.event.ContentEventFragmentDownloaded;
import com.amazon.avod.content.event.ContentEventSecondaryDownloadEligibilityStateChanged;
import com.amazon.avod.content.event.ContentEventSessionEnding;
import com.amazon.avod.content.event.ContentEventSessionStarting;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.event.ContentMetadataAcquiredEvent;
import com.amazon.avod.content.event.FatalContentEventError;
import com.amazon.avod.content.event.FragmentInformationHolder;
import com.amazon.avod.content.smoothstream.StreamSelections;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.playback.sampling.SampleType;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Turns the content events a session posts on its bus into calls on the session's
 * {@link ContentSessionEventListener}, between {@link #begin()} and {@link #end()}.
 */
class SmoothStreamingContentSessionEventTranslator {
    private final ContentManagementEventBus mEventBus;
    /**
     * Volatile so a listener set on one thread is seen by handlers running on the bus's thread.
     * Null means events are dropped.
     */
    private volatile ContentSessionEventListener mListener;
    /**
     * Read and written only inside the synchronized begin() and end(), which keeps registration
     * and this flag in step.
     */
    private boolean mIsRegistered;

    SmoothStreamingContentSessionEventTranslator(@Nonnull final ContentManagementEventBus eventBus) {
        mEventBus = Preconditions.checkNotNull(eventBus, "eventBus");
    }

    /**
     * @param listener the listener to tell, or null to tell nobody
     */
    void setListener(@Nullable final ContentSessionEventListener listener) {
        mListener = listener;
    }

    /**
     * Idempotent: a second begin() without end() does not register the handler twice, so each
     * event is still delivered once.
     */
    synchronized void begin() {
        if (!mIsRegistered) {
            mEventBus.registerEventBusHandler(this);
            mIsRegistered = true;
        }
    }

    synchronized void end() {
        if (mIsRegistered) {
            mEventBus.unregisterEventBusHandler(this);
            mIsRegistered = false;
        }
    }

    @Subscribe
    public void onSessionStarting(@Nonnull final ContentEventSessionStarting event) {
        // Each handler reads the listener into a local once, so a concurrent setListener(null)
        // between the check and the call cannot cause a null dereference.
        final ContentSessionEventListener listener = mListener;
        if (listener != null) {
            // The value passed is the expected total download size in bytes, which is 0 for live
            // content.
            listener.onDownloadStart(getExpectedDownloadSizeInBytes(event.getContext()));
        }
    }

    @Subscribe
    public void onMetadataAcquired(@Nonnull final ContentMetadataAcquiredEvent event) {
        final ContentSessionEventListener listener = mListener;
        if (listener != null) {
            // Passes the event's Base64-encoded protection header string as the listener's only
            // argument.
            listener.onContentMetadataAcquired(event.getBase64EncodedProtectionHeader());
        }
    }

    @Subscribe
    public void onFragmentDownloaded(@Nonnull final ContentEventFragmentDownloaded event) {
        final ContentSessionEventListener listener = mListener;
        final FragmentInformationHolder fragment = event.getFragmentInformationHolder();
        // Init fragments are never reported; only media fragments reach the listener.
        if (listener == null || fragment.isInitFragment()) {
            return;
        }
        // A fragment that is neither video nor audio is reported as a subtitle sample.
        final SampleType sampleType = fragment.isVideo() ? SampleType.VIDEO_SAMPLE
                : fragment.isAudio() ? SampleType.AUDIO_SAMPLE : SampleType.SUBTITLE_SAMPLE;
        final long startNanos = fragment.getPresentationTimeInNanos();
        // The second and third arguments are the fragment's start and end presentation times in
        // nanoseconds. For example, a start of 4,000,000,000 with a duration of 2,000,000,000
        // passes 4,000,000,000 and 6,000,000,000.
        listener.onContentFragmentDownloaded(sampleType, startNanos, startNanos + fragment.getDurationInNanos());
    }

    @Subscribe
    public void onSecondaryDownloadEligibilityChanged(
            @Nonnull final ContentEventSecondaryDownloadEligibilityStateChanged event) {
        final ContentSessionEventListener listener = mListener;
        if (listener != null) {
            listener.onAuxiliaryDownloadEligibilityStateChanged(event.areSecondaryDownloadsAllowed());
        }
    }

    @Subscribe
    public void onDownloaded(@Nonnull final ContentEventDownloaded event) {
        final ContentSessionEventListener listener = mListener;
        if (listener != null) {
            listener.onDownloadComplete();
        }
    }

    @Subscribe
    public void onFatalError(@Nonnull final FatalContentEventError event) {
        final ContentSessionEventListener listener = mListener;
        if (listener != null) {
            listener.onFatalError(event.getException());
        }
    }

    @Subscribe
    public void onSessionEnding(@Nonnull final ContentEventSessionEnding event) {
        final ContentSessionEventListener listener = mListener;
        if (listener != null) {
            listener.onSessionEnding();
        }
    }

    /**
     * The bytes the whole content takes: every chunk of the video stream at the highest quality the session may
     * play, and of the audio stream at its start quality. Live content has no end, so it counts 0.
     */
    private static long getExpectedDownloadSizeInBytes(@Nonnull final ContentSessionContext context) {
        // A live stream has no fixed chunk count to sum, so its size is reported as 0.
        if (context.getSpecification().isLiveStream()) {
            return 0;
        }
        final StreamSelections selections = context.getStreamSelections();
        // Video is sized at the clamper's highest playable quality and audio at the start audio
        // quality, so the figure is an upper estimate for video rather than the quality actually
        // downloaded.
        final QualityLevel videoQuality = context.getClamper().getHighestPlayableQuality();
        return getStreamSizeInBytes(selections.getVideoStream(), videoQuality)
                + getStreamSizeInBytes(selections.getAudioStream(), selections.getStartAudioQualityLevel());
    }

    private static long getStreamSizeInBytes(@Nonnull final StreamIndex stream, @Nonnull final QualityLevel qualityLevel) {
        // Adds the init chunk only for streams that require one, then every chunk at the given
        // quality. For example, a 1,000-byte init chunk plus 3 chunks of 500 bytes gives 2,500.
        long sizeInBytes = stream.requiresInitFragments() ? stream.getExpectedInitChunkSizeInBytes(qualityLevel) : 0;
        for (int chunkIndex = 0; chunkIndex < stream.getNumChunks(); chunkIndex++) {
            sizeInBytes += stream.getExpectedChunkSizeInBytes(qualityLevel, chunkIndex);
        }
        return sizeInBytes;
    }
}
