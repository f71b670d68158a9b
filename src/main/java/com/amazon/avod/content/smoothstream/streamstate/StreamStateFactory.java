/*
 * Creates the state object for each stream of a content session and hands back that same object as
 * the stream's size estimator. Every state it builds shares the factory's content store and
 * executor. Each state also gets a retention policy made fresh for the session context it is built
 * for. Build a state with newStreamState first, then pass it to newSizeEstimator together with the
 * same StreamIndex.
 */
package com.amazon.avod.content.smoothstream.streamstate;

import com.amazon.avod.content.ContentSessionConfiguration;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.downloading.ContentViewPersistence;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.quality.defaults.DefaultQualityConfiguration;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.amazon.avod.content.smoothstream.streamstate.retentionpolicy.RetentionPolicyFactory;
import com.google.common.base.Preconditions;

import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;

/**
 * Builds the per-stream state (and its size estimator) of a content session.
 */
public class StreamStateFactory {
    private final ExecutorService mExecutorService;
    private final SmoothStreamingContentStore mContentStore;
    private final RetentionPolicyFactory mRetentionPolicyFactory;

    /**
     * Keeps the executor and content store, and builds one RetentionPolicyFactory from the session
     * configuration. Every state this factory creates reuses all three; a null executor or store
     * fails here with NullPointerException.
     */
    public StreamStateFactory(@Nonnull final DefaultQualityConfiguration qualityConfiguration,
                              @Nonnull final ExecutorService executorService,
                              @Nonnull final SmoothStreamingContentStore contentStore,
                              @Nonnull final SmoothStreamingPlaybackConfig config,
                              @Nonnull final ContentSessionConfiguration contentSessionConfiguration) {
        mExecutorService = Preconditions.checkNotNull(executorService, "executorService");
        mContentStore = Preconditions.checkNotNull(contentStore, "contentStore");
        mRetentionPolicyFactory = new RetentionPolicyFactory(contentSessionConfiguration);
    }

    @Nonnull
    public StreamStateImpl newStreamState(@Nonnull final ContentSessionContext context,
                                          @Nonnull final StreamIndex streamIndex,
                                          @Nonnull final ContentViewPersistence contentViewPersistence) {
        // The retention policy is made per call from the given context. The executor is the one
        // the state uses to run its trimming off the caller's thread.
        return new StreamStateImpl(context, streamIndex, mContentStore, mRetentionPolicyFactory.newRetentionPolicy(context),
                mExecutorService);
    }

    /**
     * The stream state knows which fragments are downloaded, so it does the estimating itself.
     */
    @Nonnull
    public ContentSizeEstimator newSizeEstimator(@Nonnull final ContentSessionContext context,
                                                 @Nonnull final StreamIndex streamIndex,
                                                 @Nonnull final StreamStateImpl streamState) {
        // This is a reference comparison, not equals: the state must have been built with this
        // exact StreamIndex instance, or IllegalArgumentException is thrown.
        Preconditions.checkArgument(streamState.getStreamIndex() == streamIndex, "streamState belongs to another stream");
        return streamState;
    }
}
