package com.amazon.avod.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;

import com.amazon.avod.sdk.internal.aidl.AivDownloadSdk;
import com.amazon.avod.sdk.internal.aidl.AivPlaybackSdk;
import com.amazon.avod.sdk.playback.PlaybackStateEventListener;
import com.amazon.avod.sdk.standin.StandInAivSdkService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Another app uses the client SDK against the video app's service (the stand-in in stubs/).
 */
@RunWith(RobolectricTestRunner.class)
public class AivSdkStandInServiceTest {
    /**
     * The fake install and every bound intent use this package, because the SDK addresses the
     * video app's services by setting this package on its intents.
     */
    private static final String AIV_PACKAGE = "com.amazon.avod";

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * A single worker thread keeps blocking SDK calls off the main thread, which must stay free
     * for idleMain to drain.
     */
    private final ExecutorService mOffMainThread = Executors.newSingleThreadExecutor();
    /**
     * Listeners append to this list in callback order, and the tests assert its exact contents.
     */
    private final List<String> mEvents = new ArrayList<>();
    private StandInAivSdkService mService;

    private final ConnectionListener mConnectionListener = new ConnectionListener() {
        @Override
        public void onServiceConnected() {
            mEvents.add("connected");
        }

        @Override
        public void onServiceDisconnected() {
            mEvents.add("disconnected");
        }
    };

    @Before
    public void installVideoApp() {
        final PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = AIV_PACKAGE;
        shadowOf(mApp.getPackageManager()).installPackage(packageInfo);
        mService = Robolectric.setupService(StandInAivSdkService.class);
        for (final Class<?> sdkInterface : new Class<?>[] {AivDownloadSdk.class, AivPlaybackSdk.class}) {
            final Intent intent = new Intent(sdkInterface.getName()).setPackage(AIV_PACKAGE);
            final ResolveInfo resolveInfo = new ResolveInfo();
            resolveInfo.serviceInfo = new ServiceInfo();
            resolveInfo.serviceInfo.packageName = AIV_PACKAGE;
            resolveInfo.serviceInfo.name = StandInAivSdkService.class.getName();
            shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(intent, resolveInfo);
            // The binder returned from onBind for this intent is what the client's bindService
            // receives.
            shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(AIV_PACKAGE, StandInAivSdkService.class.getName()), mService.onBind(intent));
        }
    }

    /**
     * The get call blocks the test thread until the call finishes, and rethrows any failure
     * wrapped in an ExecutionException.
     */
    private <T> T offMain(final Callable<T> call) throws Exception {
        return mOffMainThread.submit(call).get();
    }

    private void idleMain(final java.util.function.BooleanSupplier done) throws Exception {
        // lets the SDK's own threads work, running what they post to the main thread, until done
        for (int i = 0; i < 20 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void enqueuesQueriesAndRemovesADownload() throws Exception {
        final Downloads downloads = AmazonInstantVideo.getDownloads(mApp, mConnectionListener, new DownloadEventListener() {
            @Override
            public void onDownloadStateChanged(final String downloadKey, final DownloadState state, final int errorCode) {
                mEvents.add(downloadKey + " " + state);
            }

            @Override
            public void onDownloadProgressChange(final String downloadKey, final int progress) {
            }
        });
        assertTrue(downloads.connect());
        idleMain(() -> downloads.isConnected() && mEvents.contains("connected"));
        // With a condition that is never true, this always spends the full 20 rounds.
        idleMain(() -> false); // the event listener attaches on its own thread
        assertTrue(downloads.isConnected());

        final DownloadRequest request = new DownloadRequest.Builder("title-1", "owner-1", DownloadLocation.INTERNAL).build();
        final String key = offMain(() -> downloads.enqueue(request));
        final DownloadStatus status = offMain(() -> downloads.query(key)).iterator().next();
        assertEquals(DownloadState.QUEUED, status.getState());
        // One known key and one unknown key are removed, but only the first returned element is
        // checked, so the result for the unknown key is not asserted.
        assertEquals(Collections.singletonList(key), offMain(() -> downloads.remove(key, "no-such-key")).subList(0, 1));
        idleMain(() -> mEvents.size() >= 3);
        // Exactly three events must arrive: the connect, QUEUED from enqueue, then DELETED from
        // remove.
        assertEquals(List.of("connected", key + " QUEUED", key + " DELETED"), mEvents);
    }

    @Test
    public void asksForPlaybackAndHearsItsState() throws Exception {
        final AivPlayback playback = AmazonInstantVideo.getPlayback(mApp, mConnectionListener);
        assertTrue(playback.connect());
        idleMain(() -> mEvents.contains("connected"));
        // The listener is attached only after the connected event has been seen.
        playback.attachPlaybackStateEventListener(new PlaybackStateEventListener() {
            @Override
            public void onPlaybackStateChange(final String state, final String asin, final long position, final long duration) {
                mEvents.add(state + " " + asin);
            }
        });
        playback.play("title-2", Constants.VideoMaterialType.Feature).start();
        idleMain(() -> !mService.getPlayRequests().isEmpty() && mEvents.size() >= 2);

        final Bundle playRequest = mService.getPlayRequests().get(0);
        // The material type enum travels in the bundle as its name, and the SDK source is the
        // calling app's package name.
        assertEquals("Feature", playRequest.getString(ParameterKeys.AIV_BUNDLE_VIDEO_MATERIAL_TYPE));
        assertEquals(mApp.getPackageName(), playRequest.getString(ParameterKeys.EXTRA_SDK_SOURCE));
        assertEquals(List.of("connected", "STARTED title-2"), mEvents);
    }
}
