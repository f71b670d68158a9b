/*
 * Keeps recent manifests and uploads them through a ManifestUploader after a parse failure. For
 * live streams with upload-all on, it also uploads on each continuous trigger. Public calls take a
 * shared mutex, update the DAI and multi-period flags of the latest manifest, and schedule work on
 * a one-thread executor that decodes, queues and uploads. Each manifest is expected to get capture
 * first, then captureParsedData or uploadFromException. A sliding-window event tracker limits
 * continuous triggers. An evicting queue holds history between uploads, and shutdown disables
 * capture and stops the executor.
 */
package com.amazon.avod.content.smoothstream.manifest.acquisition;

import android.os.Environment;

import com.amazon.avod.config.HttpClientConfig;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.util.SlidingWindowEventTracker;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.threading.ScheduledExecutorBuilder;
import com.amazon.avod.util.BetaConfig;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Preconditions;
import com.google.common.collect.EvictingQueue;
import com.google.common.collect.Lists;
import com.google.common.io.Closer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ManifestCapturer implements ManifestCapturerInterface {
    private final ManifestUploader mManifestUploader;
    private final ScheduledExecutorService mManifestCapturerExecutorService;
    private final SlidingWindowEventTracker mSlidingWindowEventTracker;
    private final HttpClientConfig mHttpClientConfig;
    private final ManifestCapturerConfig mManifestCapturerConfig;
    /**
     * True only for live streams with the upload-all setting on. In that case every continuous
     * trigger uploads the queue, not only exceptions.
     */
    private final boolean mUploadAllManifests;

    /**
     * Cleared by shutdown. Once false, capture and uploadInternal return without scheduling
     * anything.
     */
    private boolean mIsEnabled;
    private final Object mManifestCapturerMutex;
    /**
     * Set only by tasks on the capturer executor and read by later upload tasks on it.
     */
    private PostManifestPayload mLatestManifest;
    private boolean mIsLatestManifestIsDAI = false;
    private boolean mIsLatestManifestIsMultiPeriod = false;

    /**
     * Holds at most maxHistoricalManifestsToUpload payloads, and adding past that evicts the
     * oldest. For example, with a limit of 3 and four manifests queued, only the newest three are
     * uploaded.
     */
    final EvictingQueue<PostManifestPayload> mManifests;

    /** File on external storage that receives the latest manifest when logging is enabled. */
    private static final String MANIFEST_LOG_FILE = "LatestManifestXml.txt";

    ManifestCapturer(@Nonnull final ManifestUploader manifestUploader,
                     final int maxHistoricalManifestsToUpload,
                     final boolean enabled,
                     @Nonnull final ScheduledExecutorService scheduledExecutorService,
                     @Nonnull final SlidingWindowEventTracker slidingWindowEventTracker,
                     @Nonnull final HttpClientConfig httpClientConfig,
                     @Nonnull final ManifestCapturerConfig config,
                     @Nonnull final VideoSpecification videoSpecification) {

        this.mManifestUploader = Preconditions.checkNotNull(manifestUploader, "manifestUploader");
        this.mManifestCapturerExecutorService = Preconditions.checkNotNull(scheduledExecutorService, "scheduledExecutorService");
        this.mSlidingWindowEventTracker = Preconditions.checkNotNull(slidingWindowEventTracker, "slidingWindowEventTracker");
        // EvictingQueue.create rejects a negative size, so a negative configured limit fails
        // construction.
        this.mManifests = EvictingQueue.create(maxHistoricalManifestsToUpload);
        this.mIsEnabled = enabled;
        this.mHttpClientConfig = Preconditions.checkNotNull(httpClientConfig, "httpClientConfig");
        this.mManifestCapturerMutex = new Object();
        this.mManifestCapturerConfig = Preconditions.checkNotNull(config, "manifestCapturerConfig");
        this.mUploadAllManifests = Preconditions.checkNotNull(videoSpecification, "videoSpecification").isLiveStream() &&
                                   mManifestCapturerConfig.uploadAllManifestsEnabledViaBetaOrWeblab(BetaConfig.getInstance());
    }

    public ManifestCapturer(@Nonnull final ManifestUploader manifestUploader,
                            @Nonnull final VideoSpecification videoSpecification) {
        // Defaults come from ManifestCapturerConfig. The executor has one thread, so decode and
        // upload tasks never run at the same time as each other.
        this(manifestUploader,
            ManifestCapturerConfig.INSTANCE.getMaxHistoricalManifestsToUpload(),
            ManifestCapturerConfig.INSTANCE.isManifestCaptureEnabled(),
            ScheduledExecutorBuilder.newBuilderFor("ManifestCapturer").withFixedThreadPoolSize(1).withProfilerTraceLevel(Profiler.TraceLevel.DEBUG).build(),
            new SlidingWindowEventTracker(ManifestCapturerConfig.INSTANCE.getManifestCaptureTimeWindow(), 1),
            HttpClientConfig.getInstance(),
            ManifestCapturerConfig.INSTANCE,
            videoSpecification);
    }

    @Override
    public void capture(final long msSinceEpoch,
                        @Nonnull final ByteBuffer manifest,
                        @Nullable final String consumptionId,
                        final String deviceId,
                        @Nonnull final String url,
                        final boolean isDAI) {

        synchronized (mManifestCapturerMutex) {
            // A disabled capturer drops the manifest without logging.
            if (!mIsEnabled) {
                return;
            }

            Preconditions.checkNotNull(url, "url");
            Preconditions.checkNotNull(manifest, "manifest");
            // Flags are reset on each capture. Multi-period stays false until captureParsedData
            // reports the parse result.
            mIsLatestManifestIsDAI = isDAI;
            mIsLatestManifestIsMultiPeriod = false;

            /* Decode and store the manifest on the capturer thread */
            mManifestCapturerExecutorService.schedule(new Runnable() {
                @Override
                public void run() {

                    String manifestString;

                    try {
                        // Decoding advances the buffer's position, which is why callers pass their
                        // own slice.
                        manifestString = Charset.forName("UTF-8").decode(manifest).toString();

                        if(mHttpClientConfig.getEnableLatestManifestLogging()){
                            logManifest(String.format("%s%n%s", url, manifestString));
                        }
                    } catch (final Exception e) {
                        // On a decode failure an empty body is still recorded, so a later upload
                        // still carries the timestamp, IDs and URL.
                        manifestString = "";
                        DLog.exceptionf(e, "Error decoding manifest XML");
                    }

                    // Replaces the previous latest manifest. It enters the upload queue only when
                    // an uploadInternal task runs.
                    mLatestManifest = PostManifestPayload.generate(msSinceEpoch,
                            manifestString,
                            consumptionId,
                            deviceId,
                            url);
                }
            }, 0L, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void captureParsedData(final boolean isMultiPeriod) {

        synchronized (mManifestCapturerMutex) {
            mIsLatestManifestIsMultiPeriod = isMultiPeriod;

            // Before the sliding window event tracker limit is breached, we capture each
            // of the manifest for future upload.
            if (!mSlidingWindowEventTracker.isEventCountGreaterThanOrEqualToThreshold()) {
                // The event is recorded before the upload is tried. Once the tracker reports the
                // threshold reached, later calls skip the continuous upload but still record the
                // multi-period flag.
                mSlidingWindowEventTracker.recordEvent(TimeSpan.now());

                uploadFromContinuousTimeout();
            }
        }
    }

    @Override
    public void uploadFromException(@Nonnull final Exception exceptionTriggeringUpload) {
        synchronized (mManifestCapturerMutex) {
            Preconditions2.checkNotNullWeakly(exceptionTriggeringUpload, "exceptionTriggeringUpload");
            // Whether the config allows an exception upload depends on the latest manifest's kind;
            // live-linear means neither DAI nor multi-period.
            if (mManifestCapturerConfig.isExceptionUploadEnabled(
                    latestManifestIsLiveLinear(),
                    latestManifestIsMultiPeriod(),
                    latestManifestIsDAI())) {
                uploadInternal(exceptionTriggeringUpload);
            }
        }
    }

    @Override
    public void uploadFromContinuousTimeout() {
        synchronized (mManifestCapturerMutex) {
            if (mManifestCapturerConfig.isContinuousUploadEnabled(
                    latestManifestIsLiveLinear(),
                    latestManifestIsMultiPeriod(),
                    latestManifestIsDAI())) {
                // A null exception means the manifest is always queued but is sent at once only in
                // upload-all mode.
                uploadInternal(null);
            }
        }
    }

    private void uploadInternal(@Nullable final Exception exceptionTriggeringUpload) {
        synchronized (mManifestCapturerMutex) {
            if (!mIsEnabled) {
                return;
            }

            /* Queue and upload the captured manifests on the capturer thread */
            mManifestCapturerExecutorService.schedule(new Runnable() {
                @Override
                public void run() {
                    // With no captured manifest nothing is queued, but an exception still flushes
                    // any history already in the queue.
                    if (ManifestCapturer.this.mLatestManifest != null) {
                        if (exceptionTriggeringUpload != null) {
                            ManifestCapturer.this.mLatestManifest.setException(exceptionTriggeringUpload);
                        }
                        ManifestCapturer.this.mManifests.add(ManifestCapturer.this.mLatestManifest);
                    } else if (exceptionTriggeringUpload != null) {
                        DLog.exceptionf(exceptionTriggeringUpload, "Tried to upload manifest for this exception but there is no manifest captured");
                    }

                    // Exceptions always flush the queue. Continuous triggers flush it only in
                    // upload-all mode; otherwise the queue keeps filling up to its capacity.
                    if (exceptionTriggeringUpload != null || ManifestCapturer.this.mUploadAllManifests) {
                        // A copy is passed, so clearing the queue right after does not empty the
                        // list the uploader received.
                        ManifestCapturer.this.mManifestUploader.upload(Lists.newArrayList(ManifestCapturer.this.mManifests));
                        ManifestCapturer.this.mManifests.clear();
                    }
                }
            }, 0L, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void shutdown() {
        synchronized (mManifestCapturerMutex) {
            // The flag is cleared under the mutex before the executor stops, so capture and
            // uploadInternal cannot schedule onto a shut-down executor afterwards.
            mIsEnabled = false;
            mManifestCapturerExecutorService.shutdown();
        }
    }

    /**
     * @param data Data to be parsed as a String and written into a file
     */
    private void logManifest(@Nullable final String data) {
        if (!mIsEnabled) {
            return;
        }

        if (data != null) {
            // Closer closes the stream in the finally whether or not the write failed.
            final Closer closeableManager = Closer.create();
            try {
                // The file is opened without append, so each write replaces it and it holds only
                // the latest URL and manifest.
                final FileOutputStream fileOutputStream = closeableManager.register(new FileOutputStream(new File(Environment.getExternalStorageDirectory()
                        .getAbsolutePath(), MANIFEST_LOG_FILE)));
                fileOutputStream.write(data.getBytes("UTF-8"));
            } catch (final IOException e) {
                DLog.errorf("Fail to log manifest to local storage. Error: %s", e.getMessage());
            } finally {
                try {
                    closeableManager.close();
                } catch (final IOException e) {
                    DLog.logf("Could not close instance of FileOutputStream: %s", e);
                }
            }
        }
    }

    private boolean latestManifestIsDAI() {
        return mIsLatestManifestIsDAI;
    }

    private boolean latestManifestIsMultiPeriod() {
        return mIsLatestManifestIsMultiPeriod;
    }

    private boolean latestManifestIsLiveLinear() {
        // Live-linear is derived, not stored: a manifest that is neither DAI nor multi-period.
        return !latestManifestIsDAI() && !latestManifestIsMultiPeriod();
    }
}
