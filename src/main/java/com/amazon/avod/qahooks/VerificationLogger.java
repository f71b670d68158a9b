/*
 * Turns player buffering callbacks into QA log events tagged with the playing title. initialize
 * stores the video specification and registers this object as a player listener. After that, each
 * buffer start or end sends one event carrying the title id under both the ASIN and TITLE_ID
 * metrics, plus the buffer event type name.
 */
package com.amazon.avod.qahooks;

import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.PlaybackBufferEventType;
import com.amazon.avod.playback.PlaybackEventContext;
import com.amazon.avod.playback.PlaybackSessionBufferEventListener;
import com.amazon.avod.util.QALog;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Listen to buffering events and log QALog events related to these
 */
public class VerificationLogger implements PlaybackSessionBufferEventListener {

    /**
     * Set only by initialize; both buffer handlers dereference it, so initialize must run before
     * any callback arrives.
     */
    VideoSpecification mVideoSpec;
    /**
     * Listen to video presentation to get video spec and listen to player for buffering
     */
    public void initialize(@Nonnull final VideoPresentation presentation) {
        checkNotNull(presentation, "presentation parameter cannot be null.");
        mVideoSpec = checkNotNull(presentation.getSpecification(),
                "video specification in presentation cannot be null.");
        // Registered last so that mVideoSpec is already set when the first callback can fire.
        presentation.getPlayer().addListener(this);
    }

    @Override
    public void onBufferStart(PlaybackBufferEventType bufferEventType, PlaybackEventContext context,
                              @Nullable String message) {
        // The message and context arguments are not included in the event.
        QALog.newQALog(QALog.QAEvent.BUFFERING_STARTED)
                .addMetric(QALog.QAMetric.ASIN, mVideoSpec.getTitleId())
                .addMetric(QALog.QAMetric.TITLE_ID, mVideoSpec.getTitleId())
                .addMetric(QALog.QAMetric.BUFFER_EVENT_TYPE, bufferEventType.name()).send();
    }

    @Override
    public void onBufferEnd(PlaybackBufferEventType bufferEventType,
                            PlaybackEventContext context) {
        QALog.newQALog(QALog.QAEvent.BUFFERING_ENDED)
                .addMetric(QALog.QAMetric.ASIN, mVideoSpec.getTitleId())
                .addMetric(QALog.QAMetric.TITLE_ID, mVideoSpec.getTitleId())
                .addMetric(QALog.QAMetric.BUFFER_EVENT_TYPE, bufferEventType.name()).send();
    }

    /**
     * Progress updates produce no event.
     */
    @Override
    public void onBufferProgress(float v) {
        //empty
    }
}
