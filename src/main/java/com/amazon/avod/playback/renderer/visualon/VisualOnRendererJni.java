/*
 * Java side of the JNI bridge to the VisualOn native renderer. initialize waits for the playback
 * native libraries, starts the native library and checks that its version is "9".
 * configureRenderer then works out a rendering mode and a library path from VisualOnRendererConfig
 * and passes them, with screen size, surface and buffer settings, to the native configure call,
 * followed by the analytics filter. configureDrm sets up software PlayReady and hands its paths to
 * native code. Samples go to native submitSample, and the rest of the renderer lifecycle, from
 * buffers to pause and flush, is made of native methods.
 */
package com.amazon.avod.playback.renderer.visualon;

import android.content.Context;
import android.os.Build;
import android.view.SurfaceView;

import com.amazon.avod.drm.playready.PlayReadyException;
import com.amazon.avod.drm.playready.SoftwarePlayReadyInitialization;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.framework.platform.DeviceConfiguration;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.media.playback.support.MutableRendererPerformanceData;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.capability.DeviceCapability;
import com.amazon.avod.playback.renderer.shared.NativeRendererJniBase;
import com.amazon.avod.playback.renderer.shared.SampleMetadata;
import com.amazon.avod.util.DLog;

import java.io.File;
import java.nio.ByteBuffer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A JNI interface used by {@link VisualOnRenderer} to interact with native code.
 */
public class VisualOnRendererJni extends NativeRendererJniBase
{
    // Private member data
    private final Context mContext;

    /**
     * Supplies the screen width and height sent to the native configure call.
     */
    private final DeviceConfiguration mDeviceConfiguration;
    private final FileSystem mFileSystem;
    private final VisualOnRendererConfig mRendererConfiguration;
    private final PlaybackNativeLibrariesLoader mNativeLibrariesLoader;
    /**
     * Written only by the library-loaded listener. It stays null until that callback runs and can
     * hold the loader's not-loaded marker.
     */
    private String mLibraryPath;

    private long mNativeContext; // accessed by native methods

    @SuppressWarnings("unused")
    private long mVideoBufferRef;
    @SuppressWarnings("unused")
    private long mAudioBufferRef;
    @SuppressWarnings("unused")
    private long mStatisticsBufferRef;


    /**
     * Public entry point; it uses the shared VisualOnRendererConfig.INSTANCE in place of an
     * injected configuration.
     */
    public VisualOnRendererJni(final Context context,
                            final DeviceConfiguration deviceConfiguration,
                            @Nonnull final FileSystem fileSystem,
                            @Nonnull final PlaybackNativeLibrariesLoader nativeLibrariesLoader) {
        this( context,
              deviceConfiguration,
              fileSystem,
              VisualOnRendererConfig.INSTANCE,
              nativeLibrariesLoader);
    }
    
    /* package */ VisualOnRendererJni(final Context context,
                                            final DeviceConfiguration deviceConfiguration,
                                            final FileSystem fileSystem,
                                            final VisualOnRendererConfig rendererConfiguration,
                                            final PlaybackNativeLibrariesLoader nativeLibrariesLoader)
    {
        // Registered before the fields are assigned. Whatever path the loader reports for
        // VisualOnNativeLibrary is stored here and read later by configureRenderer.
        nativeLibrariesLoader.addLibraryLoadedListener(
                VisualOnNativeLibrary.class, new PlaybackNativeLibrariesLoader.LibraryLoadedListener() {
                    @Override
                    public void onLibraryLoaded(@Nullable final String loadedLibraryPath) {
                        mLibraryPath = loadedLibraryPath;
                    }
                });
        mContext = context;
        mDeviceConfiguration = deviceConfiguration;
        mFileSystem = fileSystem;
        mRendererConfiguration = rendererConfiguration;
        mNativeLibrariesLoader = nativeLibrariesLoader;
    }

    public void initialize() throws PlaybackException {
        // If the libraries never finish loading, this throws RENDERER_INITIALIZE_FAILED before any
        // native method is called.
        if(!mNativeLibrariesLoader.waitForInitialization()) {
            throw new PlaybackException(PlaybackException.PlaybackError.RENDERER_INITIALIZE_FAILED,
                                        "Failed to load the playback native libraries!");
        }

        initNativeLibrary();

        // Compares the loaded library's version with getExpectedLibraryVersion through the
        // base-class check.
        checkNativeLibraryVersion("AIVVisualOnRenderer");
    }

    /**
     * Adapts the base-class signature to the three-argument native call. playbackId and isPrimary
     * are not passed on.
     */
    @Override
    public int createRenderer(long videoBufferRef,
                              long audioBufferRef,
                              int playbackId,
                              int rendererCallVersion,
                              boolean isPrimary) {
        // VisualOn does not expose a 'playback ID'.
        createRenderer(videoBufferRef, audioBufferRef, rendererCallVersion);

        // VisualOn does not have this concept, so a fixed renderer ID is returned.
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getExpectedLibraryVersion() {
        return "9";
    }

    public void configureRenderer(int displayLeft,
                                  int displayTop,
                                  int displayRight,
                                  int displayBottom,
                                  int rotation,
                                  boolean useSecureOutput,
                                  final SurfaceView surface,
                                  final VisualOnRendererType rendererType)
        throws PlaybackException
    {
        // Mode selection, with the defaults as an example: not blacklisted, general YUV off and
        // ARM64 flag on gives mode 1; turning the general YUV flag on gives mode 2; a blacklisted
        // model stays at 0.
        final int DefaultRenderingMode = 0;

        int renderingMode = DefaultRenderingMode;
        final String deviceModel = Build.MODEL;

        if(!mRendererConfiguration.isDeviceOnYuvRenderingBlacklist(deviceModel)) {
            if (mRendererConfiguration.getRenderingModeYuv()) {
                renderingMode = RendererMode.RENDERING_MODE_YUV;
            } else if (mRendererConfiguration.getRenderingModeYuvArm64AndroidL()) {
                renderingMode = RendererMode.RENDERING_MODE_YUV_AMR64_ANDROID_L;
            }
        }

        // A path equal by reference to the not-loaded marker becomes an empty string. A non-empty
        // path gets File.separator appended when it does not end in File.pathSeparator, so
        // "/data/lib" becomes "/data/lib/".
        String libraryPathToPass = mLibraryPath;
        if (libraryPathToPass == PlaybackNativeLibrariesLoader.NATIVE_LIBRARY_PATH_NOT_LOADED) {
            // No library path was loaded, so pass a blank path.
            libraryPathToPass = "";
        } else if (!libraryPathToPass.equals("") && !libraryPathToPass.endsWith(File.pathSeparator)) {
            //append the separator
            libraryPathToPass = libraryPathToPass + File.separator;
        }

        // The configured decoded-sample buffer size goes in as bufferZone, and the renderer type
        // is converted to its integer code.
        configureRenderer(displayLeft, displayTop, displayRight, displayBottom, rotation,
                mDeviceConfiguration.getScreenWidth(), mDeviceConfiguration.getScreenHeight(),
                mContext, surface, rendererType.getTypeAsInt(), mRendererConfiguration.getDecodedSampleBufferSize(),
                mRendererConfiguration.getEnableRunningAtHigherPriority(),
                renderingMode, libraryPathToPass);
        // Runs only after the native configure call has returned without throwing, and uses the
        // five analytics values from the config.
        setAnalyticsFilter( mRendererConfiguration.getReportTime(),
                            mRendererConfiguration.getSourceTimeThreshold(),
                            mRendererConfiguration.getDecodeTimeThreshold(),
                            mRendererConfiguration.getRenderTimeThreshold(),
                            mRendererConfiguration.getJitterTimeThreshold(),
                            mRendererConfiguration.getEnableCpuLoad());
    }

    /**
     * Any PlayReadyException from software PlayReady setup is wrapped in a PlaybackException. On
     * success, the PlayReady system directory and license store paths are passed to native
     * initializeDrm.
     */
    public void configureDrm()
        throws PlaybackException
    {
        final SoftwarePlayReadyInitialization pr;

        try {
            pr = SoftwarePlayReadyInitialization.initialize( mContext,
                                                             mFileSystem );
        } catch( final PlayReadyException exception ) {
            throw new PlaybackException( exception );
        }

        initializeDrm( pr.getSystemDirectoryPath(), pr.getLicenseStorePath() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void queueToSampleMetaDataList(SampleMetadata sampleMetadata, boolean isEncryptedSample, int sampleBufferOffset, int sampleSize,
                                          int sampleFlags, long presentationTimeUs, long decodeOnlyTimeUs, int rendererCallVersion)
            throws PlaybackException {
        // Intentionally a no-op for this renderer.
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void queueSample(boolean isEncryptedSample,
                            int sampleBufferOffset,
                            int sampleSize,
                            int sampleFlags,
                            int trackIndex,
                            long presentationTimeUs,
                            long decodeOnlyTimeUs,
                            int rendererCallVersion)
        throws PlaybackException
    {
        // Forwards every argument unchanged. Unlike queueToSampleMetaDataList, this is the path
        // that actually delivers sample data to native code.
        submitSample( isEncryptedSample, sampleBufferOffset, sampleSize,
                sampleFlags, trackIndex, presentationTimeUs, decodeOnlyTimeUs, rendererCallVersion);
    }

    /**
     * A VisualOnRendererException from native code is logged and swallowed. The caller then gets
     * back performanceData as native code left it, possibly not filled.
     */
    public void getPerformanceData( final MutableRendererPerformanceData performanceData ) {
        try{
            getPerformanceData(performanceData, mRendererConfiguration.getEnableMetricsLogging());
        }catch(final VisualOnRendererException e){
            DLog.warnf("Native exception %s is thrown. Ignoring it in the context of getPerformanceData call", e);
        }
    }

    // Rendering mode constants passed to the native renderer
    private static class RendererMode {

        /**
         * Integer codes sent to native configureRenderer. RENDERING_MODE_DEFAULT has the same
         * value as the local DefaultRenderingMode used in configureRenderer.
         */
        private static final int RENDERING_MODE_DEFAULT = 0;
        private static final int RENDERING_MODE_YUV_AMR64_ANDROID_L = 1;
        private static final int RENDERING_MODE_YUV = 2;
    }

    // Native Methods
    /**
     * Initialize native library.
     */
    private static native void initNativeLibrary();

    /**
     * Create the native renderer
     *
     *  @param videoBuffer Video buffer instance (a C++ instance, not a Java buffer!)
     *  @param audioBuffer Audio buffer instance (as above)
     *  @param rendererCallVersion The version of the Renderer API we will be dealing with
     */
    private native void createRenderer(long videoBuffer, long audioBuffer, int rendererCallVersion);

    @Override
    public native void terminateRenderer();

    @Override
    public native void flushRenderer() throws PlaybackException;

    @Override
    public native void pauseRenderer() throws PlaybackException;

    @Override
    public native void resumeRenderer() throws PlaybackException;

    @Override
    public native int getWritableVideoRegion(int allocationId) throws PlaybackException;

    @Override
    public native int getWritableAudioRegion(int allocationId) throws PlaybackException;

    /**
     * No native call is made at end of stream for this renderer.
     */
    @Override
    public void setEndOfStream() {}

    @Override
    public native void setDrmHeader(byte[] drmHeader) throws PlaybackException;

    @Override
    public native void waitForSetDrmHeader() throws PlaybackException;

    /**
     * Native code allocates the cyclic buffers and returns them as ByteBuffers sized by the
     * argument.
     */
    @Override
    public native ByteBuffer allocateCyclicAudioBuffer(int size);

    @Override
    public native ByteBuffer allocateCyclicVideoBuffer(int size);

    @Override
    public native ByteBuffer getStatisticsBuffer();

    private native void configureRenderer(int displayLeft, int displayTop, int displayRight, int displayBottom, int rotation,
                                          int displayWidth, int displayHeight, Context context, SurfaceView surface, int rendererType, int bufferZone,
                                          boolean enableHighPriorityRenderer, int renderingMode, String libraryPath) throws PlaybackException;

    /**
     * Static, so it can be called without a renderer instance.
     */
    public static native DeviceCapability getDeviceCapability();

    @Override
    protected native String getNativeLibraryVersion();

    @Override
    protected native String getNativeCodeCompileTime();

    /**
     * Called only from configureDrm, with the paths from software PlayReady setup.
     */
    private native void initializeDrm(String basePath, String storePath);

    /**
     * AIV calls into this native function to submit samples to the renderer.
     */
    public native void submitSample( boolean isEncryptedSample,
                                      int sampleBufferOffset,
                                      int sampleSize,
                                      int sampleFlags,
                                      int trackIndex,
                                      long presentationTimeUs,
                                      long decodeOnlyTimeUs,
                                      int rendererCallVersion)
        throws PlaybackException;

    public native void setPlaybackSpeed(float playbackSpeed);

    public native void getPerformanceData(MutableRendererPerformanceData datum, boolean enableMetricsLogging)
            throws VisualOnRendererException;

    /**
     * Argument order matches the call in configureRenderer: report time, the source, decode,
     * render and jitter thresholds, then the CPU-load flag.
     */
    public native void setAnalyticsFilter(int profileReportTime, int sourceTimeThreshold,
                                          int decodeTimeThreshold, int renderTimeThreshold,
                                          int jitterTimeThreshold, boolean cpuLoadTime)
        throws PlaybackException;

    @Override
    public native void setVideoRegion(int x, int y, int width, int height)
            throws PlaybackException;

    public native void setSoftkeyVisibilityChanged(int softkeyUpVisibility);

    public native void setView(SurfaceView surface);
}
