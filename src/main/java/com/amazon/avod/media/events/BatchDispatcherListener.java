package com.amazon.avod.media.events;

import com.google.common.base.Preconditions;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.inject.Inject;

/**
 * A concrete {@link BatchDispatcher} which instructs any {@link MediaEventProducer}s to send data to the {@link MediaEventDispatcher}
 */
public class BatchDispatcherListener implements BatchDispatcher {
    private final Set<MediaEventProducer> mMediaEventProducers;

    @Inject
    public BatchDispatcherListener(@Nonnull final Set<MediaEventProducer> mediaEventProducers) {
        mMediaEventProducers = Preconditions.checkNotNull(mediaEventProducers, "mediaEventProducers");
    }

    /**
     * Runs each producer on the caller's thread. When called from MediaEventDispatcher, this
     * happens while the dispatcher's queue lock is held, right after a record was written.
     */
    @Override
    public void onNewBatchCreated() {
        for (MediaEventProducer producer: mMediaEventProducers) {
            producer.produce();
        }
    }
}
