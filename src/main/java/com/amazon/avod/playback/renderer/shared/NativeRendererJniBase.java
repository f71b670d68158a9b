package com.amazon.avod.playback.renderer.shared;

import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.util.DLog;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The Java side of a native renderer library. Subclasses bind the calls to their library; this
 * base holds what they share: the check that the loaded library is the version the Java code
 * expects, and the process-wide ownership of the native renderer, which only one renderer may hold
 * at a time.
 */
public abstract class NativeRendererJniBase {
    private static final AtomicBoolean sOwnershipTaken = new AtomicBoolean(false);

    /**
     * @return true if the caller now owns the native renderer; false if another renderer holds it.
     */
    public static boolean acquireOwnership() {
        return sOwnershipTaken.compareAndSet(false, true);
    }

    /**
     * Gives up the native renderer's ownership taken by {@link #acquireOwnership()}.
     */
    public static void releaseOwnership() {
        sOwnershipTaken.set(false);
    }

    /**
     * Fails when the loaded library does not report the version {@link #getExpectedLibraryVersion()}.
     *
     * @param libraryName the library's name, for the message
     */
    protected void checkNativeLibraryVersion(@Nonnull final String libraryName) throws PlaybackException {
        final String expected = getExpectedLibraryVersion();
        final String loaded;
        try {
            loaded = getNativeLibraryVersion();
        } catch (final UnsatisfiedLinkError e) {
            throw new PlaybackException(PlaybackException.PlaybackError.RENDERER_INITIALIZE_FAILED,
                    String.format("The native library %s is not loaded", libraryName), e);
        }
        if (!expected.equals(loaded)) {
            throw new PlaybackException(PlaybackException.PlaybackError.RENDERER_INITIALIZE_FAILED,
                    String.format("The native library %s is version %s, expected %s", libraryName, loaded, expected));
        }
        DLog.logf("Native library %s version %s (compiled %s)", libraryName, loaded, getNativeCodeCompileTime());
    }

    protected abstract String getNativeLibraryVersion();

    protected abstract String getNativeCodeCompileTime();

    protected abstract String getExpectedLibraryVersion();

    public abstract int createRenderer(long first, long second, int third, int fourth, boolean flag) throws PlaybackException;

    public abstract ByteBuffer allocateCyclicAudioBuffer(int size);

    public abstract ByteBuffer allocateCyclicVideoBuffer(int size);

    public abstract int getWritableAudioRegion(int size) throws PlaybackException;

    public abstract int getWritableVideoRegion(int size) throws PlaybackException;

    public abstract void queueSample(boolean isVideo, int encryptedRegionSize, int clearBytesSize, int requiredInitializationDataSize,
            int flags, long presentationTimeUS, long byteOffset, int subSamplesFlags) throws PlaybackException;

    public abstract void queueToSampleMetaDataList(@Nullable SampleMetadata metadata, boolean isVideo, int encryptedRegionSize,
            int clearBytesSize, int flags, long presentationTimeUS, long byteOffset, int subSamplesFlags) throws PlaybackException;

    public abstract void setEndOfStream();

    public abstract void setDrmHeader(byte[] drmHeader) throws PlaybackException;

    public abstract void waitForSetDrmHeader() throws PlaybackException;

    public abstract void resumeRenderer() throws PlaybackException;

    public abstract void pauseRenderer() throws PlaybackException;

    public abstract void flushRenderer() throws PlaybackException;

    public abstract void terminateRenderer();

    public abstract void setVideoRegion(int x, int y, int width, int height) throws PlaybackException;

    public abstract ByteBuffer getStatisticsBuffer();
}
