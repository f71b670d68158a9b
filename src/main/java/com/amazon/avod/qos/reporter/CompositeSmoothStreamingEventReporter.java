package com.amazon.avod.qos.reporter;

import com.amazon.avod.media.framework.event.EventDispatcher;
import com.amazon.avod.qos.metadata.DeliveryType;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The QoS reporters of one streamed playback or download, which share one reporter context: the playback reporter
 * (none for a download), the content management, licence acquisition and per-fragment reporters. The content
 * management and per-fragment reporters are bound as handlers to the session's event dispatchers and unbound by
 * {@link #releaseAll()}.
 */
public class CompositeSmoothStreamingEventReporter {
    private final PlaybackEventReporter mPlaybackEventReporter;
    private final ContentManagementEventReporter mContentManagementEventReporter;
    private final LicenseAcquisitionEventReporter mLicenseAcquisitionEventReporter;
    private final SmoothStreamingReporter mSmoothStreamingReporter;
    private final List<EventDispatcher> mBoundDispatchers = new ArrayList<>();

    public CompositeSmoothStreamingEventReporter(@Nullable final PlaybackEventReporter playbackEventReporter,
            @Nonnull final ContentManagementEventReporter contentManagementEventReporter,
            @Nonnull final LicenseAcquisitionEventReporter licenseAcquisitionEventReporter,
            @Nonnull final SmoothStreamingReporter smoothStreamingReporter) {
        mPlaybackEventReporter = playbackEventReporter;
        mContentManagementEventReporter = Preconditions.checkNotNull(contentManagementEventReporter, "contentManagementEventReporter");
        mLicenseAcquisitionEventReporter = Preconditions.checkNotNull(licenseAcquisitionEventReporter, "licenseAcquisitionEventReporter");
        mSmoothStreamingReporter = Preconditions.checkNotNull(smoothStreamingReporter, "smoothStreamingReporter");
    }

    /**
     * @return the playback reporter; null for a download.
     */
    @Nullable
    public PlaybackEventReporter getPlaybackEventReporter() {
        return mPlaybackEventReporter;
    }

    public void bindForPlayback(@Nonnull final EventDispatcher playbackEventTransport) {
        bind(playbackEventTransport);
    }

    public void bindForContentSession(@Nonnull final EventDispatcher contentEventDispatcher) {
        bind(contentEventDispatcher);
    }

    private synchronized void bind(@Nonnull final EventDispatcher dispatcher) {
        dispatcher.registerEventBusHandler(mContentManagementEventReporter);
        dispatcher.registerEventBusHandler(mSmoothStreamingReporter);
        mBoundDispatchers.add(dispatcher);
    }

    /**
     * The reporters share their context, so this sets the delivery type of all of them.
     */
    public void setDeliveryType(@Nonnull final DeliveryType deliveryType) {
        mContentManagementEventReporter.setDeliveryType(deliveryType);
    }

    public void setAudioLanguage(@Nonnull final String audioLanguage) {
        mContentManagementEventReporter.setAudioLanguage(audioLanguage);
    }

    /**
     * Unbinds the reporters from every dispatcher they were bound to.
     */
    public synchronized void releaseAll() {
        for (final EventDispatcher dispatcher : mBoundDispatchers) {
            dispatcher.unregisterEventBusHandler(mContentManagementEventReporter);
            dispatcher.unregisterEventBusHandler(mSmoothStreamingReporter);
        }
        mBoundDispatchers.clear();
    }
}
