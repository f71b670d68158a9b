package com.amazon.avod.playback.smoothstream.diagnostics;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.amazon.avod.media.diagnostics.BaseDiagnosticsController;
import com.amazon.avod.media.diagnostics.DiagnosticsController;
import com.amazon.avod.media.framework.platform.DeviceConfiguration;
import com.google.common.annotations.VisibleForTesting;

import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * A controller for displaying diagnostic data for Playback Library.
 */
public class SmoothStreamingDiagnosticsController extends BaseDiagnosticsController {

    private final Context mContext;
    private final DeviceConfiguration mDeviceConfig;
    private final DiagnosticDataCollector mDataCollector;
    private GraphSurfaceView mGraphView;
    private SmoothStreamDiagnosticTextView mSmoothStreamingDiagnosticText;
    private CdnGraphView mCdnGraphView;
    private DiagnosticToastView mDiagnosticToastView;
    /**
     * Create an instance of {@link SmoothStreamingDiagnosticsController} around a particular
     * {@link DiagnosticDataCollector}.
     */
    public SmoothStreamingDiagnosticsController(@Nonnull final Context context, @Nonnull final DeviceConfiguration deviceConfig,
                                                @Nonnull final DiagnosticDataCollector dataCollector) {
        // The public constructor builds its own TextView from the context and passes it to the
        // base class as the anchor text view.
        this(context, deviceConfig, dataCollector, new TextView(context));
    }

    @VisibleForTesting
    SmoothStreamingDiagnosticsController(@Nonnull final Context context, @Nonnull final DeviceConfiguration deviceConfig,
                                         @Nonnull final DiagnosticDataCollector dataCollector, @Nonnull final TextView view) {
        // The null check is done inline because the super call must come first.
        super(checkNotNull(view, "textView"));

        mContext = checkNotNull(context, "context");
        mDeviceConfig = checkNotNull(deviceConfig, "deviceConfig");
        mDataCollector = checkNotNull(dataCollector, "dataCollector");
    }

    /**
     * Show the diagnostic graph by enabling its visibility.
     */
    @Override
    public void showDiagnosticGraph(final DiagnosticsController.BandwidthScale bandWidthScale, final boolean compactView) {
        // Without an anchor view there is nowhere to attach the graph, so the call returns before
        // the bandwidth scale is recorded.
        if (mAnchorView == null) {
            return;
        }

        // If the graph is already visible, creation is skipped and only the bandwidth scale below
        // is updated.
        if (!mDiagnosticGraphIsVisible) {
            // First time this method was called, lazily create the view
            if (mGraphView == null) {
                mGraphView = new GraphSurfaceView(mContext);
                // The graph is sized to the full screen dimensions that the device configuration
                // reports.
                mGraphView.init(mDeviceConfig.getScreenWidth(), mDeviceConfig.getScreenHeight(), compactView);
                mAnchorView.addView(mGraphView);
                // A view added later draws over views added earlier. These calls bring the text
                // overlay and the CDN graph back above the new graph, and invalidate makes the
                // anchor redraw with that order.
                if (mSmoothStreamingDiagnosticText != null) {
                    mSmoothStreamingDiagnosticText.bringToFront();
                    mAnchorView.invalidate();
                }
                if (mCdnGraphView != null) {
                    mCdnGraphView.bringToFront();
                    mAnchorView.invalidate();
                }

                // Inject the diagnostic data collector to the graph for updates
                mDataCollector.registerDiagnosticUpdateListener(mGraphView);
            }
            mGraphView.setVisibility(View.VISIBLE);
            mDiagnosticGraphIsVisible = true;
        }

        // The scale is applied on every call, so a repeat call while the graph is visible still
        // changes the scale.
        mBandwidthScale = bandWidthScale;
        mGraphView.setAxisScaleForBandWidth(mBandwidthScale);

    }

    /**
     * Hide the diagnostic graph by disabling its visibility.
     */
    @Override
    public void hideDiagnosticGraph() {
        if (mDiagnosticGraphIsVisible) {
            mGraphView.setVisibility(View.GONE);
            mDiagnosticGraphIsVisible = false;
            mDataCollector.unregisterDiagnosticUpdateListener(mGraphView);
            if (mAnchorView != null) {
                mAnchorView.removeView(mGraphView);
            }
            // Dropping the reference means the next show builds, adds and registers a new graph
            // view.
            mGraphView = null;
        }
        // The scale is cleared even when the graph was not visible.
        mBandwidthScale = null;
    }

    /**
     * Show the overlay with the player diagnostic info string.
     */
    @Override
    public void showDiagnosticInfoString() {
        // Repeat calls do nothing while the text is shown. Calls with no anchor view also do
        // nothing.
        if (mDiagnosticInfoStringEnabled || mAnchorView == null) {
            return;
        }

        // First time this method was called, lazily create the view
        if (mSmoothStreamingDiagnosticText == null) {
            mSmoothStreamingDiagnosticText = new SmoothStreamDiagnosticTextView(mContext);
            mAnchorView.addView(mSmoothStreamingDiagnosticText);

            // Inject the diagnostic data collector to the diagnostic view for updates
            mDataCollector.registerDiagnosticUpdateListener(mSmoothStreamingDiagnosticText);
        }
        // An existing text view is reused after a hide, so it is added and registered only once.
        mSmoothStreamingDiagnosticText.setVisibility(View.VISIBLE);
        mDiagnosticInfoStringEnabled = true;
    }

    @Override
    public void showDiagnosticToast() {
        // The toast view is only registered for updates and is never added to the anchor view. A
        // second call does nothing while one exists.
        if (mDiagnosticToastView == null) {
            mDiagnosticToastView = new DiagnosticToastView(mContext);
            mDataCollector.registerDiagnosticUpdateListener(mDiagnosticToastView);
        }
    }

    @Override
    public void hideDiagnosticToast() {
        if (mDiagnosticToastView != null) {
            mDataCollector.unregisterDiagnosticUpdateListener(mDiagnosticToastView);
            mDiagnosticToastView = null;

        }
    }

    /**
     * Hide the overlay with the player diagnostic info string.
     */
    @Override
    public void hideDiagnosticInfoString() {
        // Without an anchor the text view was never created, so this check also keeps the call
        // below from hitting null.
        if (!mDiagnosticInfoStringEnabled || mAnchorView == null) {
            return;
        }

        mSmoothStreamingDiagnosticText.setVisibility(View.GONE);
        mDiagnosticInfoStringEnabled = false;
    }

    /**
     * Show the diagnostic CDN graph by enabling its visibility.
     */
    @Override
    public void showDiagnosticCdnGraph() {
        if (mAnchorView == null) {
            return;
        }

        // First time this method was called, lazily create the view
        if (mCdnGraphView == null) {
            mCdnGraphView = new CdnGraphView(mContext);
            mCdnGraphView.init(mDeviceConfig.getScreenWidth(), mDeviceConfig.getScreenHeight());
            mAnchorView.addView(mCdnGraphView);

            // Inject the diagnostic data collector to the graph for updates
            mDataCollector.registerDiagnosticUpdateListener(mCdnGraphView);
            // Visibility is set only when the view is created. A later call while the view exists
            // changes nothing.
            mCdnGraphView.setVisibility(View.VISIBLE);
            mDiagnosticCdnGraphEnabled = true;
        }
    }

    /**
     * Hide the diagnostic CDN graph by disabling its visibility.
     */
    @Override
    public void hideDiagnosticCdnGraph() {
        if (mCdnGraphView != null) {
            mCdnGraphView.setVisibility(View.GONE);
            mDataCollector.unregisterDiagnosticUpdateListener(mCdnGraphView);
            if (mAnchorView != null) {
                mAnchorView.removeView(mCdnGraphView);
            }
            // Clearing the reference means the next show builds and registers a new CDN graph
            // view.
            mCdnGraphView = null;
            mDiagnosticCdnGraphEnabled = false;
        }
    }

    /**
     * Call to clean up the diagnostic controller.
     */
    @Override
    public void dispose() {
        // The base class is disposed first, then any views still referenced are removed from the
        // anchor. Nothing is removed when there is no anchor.
        super.dispose();

        if (mAnchorView != null) {
            if (mGraphView != null) {
                mAnchorView.removeView(mGraphView);
            }

            if (mSmoothStreamingDiagnosticText != null) {
                mAnchorView.removeView(mSmoothStreamingDiagnosticText);
            }

            if (mCdnGraphView != null) {
                mAnchorView.removeView(mCdnGraphView);
            }
        }
    }
}
