package com.amazon.avod.cache;

import com.amazon.avod.perf.PageMarker;
import com.google.common.base.Preconditions;

import java.io.File;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A container for all of the information required to describe how a cache should behave for a
 * particular Request type. Such information includes how responses should be retrieved from the
 * network (via the {@link NetworkRetriever}), and from disk (via the {@link DiskRetriever}), and
 * what the disk caching policy is (see {@link DiskCacheHierarchy.DiskSpec}).
 *
 * <p></p>
 *
 * It is not intended to be instantiated directly; clients should use {@link #builder} and push
 * the constructed instance into an individual {@link ServiceResponseCache}.
 *
 * @param <Request> the shared {@link PrioritizedRequest} type for which this configuration is
 *                  valid.
 * @param <Response> the response type of the cache
 */
public class CacheSpec<Request extends PrioritizedRequest, Response> {

    private final NetworkRetriever<Request, Response> mNetworkRetriever;
    private final StalenessTracker.Factory<Request, Response> mStalenessTrackerFactory;

    private final DiskRetriever<Response> mDiskRetriever;
    private final DiskCacheHierarchy.DiskSpec mDiskSpec;
    private final String mLogText;

    private final CacheOwner mOwner;

    @Nullable
    private final PageMarker mPageCacheMarker;

    /**
     * Network retriever, staleness tracker factory and log text are required. Any that is missing
     * makes build() throw IllegalStateException. Disk retriever and page marker may stay null.
     */
    CacheSpec(final @Nonnull Builder<Request, Response> builder) {
        Preconditions.checkState(builder.mNetworkRetriever != null, "a network retriever must be set");
        mNetworkRetriever = builder.mNetworkRetriever;
        Preconditions.checkState(builder.mStalenessTrackerFactory != null, "staleness policy or parent cache must be set");
        mStalenessTrackerFactory = builder.mStalenessTrackerFactory;
        mDiskRetriever = builder.mDiskRetriever;
        // Without useCustomStorage or usePersistentStorage, the shared default disk spec is used,
        // not one built from this spec's owner.
        mDiskSpec = (builder.mDiskSpec == null) ? DiskCacheHierarchy.DEFAULT_CACHE_SPEC : builder.mDiskSpec;
        // Always passes when built through Builder, whose constructor rejects a null owner.
        Preconditions.checkState(builder.mOwner != null, "owner must be set");
        mOwner = builder.mOwner;
        Preconditions.checkState(builder.mLogText != null, "log text must be set");
        mLogText = builder.mLogText;
        mPageCacheMarker = builder.mPageMarker;
    }

    @Nonnull
    NetworkRetriever<Request, Response> getNetworkRetriever() {
        return mNetworkRetriever;
    }

    @Nonnull
    StalenessTracker.Factory<Request, Response> getStalenessTrackerFactory() {
        return mStalenessTrackerFactory;
    }

    @Nullable
    DiskRetriever<Response> getDiskRetriever() {
        return mDiskRetriever;
    }

    @Nonnull
    public DiskCacheHierarchy.DiskSpec getDiskSpec() {
        return mDiskSpec;
    }

    @Nonnull
    public CacheOwner getOwner() {
            return mOwner;
    }

    @Nonnull
    String getLogText() {
        return mLogText;
    }

    @Nullable
    PageMarker getPageCacheMarker() {
        return mPageCacheMarker;
    }

    @Nonnull
    public static <Request extends PrioritizedRequest, Response> Builder<Request, Response> builder() {
        // Specs built this way are owned by CacheOwner.DEFAULT, which also goes into any disk spec
        // set later.
        return new Builder<>(CacheOwner.DEFAULT);
    }

    @Nonnull
    public static <Request extends PrioritizedRequest, Response> Builder<Request, Response> builder(
            final @Nonnull CacheOwner owner) {
        return new Builder<>(owner);
    }

    /**
     * Setters overwrite rather than merge. inheritPolicyFrom and withStalenessPolicyFactory write
     * the same field, as do useCustomStorage and usePersistentStorage, so the last call wins.
     */
    public static class Builder<Request extends PrioritizedRequest, Response> {
        private final CacheOwner mOwner;
        private NetworkRetriever<Request, Response> mNetworkRetriever;
        private StalenessTracker.Factory<Request, Response> mStalenessTrackerFactory;
        private DiskRetriever<Response> mDiskRetriever;
        private DiskCacheHierarchy.DiskSpec mDiskSpec;
        private String mLogText;
        private PageMarker mPageMarker;

        Builder(final @Nonnull CacheOwner owner) {
            mOwner = Preconditions.checkNotNull(owner, "owner");
        }

        /**
         * An implementation of {@link NetworkRetriever} that can fetch this
         * response cache's data from the network. This is required.
         */
        @Nonnull
        public CacheSpec.Builder<Request, Response> withNetworkRetriever(
                final @Nonnull NetworkRetriever<Request, Response> networkRetriever) {
            mNetworkRetriever = Preconditions.checkNotNull(networkRetriever, "networkRetriever");
            return this;
        }

        /**
         * Makes this response cache inherit its staleness tracking from the given parent cache.
         *
         * <p>
         * If no staleness tracker factory is specified, {@link #build} throws an
         * IllegalStateException.
         */
        @Nonnull
        public CacheSpec.Builder<Request, Response> inheritPolicyFrom(
                final @Nonnull ServiceResponseCache<?, ?> parentCache) {
            Preconditions.checkNotNull(parentCache, "parentCache");
            // The request and response are ignored. Staleness always follows the parent cache's
            // tracker.
            mStalenessTrackerFactory = new StalenessTracker.Factory<Request, Response>() {
                @Nonnull
                @Override
                public StalenessTracker create(
                        @Nonnull final StalenessTracker.TrackerBuilderFactory trackerBuilderFactory,
                        @Nonnull final Request request,
                        @Nonnull final Response response) {
                    return trackerBuilderFactory.createChildTracker(parentCache);
                }
            };
            return this;
        }

        /**
         * Registers a factory for a policy controlling the behavior of staleness for this
         * response cache when evaluated in the context of a request/response pair.
         * <p>
         * If no staleness tracker factory is specified, {@link #build} throws an
         * IllegalStateException.
         */
        @Nonnull
        public CacheSpec.Builder<Request, Response> withStalenessPolicyFactory(
                final @Nonnull CacheStalenessPolicy.Factory<Request, Response> stalenessPolicyFactory) {
            Preconditions.checkNotNull(stalenessPolicyFactory, "stalenessTrackerFactory");
            mStalenessTrackerFactory = new StalenessTracker.Factory<Request, Response>() {
                @Nonnull
                @Override
                public StalenessTracker create(
                        @Nonnull final StalenessTracker.TrackerBuilderFactory trackerBuilderFactory,
                        @Nonnull final Request request,
                        @Nonnull final Response response) {
                    // A new policy is created for each request and response pair, so it can depend
                    // on both.
                    return trackerBuilderFactory.createParentTracker(stalenessPolicyFactory.create(request, response));
                }
            };
            return this;
        }

        /**
         * Registers an implementation of {@link DiskRetriever} that can access on-disk data in
         * addition to the results provided by the {@link NetworkRetriever}.
         * If caching to disk is not needed for the client this is not required.
         *
         * @param diskRetriever can be null for subclasses that do not operate on disk
         */
        @Nonnull
        public CacheSpec.Builder<Request, Response> withDiskRetriever(
                final @Nullable DiskRetriever<Response> diskRetriever) {
            mDiskRetriever = diskRetriever;
            return this;
        }

        /**
         * Specifies that this response cache will use a custom storage area at the given location.
         *
         * @param parentDirectory the custom storage location
         * @deprecated Use only in cases where persistence location must be defined. Otherwise,
         * {@link #usePersistentStorage} should be used.
         */
        @Deprecated
        @Nonnull
        public CacheSpec.Builder<Request, Response> useCustomStorage(
                final @Nonnull File parentDirectory) {
            // The owner set when the builder was created is copied into the disk spec here, so
            // storage is partitioned by owner.
            mDiskSpec = new DiskCacheHierarchy.DiskSpec(
                    DiskCacheHierarchy.DiskLocation.CUSTOM,
                    mOwner,
                    parentDirectory
            );
            return this;
        }

        /**
         * Specifies that this response cache will use persistent storage.
         */
        @Nonnull
        public CacheSpec.Builder<Request, Response> usePersistentStorage() {
            // A null parent directory means the FILES location supplies the directory.
            mDiskSpec = new DiskCacheHierarchy.DiskSpec(
                    DiskCacheHierarchy.DiskLocation.FILES,
                    mOwner,
                    null
            );
            return this;
        }

        /**
         * Registers the text this cache will use for logging. This is a required parameter.
         */
        @Nonnull
        public CacheSpec.Builder<Request, Response> withLogText(
                final @Nonnull String logText) {
            mLogText = Preconditions.checkNotNull(logText, "logText");
            return this;
        }

        /**
         * Optionally registers a {@link PageMarker} for this response cache.
         */
        @Nonnull
        public CacheSpec.Builder<Request, Response> withPageCacheMarker(
                final @Nullable PageMarker pageMarker) {
            mPageMarker = pageMarker;
            return this;
        }

        @Nonnull
        public CacheSpec<Request, Response> build() {
            // Validation happens only here, so an incomplete builder can be passed around freely
            // until build() is called.
            return new CacheSpec<>(this);
        }
    }
}
