package com.amazon.avod.media.ads.internal;

import com.amazon.avod.ads.api.AdBreakErrorCode;
import com.amazon.avod.ads.api.AdBreakInfo;
import com.amazon.avod.ads.api.AdInfo;
import com.amazon.avod.ads.api.AdInfoErrorCode;
import com.amazon.avod.ads.api.AdNetworkException;
import com.amazon.avod.ads.api.Duration;
import com.amazon.avod.util.DLog;

import java.net.URI;
import java.util.concurrent.ExecutorService;

/**
 * Helper class to send errors for {@link AdInfo} or {@link AdBreakInfo} instances.
 */
class AdErrorReporter {

	/**
	 * Constructs an AdErrorReporter instance
	 * @param adErrorReportExecutor The executor used to send ad info errors.
	 */
    AdErrorReporter(final ExecutorService adErrorReportExecutor) {
        // This class only submits work to the executor and never shuts it down.
        mExecutor = adErrorReportExecutor;
    }

    /**
     * Sends the provided error to the provided {@link AdBreakInfo} instance.
     * @param adBreakInfo The instance to send the error too.
     * @param errorCode The type of error to report.
     */
    void sendVmapError(final AdBreakInfo adBreakInfo, final AdBreakErrorCode errorCode) {
        // Runs asynchronously, so the caller is not blocked. A network failure is only logged and
        // never reaches the caller.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    DLog.logf("Sending AdBreak error: %s", errorCode);
                    // The second argument is always null from this reporter.
                    adBreakInfo.sendError(errorCode, null);
                } catch (final AdNetworkException e) {
                    DLog.exceptionf(e, String.format("Failure to send VMAP error of type %s", errorCode));
                }

            }
        });
    }

    /**
     * Sends the provided error to the provided {@link AdInfo} instance.
     * @param adInfo The instance to send the error too.
     * @param errorCode The type of error to report.
     */
    void sendError(final AdInfo adInfo, final AdInfoErrorCode errorCode) {
        // Delegates with a null play head and a null media URL.
        sendError(adInfo, errorCode, null, null);
    }

    /**
     * Sends the provided media url to the provided {@link AdInfo} instance.
     * @param adInfo The instance to send the error too.
     * @param errorCode The type of error to report.
     * @param mediaUrl The {@link URI} of the media.
     */
    void sendError(final AdInfo adInfo, final AdInfoErrorCode errorCode, final URI mediaUrl) {
        sendError(adInfo, errorCode, null, mediaUrl);
    }

    /**
     * Sends the provided error and playhead to the provided {@link AdInfo} instance.
     * @param adInfo The instance to send the error too.
     * @param errorCode The type of error to report.
     * @param playHead The {@link Duration} of the playheard.
     * @param mediaUrl The {@link URI} of the media.
     */
    void sendError(final AdInfo adInfo, final AdInfoErrorCode errorCode, final Duration playHead, final URI mediaUrl) {

        // The null check on adInfo runs inside the task, so a null adInfo is logged as a warning
        // instead of throwing on the caller's thread. Only AdNetworkException is caught; other
        // exceptions propagate to the executor.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (adInfo == null) {
                        DLog.warnf("AdInfo is null. Error: %s play head: %s uri: %s", errorCode, playHead, mediaUrl);
                    } else {
                        DLog.logf("Sending AdInfo error: %s play head: %s uri: %s", errorCode, playHead, mediaUrl);
                        adInfo.sendError(errorCode, playHead, mediaUrl);
                    }
                } catch (final AdNetworkException e) {
                    DLog.exceptionf(e, String.format("Failure to send VAST error of type: %s play head: %s uri: %s", errorCode, playHead, mediaUrl));
                }
            }
        });
    }

    private final ExecutorService mExecutor;
}
