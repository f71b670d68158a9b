/*
 * Implements the accessor contract by delegating almost every call to one composite download task
 * built in start from the session context, the URL selector and this object. The object is passed
 * as both the download events listener and the content view persistence, so the task's events come
 * back here. Finished downloads update the URL selector and are posted as events, and download
 * errors are posted as retriable errors. Buffer size changes go to the availability controller
 * together with the download service. Subclasses inherit the event posting and the consumption id.
 */
package com.amazon.avod.content.downloading;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.event.ContentEventFragmentDownloaded;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.event.FragmentInformationHolder;
import com.amazon.avod.content.event.RetriableContentEventError;
import com.amazon.avod.content.smoothstream.FragmentStreamRequestResult;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.downloading.CompositeDownloadTask;
import com.amazon.avod.content.smoothstream.downloading.DownloadTaskFactory;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.content.urlvending.ContentUrlSelector;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Common part of the content accessors: builds the session's download task on {@link #start}, serves fragments
 * from it and listens to its download events.
 */
public abstract class ContentAccessorBase implements ContentAccessor, DownloadEventsListener, ContentViewPersistence {
    /**
     * Answers whether secondary downloads are allowed and receives every buffer size change.
     */
    private final DownloadAvailabilityController mDownloadAvailabilityController;
    private final ContentManagementEventBus mEventBus;
    private final DownloadTaskFactory mDownloadTaskFactory;
    private final DownloadService mDownloadService;
    private final ContentUrlSelector mUrlSelector;

    /**
     * Both fields are set by start; the delegating methods other than stop and dispose dereference
     * mDownloadTask, so they must not be called before start.
     */
    protected ContentSessionContext mSessionContext;
    protected CompositeDownloadTask mDownloadTask;

    protected ContentAccessorBase(@Nonnull final DownloadAvailabilityController downloadAvailabilityController,
            @Nonnull final ContentManagementEventBus eventBus,
            @Nonnull final DownloadTaskFactory downloadTaskFactory,
            @Nonnull final DownloadService downloadService,
            @Nonnull final ContentUrlSelector urlSelector) {
        mDownloadAvailabilityController = Preconditions.checkNotNull(downloadAvailabilityController, "downloadAvailabilityController");
        mEventBus = Preconditions.checkNotNull(eventBus, "eventBus");
        mDownloadTaskFactory = Preconditions.checkNotNull(downloadTaskFactory, "downloadTaskFactory");
        mDownloadService = Preconditions.checkNotNull(downloadService, "downloadService");
        mUrlSelector = Preconditions.checkNotNull(urlSelector, "urlSelector");
    }

    @Override
    public void start(@Nonnull final ContentSessionContext context) throws ContentException {
        mSessionContext = Preconditions.checkNotNull(context, "context");
        // This object serves in both roles the factory takes, since the class implements the
        // events listener and the content view persistence.
        mDownloadTask = mDownloadTaskFactory.newDownloadTask(context, mUrlSelector, this, this);
        // The task is stored before it starts, so events it sends back during start already find
        // it.
        mDownloadTask.start();
    }

    @Override
    public void stop(final boolean fullStop) {
        if (mDownloadTask != null) {
            // Cancels the task whatever fullStop is; the task stays referenced, so a later dispose
            // still reaches it.
            mDownloadTask.cancel();
        }
    }

    @Override
    public void dispose() {
        if (mDownloadTask != null) {
            mDownloadTask.dispose();
        }
    }

    @Nullable
    @Override
    public FragmentStreamRequestResult getFragmentStream(@Nonnull final SmoothStreamingURI uri) throws ContentException {
        // No second argument is given to the task's request.
        return mDownloadTask.requestFragment(uri, null);
    }

    @Override
    public void releaseFragment(@Nonnull final FragmentStreamRequestResult fragment) {
        mDownloadTask.releaseFragment(fragment);
    }

    @Override
    public void notifyFragmentStreamCorrupt(@Nonnull final SmoothStreamingURI uri) {
        mDownloadTask.notifyFragmentCorrupt(uri);
    }

    @Override
    public void enableStream(@Nonnull final StreamType streamType) {
        mDownloadTask.enableTask(streamType);
    }

    @Override
    public void disableStream(@Nonnull final StreamType streamType) {
        mDownloadTask.disableTask(streamType);
    }

    @Override
    public void onContentContextChanged() {
        mDownloadTask.onContentContextChanged();
    }

    @Override
    public void notifyLivePointUpdated(final long livePointNanos) {
        mDownloadTask.notifyLivePointUpdated(livePointNanos);
    }

    @Override
    public long getFirstAvailableTimeInNanos(@Nullable final StreamType streamType) {
        return mDownloadTask.getFirstAvailableTimeInNanos(streamType);
    }

    @Override
    public long getLastAvailableTimeInNanos(@Nullable final StreamType streamType) {
        return mDownloadTask.getLastAvailableTimeInNanos(streamType);
    }

    @Override
    public long getLastAvailableTimeInNanos() {
        return getLastAvailableTimeInNanos(null);
    }

    @Override
    public long getDownloadedTimeAfterPositionInNanos(final long positionNanos) {
        return mDownloadTask.getDownloadedTimeAfterPositionInNanos(positionNanos);
    }

    @Override
    public boolean isFullyDownloadedFromNanos(final long positionNanos) {
        return mDownloadTask.isFullyDownloadedFromNanos(positionNanos);
    }

    @Override
    public long getRemainingNeededSizeInBytes() {
        return mDownloadTask.getRemainingNeededSizeInBytes();
    }

    @Override
    public long getTotalNeededSizeInBytes() {
        return mDownloadTask.getTotalNeededSizeInBytes();
    }

    @Override
    public int getAverageVideoBandwidthBps() {
        return mDownloadTask.getAverageVideoBandwidthBps();
    }

    @Override
    public boolean hasUpdatesForContentView() {
        return mDownloadTask.hasUpdatesForContentView();
    }

    @Override
    public boolean hasDownloadErrors() {
        return mDownloadTask.hasDownloadErrors();
    }

    @Override
    public boolean secondaryDownloadsAllowed() {
        // Comes from the availability controller, not the task, so it also works before start.
        return mDownloadAvailabilityController.secondaryDownloadsAllowed();
    }

    @Override
    public void onBufferFilled() {
    }

    @Override
    public void onBufferSizeChange(final long bufferSizeInNanos, final StreamIndex streamIndex, final boolean flag) {
        // The stream index is not used; the controller receives the download service with the
        // buffer size and flag.
        mDownloadAvailabilityController.onBufferSizeChange(mDownloadService, bufferSizeInNanos, flag);
    }

    @Override
    public void onFragmentDownloadRequested(final SmoothStreamingURI fragment) {
    }

    @Override
    public void onFragmentDownloadFinished(final ContentUrl contentUrl, final SmoothStreamingURI fragment,
            final DownloadStatistics downloadStatistics, final int tryCount) {
        // The selector learns of every successful download, init fragments included.
        mUrlSelector.notifyDownloadSuccess(downloadStatistics);
        // Init fragments get no downloaded event.
        if (!fragment.isInitFragment()) {
            postEvent(new ContentEventFragmentDownloaded(mSessionContext.getContent(), mSessionContext.getSessionType(),
                    FragmentInformationHolder.extractFragmentData(fragment, contentUrl, downloadStatistics), downloadStatistics,
                    mSessionContext.getHeuristics(), tryCount, mSessionContext.getSpecification().getContentType()));
        }
    }

    /**
     * Reports the error as retriable; subclasses decide when an error is fatal.
     */
    @Override
    public void onDownloadError(@Nullable final ContentUrl contentUrl, @Nullable final SmoothStreamingURI fragment,
            final ContentException exception, final int tryCount, @Nullable final Map<String, List<String>> headers) {
        // Every error is posted as retriable from here; a subclass that treats some errors as
        // fatal must override this method.
        postEvent(new RetriableContentEventError(mSessionContext.getContent(), mSessionContext.getSessionType(),
                exception, contentUrl, fragment, tryCount, headers));
    }

    protected void postEvent(@Nonnull final Object event) {
        mEventBus.postEvent(event);
    }

    @Nullable
    protected String getConsumptionId() {
        // The session id of the URL the selector currently uses.
        return mUrlSelector.getCurrentContentUrl().getSessionId();
    }
}
