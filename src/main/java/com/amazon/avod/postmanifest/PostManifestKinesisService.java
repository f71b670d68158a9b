/*
 * Queues post-manifest payloads into a local Kinesis Firehose recorder and later pushes them to
 * one of two delivery streams, doing all recorder work on a background executor. saveRecord drops
 * payloads that are empty, too large, or that arrive while the sliding-window tracker is at its
 * threshold, and schedules the rest. submitAllRecords schedules the upload of everything stored.
 * One eagerly created instance owns the recorder, executor and tracker.
 */
package com.amazon.avod.postmanifest;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestCapturerConfig;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.playback.util.SlidingWindowEventTracker;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.threading.ScheduledExecutorBuilder;
import com.amazon.avod.util.BetaConfig;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.DataUnit;
import com.amazon.avod.util.Preconditions2;
import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.internal.StaticCredentialsProvider;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisFirehoseRecorder;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorderConfig;
import com.amazonaws.regions.Regions;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

public class PostManifestKinesisService {
    private static final String KINESIS_FOLDER = "postmanifest_kinesis";
    /**
     * Created during static initialization before STREAM_NAMES is assigned, so the constructor
     * must not read STREAM_NAMES; that map is only read inside tasks that run later.
     */
    private static final PostManifestKinesisService INSTANCE = new
    PostManifestKinesisService();
    private static final ImmutableMap<PostManifestKinesisStreamType, String> STREAM_NAMES =
        ImmutableMap.of(PostManifestKinesisStreamType.MANIFESTS, ManifestCapturerConfig.INSTANCE.getFirehoseManifestsDatastreamName(),
                PostManifestKinesisStreamType.LOGS, ManifestCapturerConfig.INSTANCE.getFirehoseLogsDatastreamName());
    @Nonnull
    private final KinesisFirehoseRecorder mKenesisRecorder;
    @Nonnull
    private final ScheduledExecutorService mKenesisService;
    @Nonnull
    private SlidingWindowEventTracker mSlidingWindowEventTracker;

    private PostManifestKinesisService() {
        // Recorder storage lives under the general file directory; a failed mkdirs is only logged
        // and construction continues.
        File dir = new File(StorageHelper.getInstance().getGeneralFileDir(), KINESIS_FOLDER);
        if (!dir.exists() && !dir.mkdirs()) {
            DLog.errorf("Failed to create directory at: %s", dir.getAbsolutePath());
        }
        // Local storage for pending records is capped at one megabyte.
        final KinesisRecorderConfig config = new KinesisRecorderConfig().withMaxStorageSize(
                DataUnit.MEGABYTES.toBytes(1.0f));
        BasicAWSCredentials creds = new BasicAWSCredentials("", "");
        // The configured key and secret replace the initial credentials only when the service
        // switch and the beta-or-weblab check are both on.
        if (ManifestCapturerConfig.INSTANCE.getKinesisServiceEnabled() &&
            ManifestCapturerConfig.INSTANCE.getKinesisEnabledViaBetaOrWeblab(BetaConfig.getInstance())) {
            creds = new BasicAWSCredentials(ManifestCapturerConfig.INSTANCE.getKinesisAccessKey(), ManifestCapturerConfig.INSTANCE.getKinesisAccessSecret());
        }
        mKenesisRecorder = new KinesisFirehoseRecorder(dir,
                Regions.US_WEST_2,
                new StaticCredentialsProvider(creds),
                config);

        final int numThreads = 1;
        mKenesisService = ScheduledExecutorBuilder.newBuilderFor("PostManifestKinesisService")
                .withFixedThreadPoolSize(numThreads)
                .withProfilerTraceLevel(Profiler.TraceLevel.DEBUG)
                .build();

        mSlidingWindowEventTracker = new SlidingWindowEventTracker(ManifestCapturerConfig.INSTANCE.getKinesisPostTimeWindow(), 10);
    }

    public void saveRecord(@Nonnull final String data, PostManifestKinesisStreamType type) {
        Preconditions.checkNotNull(data, "data");

        // Length is counted in chars; for example, with a configured maximum of 1000, lengths 1 to
        // 999 pass, while 0 and anything of 1000 or more are dropped.
        if (data.length() <= 0 || data.length() >= ManifestCapturerConfig.INSTANCE.getMaxBytesPerKinesisRecord()) {
            DLog.logf("PostManifest: rejected payload due to size: %d", data.length());
            return;
        }

        // The event is recorded only after the threshold check passes, so rejected payloads do not
        // count toward the window.
        if (!mSlidingWindowEventTracker.isEventCountGreaterThanOrEqualToThreshold()) {
            mSlidingWindowEventTracker.recordEvent(TimeSpan.now());
            DLog.logf("PostManifest: accepted payload.");
            mKenesisService.schedule(new Runnable() {
                @Override
                public void run() {
                    // Asserts that the task is running on the executor thread and not on the main
                    // thread.
                    Preconditions2.checkNotMainThread();
                    try {
                            // The trailing newline keeps records separable once Firehose
                            // concatenates them; the stream name is picked by type.
                            mKenesisRecorder.saveRecord(data + '\n', STREAM_NAMES.get(type));
                    } catch (final AmazonClientException exception) {
                        // Client errors are logged, and the payload is not retried here.
                        DLog.errorf("Error in saveRecord: %s", exception.getMessage());
                    }
                }
            }, 0, TimeUnit.MILLISECONDS);
        } else {
            DLog.logf("PostManifest: rejected payload due to overreporting.");
        }
    }

    public void submitAllRecords() {
        // Runs on the same executor as the queued saves rather than on the caller's thread, with
        // the same log-only handling of client errors.
        mKenesisService.schedule(new Runnable() {
            @Override
            public void run() {
                Preconditions2.checkNotMainThread();
                try {
                    mKenesisRecorder.submitAllRecords();
                } catch (final AmazonClientException exception) {
                    DLog.errorf("Error in submitAllRecords: %s", exception.getMessage());
                }
            }
        }, 0, TimeUnit.MILLISECONDS);
    }

    public static PostManifestKinesisService getInstance() {
        return INSTANCE;
    }

    public enum PostManifestKinesisStreamType {
        MANIFESTS,
        LOGS
    }
}
