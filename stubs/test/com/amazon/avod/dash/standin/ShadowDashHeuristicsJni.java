// Stand-in for the native heuristics engine library (AIVHeuristics: DashHeuristicsJni's natives).
// On for every Robolectric run (src/test/resources/robolectric.properties).
package com.amazon.avod.dash.standin;

import com.amazon.avod.dash.DashHeuristicsJni;
import com.amazon.avod.dash.config.miyagi.HeuristicsConfig;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the native heuristics engine ({@link DashHeuristicsJni}'s natives), which a JVM
 * doesn't have: a plain engine, not adaptive. It reports the library version the class expects and
 * hands out engine handles; each engine runs its decisions on a thread of its own and reaches the
 * session only through the class's callbacks (by name, in the order the callbacks interface takes
 * its arguments). While resumed and not paused, a decision pass runs on every buffer change,
 * download report and resume: each registered stream with no download in flight gets its next
 * missing fragment, at one quality (the stream's highest bitrate); paused or released, a pass
 * under way asks nothing more, and a release returns once the engine's thread has stopped, so an
 * ended session is never asked. A download leaves flight when it is reported finished, failed,
 * cancelled or already present. Bandwidth and latency are the mean and standard deviation of the
 * successful downloads' reports (their times come in 100-ns units; bandwidth is answered in bytes
 * per second, latency in ms); the state is the bandwidth average and deviation, which a next
 * engine starts its bandwidth from. Stream handles and the playback state don't change its
 * decisions.
 */
@Implements(value = DashHeuristicsJni.class, isInAndroidSdk = false)
public class ShadowDashHeuristicsJni {
    private static final String LIBRARY_VERSION = "1.8";
    private static final int STATUS_SUCCESS = 0;
    private static final int STATUS_PART_SUCCESS = 1;
    private static final long NO_DOWNLOAD = -1;
    private static final long HUNDRED_NANOS_PER_SECOND = 10_000_000L;
    private static final int STATE_SIZE_BYTES = 2 * Long.BYTES;
    private static final long RELEASE_WAIT_SECONDS = 10;

    private static final Map<Long, Engine> sEngines = new ConcurrentHashMap<>();
    private static final AtomicLong sNextHandle = new AtomicLong(1);

    @RealObject
    private DashHeuristicsJni mRealObject;

    @Implementation
    protected String getNativeLibraryVersion() {
        return LIBRARY_VERSION;
    }

    @Implementation
    protected String getNativeCodeCompileTime() {
        return "test-side stand-in";
    }

    @Implementation
    protected long createHeuristics(final int algorithm, final HeuristicsConfig config, final long manifestHandle,
            final int numberOfStreams, final ByteBuffer heuristicsState, final int heuristicsStateLength) {
        final Engine engine = new Engine(mRealObject);
        if (heuristicsState != null && heuristicsStateLength >= STATE_SIZE_BYTES) {
            engine.mSavedBandwidth = heuristicsState.getLong(0);
        }
        final long handle = sNextHandle.getAndIncrement();
        sEngines.put(handle, engine);
        return handle;
    }

    @Implementation
    protected void release(final long heuristicsHandle) {
        final Engine engine = sEngines.remove(heuristicsHandle);
        if (engine != null) {
            // As the native engine, it makes no decision after its release: a decision under way
            // ends before this returns (the session then ends, its manifest too).
            engine.mResumed = false;
            engine.mThread.shutdownNow();
            try {
                engine.mThread.awaitTermination(RELEASE_WAIT_SECONDS, TimeUnit.SECONDS);
            } catch (final InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Implementation
    protected void setDashStreamIndex(final long heuristicsHandle, final int streamIndex, final int streamBehavior) {
        final Engine engine = engine(heuristicsHandle);
        synchronized (engine) {
            engine.mInFlight.putIfAbsent(streamIndex, NO_DOWNLOAD);
        }
    }

    @Implementation
    protected void resumeDashHeuristics(final long heuristicsHandle) {
        final Engine engine = engine(heuristicsHandle);
        engine.mResumed = true;
        engine.requestPass();
    }

    @Implementation
    protected float getVersionInfo(final long heuristicsHandle) {
        engine(heuristicsHandle);
        return Float.parseFloat(LIBRARY_VERSION);
    }

    @Implementation
    protected void pauseDashHeuristics(final long heuristicsHandle) {
        engine(heuristicsHandle).mResumed = false;
    }

    @Implementation
    protected long getBandwidthAverage(final long heuristicsHandle) {
        return engine(heuristicsHandle).bandwidth();
    }

    @Implementation
    protected void bufferStateChanged(final long heuristicsHandle) {
        engine(heuristicsHandle).requestPass();
    }

    @Implementation
    protected long getBandwidthStandardDeviation(final long heuristicsHandle) {
        return engine(heuristicsHandle).mBandwidth.deviation();
    }

    @Implementation
    protected void downloadPaused(final long heuristicsHandle) {
        engine(heuristicsHandle).mDownloadPaused = true;
    }

    @Implementation
    protected long getLatencyAverage(final long heuristicsHandle) {
        return engine(heuristicsHandle).mLatency.mean();
    }

    @Implementation
    protected void setDashStreamHandle(final long heuristicsHandle, final int streamIndex, final long streamHandle) {
        // The streams are read through the callbacks.
        engine(heuristicsHandle);
    }

    @Implementation
    protected long getLatencyStandardDeviation(final long heuristicsHandle) {
        return engine(heuristicsHandle).mLatency.deviation();
    }

    @Implementation
    protected void onPlaybackStateChange(final long heuristicsHandle, final int playbackState) {
        // A plain engine: the playback state doesn't change its decisions.
        engine(heuristicsHandle);
    }

    /** The session reports the download's handle, its time so far (100 ns), the bytes, the status and the size. */
    @Implementation
    protected void reportDownloadProgress(final long heuristicsHandle, final int streamIndex, final long downloadHandle,
            final long downloadTime, final long bytes, final int statusCode, final long size) {
        final Engine engine = engine(heuristicsHandle);
        if (statusCode == STATUS_PART_SUCCESS) {
            return;
        }
        // On the engine's thread, after the pass that started the download has noted its handle.
        engine.run(() -> {
            synchronized (engine) {
                if (engine.mInFlight.get(streamIndex) != null && engine.mInFlight.get(streamIndex) == downloadHandle) {
                    engine.mInFlight.put(streamIndex, NO_DOWNLOAD);
                }
            }
            if (statusCode == STATUS_SUCCESS && downloadTime > 0) {
                engine.mBandwidth.add(bytes * HUNDRED_NANOS_PER_SECOND / downloadTime);
                engine.mLatency.add(downloadTime / 10_000);
            }
            engine.pass();
        });
    }

    @Implementation
    protected ByteBuffer getHeuristicsState(final long heuristicsHandle) {
        final Engine engine = engine(heuristicsHandle);
        final ByteBuffer state = ByteBuffer.allocateDirect(STATE_SIZE_BYTES);
        state.putLong(engine.bandwidth()).putLong(engine.mBandwidth.deviation()).flip();
        return state;
    }

    @Implementation
    protected void downloadResumed(final long heuristicsHandle) {
        final Engine engine = engine(heuristicsHandle);
        engine.mDownloadPaused = false;
        engine.requestPass();
    }

    private static Engine engine(final long heuristicsHandle) {
        final Engine engine = sEngines.get(heuristicsHandle);
        if (engine == null) {
            throw new IllegalStateException("No heuristics engine for handle " + heuristicsHandle);
        }
        return engine;
    }

    /** Count, sum and sum of squares of samples. */
    private static final class Samples {
        private long mCount;
        private double mSum;
        private double mSquares;

        synchronized void add(final long sample) {
            mCount++;
            mSum += sample;
            mSquares += (double) sample * sample;
        }

        synchronized long mean() {
            return mCount == 0 ? 0 : (long) (mSum / mCount);
        }

        synchronized long deviation() {
            return mCount < 2 ? 0 : (long) Math.sqrt(Math.max(0, mSquares / mCount - (mSum / mCount) * (mSum / mCount)));
        }
    }

    /** One engine: its streams' downloads in flight (by stream index) and what it measured. */
    private static final class Engine {
        final DashHeuristicsJni mCallbacks;
        final ExecutorService mThread = Executors.newSingleThreadExecutor(runnable -> {
            final Thread thread = new Thread(runnable, "HeuristicsEngine");
            thread.setDaemon(true);
            return thread;
        });
        final Map<Integer, Long> mInFlight = new LinkedHashMap<>();
        final Samples mBandwidth = new Samples();
        final Samples mLatency = new Samples();
        volatile long mSavedBandwidth;
        volatile boolean mResumed;
        volatile boolean mDownloadPaused;

        Engine(final DashHeuristicsJni callbacks) {
            mCallbacks = callbacks;
        }

        /** Bytes per second: the measured mean, else the saved state's. */
        long bandwidth() {
            final long measured = mBandwidth.mean();
            return measured > 0 ? measured : mSavedBandwidth;
        }

        void requestPass() {
            run(this::pass);
        }

        void run(final Runnable decision) {
            try {
                mThread.execute(decision);
            } catch (final RejectedExecutionException released) {
                // Released: no more decisions.
            }
        }

        void pass() {
            if (!mResumed || mDownloadPaused) {
                return;
            }
            final Integer[] streams;
            synchronized (this) {
                streams = mInFlight.keySet().toArray(new Integer[0]);
            }
            for (final int stream : streams) {
                synchronized (this) {
                    if (mInFlight.get(stream) != NO_DOWNLOAD) {
                        continue;
                    }
                }
                // Paused or released in the middle of the pass: the session is not asked again.
                if (!mResumed) {
                    return;
                }
                final int fragment = callInt("missingFragmentCallback", stream, 0);
                if (fragment < 0 || !mResumed) {
                    continue;
                }
                int quality = 0;
                for (int i = callInt("fragmentQualityCountCallback", stream) - 1; i > 0; i--) {
                    if (callInt("fragmentBitrateCallback", stream, fragment, i)
                            > callInt("fragmentBitrateCallback", stream, fragment, quality)) {
                        quality = i;
                    }
                }
                final long duration = ReflectionHelpers.callInstanceMethod(mCallbacks, "fragmentDurationTimeCallback",
                        ClassParameter.from(int.class, stream), ClassParameter.from(int.class, fragment));
                final long download = ReflectionHelpers.callInstanceMethod(mCallbacks, "startDownloadCallback",
                        ClassParameter.from(int.class, stream), ClassParameter.from(int.class, fragment),
                        ClassParameter.from(int.class, quality), ClassParameter.from(long.class, duration),
                        ClassParameter.from(long.class, bandwidth()), ClassParameter.from(int.class, 0));
                if (download >= 0) {
                    synchronized (this) {
                        mInFlight.put(stream, download);
                    }
                }
            }
        }

        private int callInt(final String callback, final int... arguments) {
            final ClassParameter<?>[] parameters = new ClassParameter<?>[arguments.length];
            for (int i = 0; i < arguments.length; i++) {
                parameters[i] = ClassParameter.from(int.class, arguments[i]);
            }
            return ReflectionHelpers.<Integer>callInstanceMethod(mCallbacks, callback, parameters);
        }
    }
}
