/*
 * Downloads and parses the media fragments of one manifest stream index on a background executor,
 * one request at a time, and hands them to a caller that polls for them. A start or seek creates
 * the pending request for the chunk at the requested time. Each readNext call collects that
 * request's result if it has finished, records the consumption head, posts a consumed event and
 * submits the next chunk index. The task reads bytes through the content accessor and parses them
 * with the MP4 parser, attaching a cached init fragment when the stream needs one. On a read or
 * parse failure it either throws so the caller skips the chunk, or reports the error and resubmits
 * the same chunk. Public methods and the task's failure path share the pending future, chunk
 * indexes and repair state under one mutex, and readNext requires a prior start.
 */
package com.amazon.avod.content.smoothstream;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.downloading.ContentAccessor;
import com.amazon.avod.content.event.ContentEventFragmentConsumed;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.event.LiveStreamingRestartEvent;
import com.amazon.avod.content.event.RetriableContentEventError;
import com.amazon.avod.content.exceptions.CorruptDataStreamException;
import com.amazon.avod.content.exceptions.StreamSeekOverException;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.content.urlvending.ClosePlayerEvent;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.content.urlvending.ContentUrlSelector;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.memory.DirectBuffer;
import com.amazon.avod.media.framework.memory.DoublingGrowableBuffer;
import com.amazon.avod.media.framework.memory.GrowableBuffer;
import com.amazon.avod.media.framework.memory.SlowGrowingDirectBuffer;
import com.amazon.avod.media.framework.resources.SurgingResourcePool;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.threading.Tickers;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The FragmentStream class is responsible for providing access to fragments for a {@link com.amazon.avod.content.smoothstream.manifest.StreamIndex}. Once the
 * stream is started with an initial seek position, the FragmentStream will request fragments
 * one-by-one from the {@link ContentAccessor} and store the latest result (or a Future if it's doing so asynchronously).
 */
class FragmentStream {
    /**
     * Starting capacity of 1 MiB, used for the shared copy buffer made by the public constructor
     * and for each dedicated init fragment buffer.
     */
    private static final int INITIAL_FRAGMENT_BUFFER_SIZE_BYTES = 1024 * 1024;
    /**
     * Marks that no fragment repair is in progress; any other value in mCorruptFragmentChunkIndex
     * is the chunk being repaired.
     */
    private static final int INVALID_CHUNK_INDEX = Integer.MIN_VALUE;
    /**
     * Reads taking 1.5 s or more and parses taking 500 ms or more (next line) are only logged;
     * nothing else depends on these limits.
     */
    private static final long FRAGMENT_READ_WARNING_THRESHOLD_IN_NANOSECONDS = TimeUnit.MILLISECONDS.toNanos(1500);
    private static final long FRAGMENT_PARSE_WARNING_THRESHOLD_IN_NANOSECONDS = TimeUnit.MILLISECONDS.toNanos(500);

    /**
     * Supplies parsing buffers for ordinary fragments. A buffer goes back to the pool when its
     * fragment is dropped or discarded. Init fragments never draw from it.
     */
    private final SurgingResourcePool<DirectBuffer> mFragmentParsingBufferPool;

    private final ContentSessionContext mContext;
    private final StreamIndex mStream;
    private final Mp4FragmentParser mMp4FragmentParser;
    private final ContentManagementEventBus mEventBus;
    private final ContentAccessor mAccessor;
    private final NetworkConnectionManager mNetworkConnectionManager;
    private final FpsReporterInterface mFpsReporter;

    /**
     * Copy target for fragment data that isn't in a heap array; it is grown as needed and reused
     * across fragments.
     */
    private final GrowableBuffer mFragmentBuffer;
    /**
     * When set, audio requests are rewritten to the session's start audio quality level before
     * they are submitted.
     */
    private final boolean mShouldConsumeExactAudioFragment;
    private final boolean mFragmentRepairEnabledOnWAN;
    /**
     * Guards the pending future, chunk indexes, repair state and executor; the private helpers
     * check that their caller holds it.
     */
    private final Object mMutex = new Object();
    /** This map will store the init fragment per quality level. */
    private final Map<SmoothStreamingURI, Fragment> mInitFragmentMap = Maps.newHashMap();
    private final DrmScheme mDrmScheme;
    private final boolean mUseDashFragmentParserForSmooth;
    /**
     * Non-null exactly while the stream is running; stop shuts it down and clears it.
     */
    private ExecutorService mExecutor;
    /**
     * The single outstanding request. It is cleared when its result is collected, or when it fails
     * and is replaced by a refetch.
     */
    private Future<FragmentWrapper> mCurrentFragmentFuture;
    /**
     * Chunk index of the most recent request, taken before any audio quality rewrite; readNext
     * requests this index plus one next.
     */
    private int mCurrentFragmentIndex = Integer.MIN_VALUE;
    /**
     * Chunk under repair on a metered download, or INVALID_CHUNK_INDEX; it is set and cleared only
     * through restrictDownloaderForCorruptFragment.
     */
    private int mCorruptFragmentChunkIndex = INVALID_CHUNK_INDEX;
    /**
     * Set by the first key-rotation restart and never cleared in this class, so each instance
     * posts at most one such restart.
     */
    private boolean mIsRestartRequested = false;

    /**
     * Takes every collaborator explicitly; the public constructor below supplies the connection
     * manager, FPS reporter, copy buffer and configuration flags. Only drmScheme is null-checked
     * here.
     */
    FragmentStream(@Nonnull final ContentSessionContext context,
                   @Nonnull final StreamIndex stream,
                   @Nonnull final Mp4FragmentParser parser,
                   @Nonnull final ContentManagementEventBus eventBus,
                   @Nonnull final ContentAccessor accessor,
                   @Nonnull final NetworkConnectionManager networkConnectionManager,
                   @Nonnull final FpsReporterInterface fpsReporter,
                   @Nonnull final GrowableBuffer fragmentBuffer,
                   final boolean shouldConsumeExactAudioFragment,
                   final boolean fragmentRepairEnabledOnWAN,
                   @Nonnull final SurgingResourcePool<DirectBuffer> fragmentParsingBufferPool,
                   @Nonnull final DrmScheme drmScheme,
                   final boolean useDashFragmentParserForSmooth) {
        mContext = context;
        mStream = stream;
        mMp4FragmentParser = parser;
        mEventBus = eventBus;
        mAccessor = accessor;
        mNetworkConnectionManager = networkConnectionManager;
        mFpsReporter = fpsReporter;
        mFragmentBuffer = fragmentBuffer;
        mShouldConsumeExactAudioFragment = shouldConsumeExactAudioFragment;
        mFragmentRepairEnabledOnWAN = fragmentRepairEnabledOnWAN;
        mFragmentParsingBufferPool = fragmentParsingBufferPool;
        mDrmScheme = Preconditions.checkNotNull(drmScheme, "drmScheme");
        mUseDashFragmentParserForSmooth = useDashFragmentParserForSmooth;
    }

    public FragmentStream(@Nonnull final ContentSessionContext context,
                          @Nonnull final StreamIndex stream,
                          @Nonnull final Mp4FragmentParser parser,
                          @Nonnull final ContentAccessor accessor,
                          @Nonnull final ContentManagementEventBus eventBus,
                          @Nonnull final SurgingResourcePool<DirectBuffer> fragmentParsingBufferPool,
                          @Nonnull final DrmScheme drmScheme) {
        // The exact-audio flag is read with isLiveStream, so live and on-demand sessions can get
        // different settings.
        this(context,
                stream,
                parser,
                eventBus,
                accessor,
                NetworkConnectionManager.getInstance(),
                new FpsReporter(eventBus),
                new DoublingGrowableBuffer(INITIAL_FRAGMENT_BUFFER_SIZE_BYTES),
                SmoothStreamingPlaybackConfig.INSTANCE.shouldConsumeExactAudioFragment(context.getSpecification().isLiveStream()),
                SmoothStreamingPlaybackConfig.INSTANCE.fragmentRepairEnabledOnWAN(),
                fragmentParsingBufferPool,
                drmScheme,
                SmoothStreamingPlaybackConfig.INSTANCE.getUseDashFragmentParserForSmoothStream());
    }

    /*
     * Starts fragment reading; a single thread is used to fetch fragments.
     */
    public void startAtNanos(final long startPositionNanos) {
        // With one worker thread, tasks for successive chunks, and any refetches, run in
        // submission order and never overlap.
        startAtNanos(startPositionNanos, ExecutorBuilder.newBuilderFor(this, mStream.getType().toString())
                                                        .withFixedThreadPoolSize(1)
                                                        .withProfilerTraceLevel(Profiler.TraceLevel.DEBUG)
                                                        .build());
    }

    /* Starts fragment reading on the given executor. */
    void startAtNanos(final long startPositionNanos, @Nonnull final ExecutorService executor) {
        // Start, stop and seek all take the mutex, so a start cannot interleave with a concurrent
        // stop or readNext.
        synchronized (mMutex) {
            // Starting while running throws IllegalStateException. After stop, the stream can be
            // started again with a new executor.
            Preconditions.checkState(!isRunning(), "Can't call start() twice!");

            // The subtitle stream is enabled in the accessor only while running; stop disables it
            // again.
            if (mStream.getType() == StreamType.SUBTITLES) {
                mAccessor.enableStream(mStream.getType());
            }

            // Setting the executor is what makes isRunning true, so the seek below is not ignored.
            mExecutor = executor;

            seekToNanos(startPositionNanos);
        }
    }

    public void stop() {
        // Returns quietly if the stream was never started or is already stopped, so a second stop
        // does nothing.
        synchronized (mMutex) {
            if (!isRunning()) {
                return;
            }

            if (mStream.getType() == StreamType.SUBTITLES) {
                mAccessor.disableStream(mStream.getType());
            }

            // Cancelling before shutdown returns an already finished fragment's buffer to the pool
            // and ends any repair in progress.
            cancelFuture();

            // shutdown does not wait for a running task. That task no longer matches the pending
            // future, so its result is never handed out and it cannot refetch.
            mExecutor.shutdown();
            mExecutor = null;

            // Init fragments were parsed into their own buffers rather than pool buffers, so
            // release gets no pool.
            for (Fragment fragment : mInitFragmentMap.values()) {
                fragment.release(null);
            }
            mInitFragmentMap.clear();
        }
    }

    /**
     * Seeks to the provided time position. Any pending results (proactively retrieved fragments) will
     * be disposed.
     *
     * @param positionNanos position to seek to in nanos
     */
    public void seekToNanos(final long positionNanos) {
        // Ignored before start or after stop.
        synchronized (mMutex) {
            if (!isRunning()) {
                return;
            }

            // Cancelling first keeps at most one request pending and returns an already finished
            // fragment's buffer to the pool.
            cancelFuture();

            // The position is converted to a chunk index of this stream, and the consumption head
            // moves to that chunk before the request is submitted.
            final SmoothStreamingURI requestedUri = new SmoothStreamingURI(mStream, mStream.getChunkIndexFromNanos(positionNanos));
            mContext.getState().updateConsumptionHead(mStream.getIndex(), requestedUri.getChunkIndex());
            submitFuture(requestedUri);
        }
    }

    /**
     * Returns {@code true} if the stream currently has another fragment to return to the demuxer.
     */
    public boolean hasNext() {
        synchronized (mMutex) {
            if (!isRunning()) {
                return false;
            } else if (mContext.getSpecification().isLiveStream()) {
                // A live stream always reports more to read, even with nothing pending, so the
                // caller keeps polling and readNext may return null.
                return true;
            }
            // On demand, false means the last playable chunk was collected, or a thrown failure
            // left nothing pending.
            return mCurrentFragmentFuture != null;
        }
    }

    /**
     * Returns the next fragment to be dispatched to the demuxer.
     *
     * @return next fragment to be dispatched
     * @throws ContentException if there was an error reading or parsing the fragment
     */
    @Nullable
    public FragmentWrapper readNext() throws ContentException {
        // Never blocks on the download: a request that hasn't finished yields null and stays
        // pending, so callers poll.
        synchronized (mMutex) {
            Preconditions.checkState(isRunning());
            // hasNext can be called here because the same thread already holds mMutex and Java
            // monitors are reentrant.
            Preconditions.checkState(hasNext());

            // A CorruptDataStreamException or StreamSeekOverException from the task is thrown from
            // here, before any follow-up request is submitted.
            final FragmentWrapper result = readFutureIfDone();
            // Checked against the chunk last requested. For example, if chunk 9 is the last
            // playable one, collecting its result submits nothing, and on-demand hasNext turns
            // false.
            final boolean isLastPlayChunk = mStream.isLastPlayableChunk(mCurrentFragmentIndex);

            if (result != null) {
                mContext.getState().updateConsumptionHead(mStream.getIndex(), result.mUri.getChunkIndex());

                // important that the next fragment is not requested before the play head is updated and can make a playable request
                mEventBus.postEvent(new ContentEventFragmentConsumed(mContext.getContent(), mContext.getSessionType(), result.mUri));
            }

            // make sure we always have a pending fragment request
            if (mCurrentFragmentFuture == null && !isLastPlayChunk) {
                // The next index follows mCurrentFragmentIndex, not the index the response
                // reports. After a seek to chunk 40, requests continue with 41, 42 and so on.
                submitFuture(new SmoothStreamingURI(mStream, mCurrentFragmentIndex + 1));
            }

            // On a live stream, a null result can mean playback has reached the end of a finished
            // broadcast, which is checked below.
            if (result == null && mContext.getSpecification().isLiveStream()) {
                final long playPositionInNanos = mContext.getState().getPlayPositionInNanos();
                final Boolean isDynamic = mContext.getManifest().isDynamic();
                postCloseIfNecessary(mStream, playPositionInNanos, isDynamic);
            }

            return result;
        }
    }


    /**
     * Posts a close only when the manifest is known to be static (isDynamic false) and the play
     * position falls in the last playable chunk. An unknown or dynamic manifest never closes here.
     */
    private void postCloseIfNecessary(@Nonnull final StreamIndex stream, final long playPositionInNanos, @Nullable final Boolean isDynamic) {
        if (isDynamic == null) {
            return;
        }

        if (!isDynamic) {
            final int atChunkIndex = stream.getChunkIndexFromNanos(playPositionInNanos);
            if (stream.isLastPlayableChunk(atChunkIndex)) {
                DLog.logf("result = null and LastPlayableChunk : %d, chunkCount = %d. Posting close", mCurrentFragmentIndex, stream.getNumChunks());
                mEventBus.postEvent(new ClosePlayerEvent());
            }
        }
    }

    private boolean isRunning() {
        // Throws if the caller doesn't hold mMutex, so a helper reached from an unlocked path
        // fails at once.
        Preconditions.checkState(Thread.holdsLock(mMutex));

        return mExecutor != null;
    }

    private void submitFuture(@Nonnull final SmoothStreamingURI uri) {
        // Does nothing once the executor is shut down. Otherwise it replaces the pending future
        // without cancelling the old one, so callers first cancel or clear it.
        Preconditions.checkState(Thread.holdsLock(mMutex));
        Preconditions.checkNotNull(uri);

        if (!mExecutor.isShutdown()) {
            final SmoothStreamingURI uriToSubmit;
            if (uri.isAudio() && mShouldConsumeExactAudioFragment) {
                // For example, a request for audio chunk 12 at any bitrate becomes chunk 12 at the
                // start audio quality level.
                uriToSubmit = uri.getSmoothStreamingUriForQuality(mContext.getStreamSelections().getStartAudioQualityLevel());
            } else {
                uriToSubmit = uri;
            }

            final FragmentTask task = new FragmentTask(uriToSubmit, getManifestUrl());
            mCurrentFragmentFuture = mExecutor.submit(task);
            // mFuture is assigned after submit. The task only compares it while holding mMutex,
            // which this thread keeps until it returns, so the task always sees the assigned
            // value.
            task.mFuture = mCurrentFragmentFuture;
            // The index comes from the URI as passed in, before the audio quality rewrite.
            mCurrentFragmentIndex = uri.getChunkIndex();
        }
    }

    private void cancelFuture() {
        Preconditions.checkState(Thread.holdsLock(mMutex));

        if (mCurrentFragmentFuture != null) {
            // cancel(true) interrupts a running download. A future that had already completed
            // cannot be cancelled, and its result is read below.
            mCurrentFragmentFuture.cancel(true);
            FragmentWrapper result = null;
            try {
                // For a cancelled future this returns null through CancellationException. In every
                // case it clears mCurrentFragmentFuture.
                result = readFutureIfDone();
            } catch (final StreamSeekOverException | CorruptDataStreamException e) {
                // ignore exception for the discarded request
            }
            // The abandoned request may have been the repair in progress, so repair state is ended
            // the same way as after a successful repair.
            if (mCorruptFragmentChunkIndex != INVALID_CHUNK_INDEX) {
                restrictDownloaderForCorruptFragment(true, INVALID_CHUNK_INDEX);
            }
            if (result != null) {
                // Only a fragment that finished before the cancel gets here; its parsing buffer
                // goes back to the pool.
                result.getFragment().release(mFragmentParsingBufferPool);
            }
        }
    }

    @Nullable
    private FragmentWrapper readFutureIfDone() throws CorruptDataStreamException, StreamSeekOverException {
        // Returns null and keeps the future while it is still running. Once the future is done, it
        // is cleared whatever the outcome, so a failure is thrown only once.
        Preconditions.checkState(Thread.holdsLock(mMutex));

        if (mCurrentFragmentFuture != null && mCurrentFragmentFuture.isDone()) {
            try {
                return mCurrentFragmentFuture.get();
            } catch (final InterruptedException e) {
                // Interruption and cancellation are both treated as having no result.
                return null;
            } catch (final CancellationException e) {
                return null;
            } catch (final ExecutionException e) {
                // internal callables will only throw CorruptDataStreamException or StreamSeekOverException
                final Throwable cause = e.getCause();
                // Task failures are unwrapped so callers see the original exception type; any
                // other cause becomes IllegalStateException.
                if (cause instanceof CorruptDataStreamException) {
                    throw (CorruptDataStreamException) cause;
                } else if (cause instanceof StreamSeekOverException) {
                    throw (StreamSeekOverException) cause;
                } else {
                    throw new IllegalStateException("Callable is not CorruptDataStreamException!", cause);
                }
            } finally {
                mCurrentFragmentFuture = null;
            }
        }
        return null;
    }

    /**
     * Tracks repairs through a counter shared by the session. With restrict false, a repair starts
     * at corruptChunkIndex: the counter is incremented and the buffered-content restriction set to
     * false. With restrict true, the repair ends: the counter is decremented, and the restriction
     * is set to true only if the counter is no longer positive. Example: two streams start
     * repairs, taking the count 0 to 1 to 2; the first to finish brings it to 1 and returns early,
     * and the second brings it to 0 and sets the flag.
     */
    private void restrictDownloaderForCorruptFragment(final boolean restrict, final int corruptChunkIndex) {
        // The chunk index is recorded even when the method returns early below.
        mCorruptFragmentChunkIndex = corruptChunkIndex;

        final AtomicInteger concurrentFragmentRepairCount = mContext.getState().getConcurrentFragmentRepairCount();
        if (restrict) {
            concurrentFragmentRepairCount.decrementAndGet();
            if (concurrentFragmentRepairCount.get() > 0) {
                DLog.logf("Another fragment repair is in progress, decrementing count and returning");
                return;
            }
        } else {
            concurrentFragmentRepairCount.incrementAndGet();
        }
        final String fragmentChunkIndexInfo = mCorruptFragmentChunkIndex == INVALID_CHUNK_INDEX
               ? "Fragment repaired"
               : "Corrupt fragment chunk index: " + mCorruptFragmentChunkIndex; 
        DLog.logf("Restricting fragment downloader: %s, %s", restrict, fragmentChunkIndexInfo);
        mContext.getState().setRestrictPlaybackToBufferedContent(restrict);
        // The accessor is notified after each change of the flag, but not on the early return
        // above.
        mAccessor.onContentContextChanged();
    }

    @Nullable
    private String getManifestUrl() {
        // Returns null when the session has no URL selector. Otherwise it returns the URL
        // currently chosen, read again on each call, so a failure report names the URL in use at
        // that moment.
        final ContentUrlSelector contentUrlSelector = mContext.getContentUrlSelector();
        return contentUrlSelector == null ? null : contentUrlSelector.getCurrentContentUrl().getUrl();
    }

    /**
     * A wrapper for an MP4 fragment's URI along with its associated Fragment. The class exists so that
     * the fragment downloader for the given stream can associate both pieces of data and return them
     * to a playable.
     */
    public static class FragmentWrapper {
        /**
         * Holds the response URI the accessor returned, rather than the URI that was requested.
         */
        private final SmoothStreamingURI mUri;
        private final Fragment mFragment;
        /**
         * Both init fields are null when the stream needs no init fragments or the init read
         * produced nothing. The URI is set with a null fragment when only the init parse failed.
         */
        private final SmoothStreamingURI mInitUri;
        private final Fragment mInitFragment;

        /**
         * @param uri The URI of the fragment.
         * @param fragment The fragment parsed from the elementary stream.
         * @param initUri The URI of the init fragment associated with the fragment.
         * @param initFragment The fragment corresponding to the initUri. This is stored as an init fragment map. 
         */
        private FragmentWrapper(@Nonnull final SmoothStreamingURI uri, @Nonnull final Fragment fragment,
                                          @Nullable final SmoothStreamingURI initUri, @Nullable final Fragment initFragment) {
            mUri = uri;
            mFragment = fragment;
            mInitUri = initUri;
            mInitFragment = initFragment;
        }

        public SmoothStreamingURI getURI() {
            return mUri;
        }

        public Fragment getFragment() {
            return mFragment;
        }

        public SmoothStreamingURI getInitURI() {
            return mInitUri;
        }

        public Fragment getInitFragment() {
            return mInitFragment;
        }
    }

    /**
     * Async runnable for fetching a fragment. Fragments can only be fetched one at a time by passing
     * the URI of the next fragment to be requested.
     */
    private class FragmentTask implements Callable<FragmentWrapper> {
        /**
         * One stopwatch times the read, then, after a reset, the parse of this task.
         */
        private final Stopwatch mTimer = Stopwatch.createUnstarted(Tickers.androidTicker());
        private final SmoothStreamingURI mUri;
        /**
         * Taken from the URI's stream and passed to the parser.
         */
        private final boolean mIsAudio;
        // The future this task was submitted as; only read and written with mMutex held.
        private Future<FragmentWrapper> mFuture;

        public FragmentTask(@Nonnull final SmoothStreamingURI uri, @Nullable final String manifestUrl) {
            mUri = uri;
            mIsAudio = mUri.getStream().isAudio();
        }

        @Override
        public FragmentWrapper call() throws ContentException {
            final FragmentStreamRequestResult result = readFragment(mUri, getManifestUrl());
            // A null result means the read failed and a refetch has already been submitted, unless
            // a newer request replaced this one.
            if (result == null) {
                return null;
            }

            // NOTE : We have to parse the fragment for the init Fragment as well.
            final Fragment fragment = parseFragment(result);
            // Null means the fragment was dropped for key rotation, or a parse failure was handled
            // with a refetch.
            if (fragment == null) {
                return null;
            }

            final SmoothStreamingURI responseURI = result.getResponseURI();

            final SmoothStreamingURI initUri;
            final Fragment initFragment;
            if (mStream.requiresInitFragments()) {
                final SmoothStreamingURI initFragmentUri = responseURI.getInitFragmentUri();
                // Fragments whose responses map to the same init URI reuse one parsed init
                // fragment, with no further download.
                if (!mInitFragmentMap.containsKey(initFragmentUri)) {
                    final FragmentStreamRequestResult initResult = readFragment(initFragmentUri, getManifestUrl());
                    if (initResult != null) {
                        initUri = initResult.getResponseURI();
                        initFragment = parseFragment(initResult);
                        // A failed init parse caches nothing, so a later fragment at the same init
                        // URI reads and parses it again.
                        if (initFragment != null) {
                            mInitFragmentMap.put(initFragmentUri, initFragment);
                        }
                    } else {
                        initUri = null;
                        initFragment = null;
                    }
                } else {
                    initUri = initFragmentUri;
                    initFragment = mInitFragmentMap.get(initFragmentUri);
                }
            } else {
                initUri = null;
                initFragment = null;
            }

            // The FPS reporter sees every fragment that gets this far, before it is returned.
            mFpsReporter.processFragment(mContext, responseURI, fragment);

            // We want to continue reading additional fragments if we are in fragment repair and we successfully read
            // the fragment that we were trying to repair
            if (mCorruptFragmentChunkIndex != INVALID_CHUNK_INDEX && responseURI.getChunkIndex() == mCorruptFragmentChunkIndex) {
                // The repair ends only when the repaired chunk itself comes back; responses for
                // other chunks leave it in place.
                restrictDownloaderForCorruptFragment(true, INVALID_CHUNK_INDEX);
            }

            return new FragmentWrapper(responseURI, fragment, initUri, initFragment);
        }

        /**
         * Returns the accessor's raw result, or null when a read failure was handled with a
         * refetch. An unrecoverable failure leaves as CorruptDataStreamException; a chunk outside
         * the manifest leaves as StreamSeekOverException.
         */
        @Nullable
        private FragmentStreamRequestResult readFragment(@Nonnull final SmoothStreamingURI uri, @Nullable final String manifestUrl) throws ContentException {
            mTimer.start();

            FragmentStreamRequestResult result = null;

            try {
                result = mAccessor.getFragmentStream(uri);
            } catch (final ContentException e) {
                // This either throws so the caller skips the chunk, or reports the error and
                // resubmits; in the second case the method returns null below.
                handleReadOrParseFailure(uri, e);
            } catch (final IndexOutOfBoundsException e) {
                DLog.warnf("FragmentStream: falling out of the manifest's edge causing VIDEOSTREAM_BOUNDARY_NOT_IN_RANGE." +
                           "Self correcting to nearest point within the latest manifest");
                // Only audio is told apart, so subtitle requests are reported as VIDEO.
                final StreamType streamType = (uri != null && uri.isAudio()) ? StreamType.AUDIO : StreamType.VIDEO;
                
                final long requestedPlayPosition = mContext.getState().getPlayPositionInNanos();

                // The position handed on is the current play position resolved to the media time
                // window boundary, giving the caller a point inside the manifest to seek to.
                throw new StreamSeekOverException("Fell out of manifest's edge",
                                                  ContentException.ContentError.VIDEOSTREAM_BOUNDARY_NOT_IN_RANGE,
                                                  new ContentException(ContentException.ContentError.VIDEOSTREAM_BOUNDARY_NOT_IN_RANGE, e),
                                                  streamType,
                                                  -1L,
                                                  mContext.getState().resolveToMediaTimeWindowBoundary(requestedPlayPosition, false));
            } finally {
                // Stopping in every case matters: Stopwatch.start throws if the watch is already
                // running, and this watch is started again for the parse and any init read.
                mTimer.stop();
            }
            // if we swallowed the exception, there is no result to process
            if (result == null) {
                return null;
            }

            final SmoothStreamingURI responseURI = result.getResponseURI();
            final long nanosElapsed = mTimer.elapsed(TimeUnit.NANOSECONDS);
            if (nanosElapsed >= FRAGMENT_READ_WARNING_THRESHOLD_IN_NANOSECONDS) {
                DLog.logf(String.format("Took %s ns to read fragment %s", nanosElapsed, responseURI));
            }

            return result;
        }

        /*
         * This method is responsible for reading the Fragment from the buffer and parsing it.
         *
         * Init fragments get a buffer of their own because they are kept in the init fragment map;
         * normal video and audio fragments use buffers from the pool.
         */

        @Nullable
        private Fragment parseFragment(final FragmentStreamRequestResult result) throws CorruptDataStreamException {
            // Returns the parsed fragment, or null when a live fragment carried a new key ID or a
            // parse failure was handled with a refetch. An IOException becomes
            // CorruptDataStreamException with CDN_ERROR, so the caller skips the chunk.
            final SmoothStreamingURI responseURI = result.getResponseURI();
            final boolean isInitFragment = responseURI.isInitFragment();
            Fragment fragment = null;
            try {
                // reset drops the time accumulated by the read, so only the parse is measured.
                mTimer.reset().start();

                DirectBuffer fragmentParsingBuffer = null;
                try {
                    final ByteBuffer fragmentByteBuffer = result.getByteBuffer();
                    // A direct buffer is parsed in place, with no parsing buffer, when the content
                    // URL is DASH or the DASH parser is configured for Smooth. rewind makes the
                    // parse start at the first byte. Everything else is first turned into a byte
                    // array.
                    if ((ContentUrl.isDashUrl(mContext.getContentUrl()) || mUseDashFragmentParserForSmooth) && fragmentByteBuffer.isDirect()) {
                        fragmentByteBuffer.rewind();
                        fragment = mMp4FragmentParser.parse(fragmentByteBuffer, mIsAudio);
                    } else {
                        if (isInitFragment) {
                            // Each init fragment gets a fresh buffer, because the parsed result
                            // stays in the cache until stop instead of going back to the pool.
                            fragmentParsingBuffer = new SlowGrowingDirectBuffer(INITIAL_FRAGMENT_BUFFER_SIZE_BYTES);
                        } else {
                            fragmentParsingBuffer = mFragmentParsingBufferPool.requestResource();
                        }
                        // On success the parsing buffer stays with the fragment, and it returns to
                        // the pool when the fragment is released with the pool, as cancelFuture
                        // does.
                        fragment = mMp4FragmentParser.parse(getDataBuffer(result), 0, result.getFragmentLength(), mIsAudio, fragmentParsingBuffer);
                    }

                    // Only live, encrypted, non-init fragments are checked for key rotation.
                    if (mContext.getSpecification().isLiveStream() && mContext.getManifest().isEncrypted() && !isInitFragment) {
                        // fragment was successfully parsed, make sure it's a playable fragment
                        final boolean isAudioOrVideoFragment = responseURI.isAudio() || responseURI.isVideo();
                        // The boolean passed to getPssh is true only when the DRM scheme is
                        // PlayReady.
                        final boolean fragmentCarriesNewKeyId = isAudioOrVideoFragment && mContext.getState().getKeyRotationState().checkKeyRotated(
                                fragment.getPssh(mDrmScheme == DrmScheme.PLAYREADY), responseURI.isVideo());
                        if (isAudioOrVideoFragment && fragmentCarriesNewKeyId) {
                            // fragments come for audio and video so just let a single one requalify the play head
                            if (responseURI.isVideo() && !mIsRestartRequested) {
                                mIsRestartRequested = true;
                                final long fragmentDuration = responseURI.getDurationInNanos();
                                final long nanosFromTimeScale = TimeSpan.nanosecondsFromTimeScale(fragment.getFragmentPresentationTime(),
                                                                                            responseURI.getQualityLevel().getTimeScale());
                                // The restart point is the end of this fragment. For example, a
                                // start of 9,000,000,000 ns plus a duration of 2,000,000,000 ns
                                // gives 11,000,000,000 ns, posted as 11,000 ms.
                                final long restartNanos = nanosFromTimeScale + fragmentDuration;
                                mEventBus.postEvent(LiveStreamingRestartEvent.newKeyRotationEvent(java.util.concurrent.TimeUnit.MILLISECONDS
                                                    .convert(restartNanos, java.util.concurrent.TimeUnit.NANOSECONDS)));
                            }

                            // player is about to close, just return null to not submit the fragment for render
                            releaseResourceIfNecessary(isInitFragment, fragmentParsingBuffer);
                            DLog.logf(String.format("fragment with a new keyid detected uri: %s. Prevent submission to render.", responseURI));
                            return null;
                        }
                    }
                } catch (final MediaException e) {
                    // The buffer is released before the failure handler, which may throw.
                    releaseResourceIfNecessary(isInitFragment, fragmentParsingBuffer);
                    handleReadOrParseFailure(responseURI, e);
                    return null;
                } catch (final IOException ioException) {
                    // Released before throwing, since no fragment will own this buffer.
                    releaseResourceIfNecessary(isInitFragment, fragmentParsingBuffer);
                    // The fragment is corrupt and can't be repaired here, so it has to be seeked over.
                    throw new CorruptDataStreamException(ioException.getMessage(),
                            new ContentException(ContentException.ContentError.CDN_ERROR), responseURI, getManifestUrl());
                }
            } finally {
                mTimer.stop();
            }

            final long nanosElapsed = mTimer.elapsed(TimeUnit.NANOSECONDS);
            if (nanosElapsed >= FRAGMENT_PARSE_WARNING_THRESHOLD_IN_NANOSECONDS) {
                DLog.logf(String.format("Took %s ns to parse fragment %s", nanosElapsed, responseURI));
            }
            return fragment;
        }

        private void releaseResourceIfNecessary(final boolean isInitFragment, final DirectBuffer fragmentParsingBuffer) {
            // Init buffers were allocated outside the pool, so they are never returned to it. A
            // null buffer, from an in-place parse, is skipped.
            if (isInitFragment) {
                return;
            }
            if (fragmentParsingBuffer != null) {
               mFragmentParsingBufferPool.releaseResource(fragmentParsingBuffer); 
            }
        }

        private void handleReadOrParseFailure(@Nonnull final SmoothStreamingURI uri,
                                              @Nonnull final MediaException e) throws CorruptDataStreamException {
            // Returns normally only after posting a retriable error and, if this task is still
            // pending, submitting a refetch; every other path throws.
            final String description = String.format("Unable to read or parse fragment %s (this is a recoverable error)", uri);
            final CorruptDataStreamException corruptDataStreamException = new CorruptDataStreamException(description, e, uri, getManifestUrl());
            /*
             * Without a data connection the fragment can't be repaired, so the exception is passed on
             * and the playable seeks over this fragment.
             */
            if (!mNetworkConnectionManager.hasDataConnection()) {
                DLog.logf("No data connection, cannot repair corrupt or missing Fragment, throwing exception to seek over it!");
                throw corruptDataStreamException;
            }

            if (mNetworkConnectionManager.hasWANConnection() && mContext.isDownload()) {
                // On WAN, downloads are only repaired when WAN streaming and fragment repair on WAN are enabled.
                if (!mContext.getState().isWANStreamingEnabled() || !mFragmentRepairEnabledOnWAN) {
                    DLog.logf("WAN streaming is disabled, cannot repair corrupt or missing Fragment, throwing exception to seek over it!");
                    throw corruptDataStreamException;
                }

                synchronized (mMutex) {
                    // A repair starts only if this task is still the pending request and no repair
                    // is already running. A stale task or a second failure therefore doesn't
                    // increment the shared counter again.
                    if (mCurrentFragmentFuture == mFuture && mCorruptFragmentChunkIndex == INVALID_CHUNK_INDEX) {
                        restrictDownloaderForCorruptFragment(false, uri.getChunkIndex());
                    }
                }
            }

            // Report that there was a recoverable error with this fragment
            final RetriableContentEventError event = new RetriableContentEventError(mContext.getContent(), mContext.getSessionType(),
                                                                                    corruptDataStreamException, null, uri,
                                                                                    1,  null);
            // Posted for every failure that gets this far, together with the accessor notification
            // below, so a repeatedly failing chunk is reported on each retry.
            mEventBus.postEvent(event);
            mAccessor.notifyFragmentStreamCorrupt(uri);
            synchronized (mMutex) {
                // A task replaced by a seek, stop or cancel no longer matches and doesn't refetch.
                // The refetch uses mUri, so a failed init read restarts the whole media fragment
                // request.
                if (mCurrentFragmentFuture == mFuture) {
                    mCurrentFragmentFuture = null;
                    // Initiate refetch for the failed URI
                    submitFuture(mUri);
                }
            }
        }

        /*
         * Returns the fragment data as a byte array. Data that isn't backed by a heap array is copied into the
         * shared fragment buffer, after which the fragment is released to the ContentAccessor.
         */
        private byte[] getDataBuffer(@Nonnull final FragmentStreamRequestResult result) {
            final ByteBuffer byteBuffer = result.getByteBuffer();
            boolean readFromBuffer;

            try {
                // Only a heap buffer with an accessible array is used as is; a buffer without one
                // is copied.
                readFromBuffer = byteBuffer.hasArray() && !byteBuffer.isDirect();
            } catch (final UnsupportedOperationException e) {
                // fall back to copying the data out of the buffer
                readFromBuffer = false;
            }

            final byte[] data;
            if (readFromBuffer) {
                // The backing array is returned directly, and the parser reads from index 0. On
                // this path the fragment is not released to the accessor.
                data = byteBuffer.array();
            } else {
                // rewind sets position to 0 so the bulk get starts at the first byte.
                byteBuffer.rewind();
                // The full capacity is copied, not only the bytes up to the limit.
                final int length = byteBuffer.capacity();

                // The shared buffer grows to fit the fragment and is reused for later fragments.
                mFragmentBuffer.ensureCapacity(length);
                data = mFragmentBuffer.getBuffer();
                try {
                    byteBuffer.get(data, 0, length);
                } finally {
                    // Released in finally so the accessor gets the fragment back even if the copy
                    // throws; the parser then reads only the copy.
                    mAccessor.releaseFragment(result);
                }
            }
            return data;
        }
    }
}
