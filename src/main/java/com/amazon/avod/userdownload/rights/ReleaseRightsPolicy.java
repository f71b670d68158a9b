/*
 * Extends the default event policy's response handling so that, after the base policy has acted,
 * the completion listener fires once an event will not be tried again. The same maxRetries value
 * is passed to the base policy and kept here for the retry check.
 */
package com.amazon.avod.userdownload.rights;

import com.amazon.avod.events.DefaultEventPolicy;
import com.amazon.avod.events.Event;
import com.amazon.avod.events.EventPersistance;
import com.amazon.avod.events.EventResponse;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * The {@link DefaultEventPolicy} for release rights events that also tells a listener when an
 * event is done: it succeeded, or failed and won't be retried.
 */
class ReleaseRightsPolicy extends DefaultEventPolicy {
    private final RightsManager.ReleaseRightsEventCompletionListener mCompletionListener;
    private final int mMaxRetries;

    ReleaseRightsPolicy(@Nonnull final RightsManager.ReleaseRightsEventCompletionListener completionListener,
                        final int maxRetries) {
        super(maxRetries);
        mCompletionListener = Preconditions.checkNotNull(completionListener, "completionListener");
        mMaxRetries = maxRetries;
    }

    @Override
    public void onResponse(@Nonnull final EventResponse response, @Nonnull final Event event,
                           @Nonnull final EventPersistance persistance) {
        // A retry is expected only for a retriable failure below the limit. With maxRetries 3, a
        // retriable failure at retry count 3 counts as final and notifies the listener, as does
        // any success or non-retriable failure.
        final boolean willRetry = !response.isSuccess()
                && response.getFailureType() == EventResponse.FailureType.RETRIABLE
                && event.getRetryCount() < mMaxRetries;
        super.onResponse(response, event, persistance);
        // A skipped response never notifies the listener, whatever willRetry is.
        if (!response.isSkipped() && !willRetry) {
            mCompletionListener.onReleaseRightsEventCompletion();
        }
    }
}
