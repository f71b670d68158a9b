/*
 * Checks two screens: the camera and the web video player. The camera test asks the Navigation
 * module for the camera from the launcher and builds the camera screen from the intent the
 * launcher issued. It supplies the preview surface by hand, then for each of two frames selects
 * the frame, captures, and reads the JPEG written to that capture's gallery stream. Each capture
 * is checked for its header bytes, its centre colour against the frame's colour, and the MIME type
 * and name of the inserted row. The video test checks the page the WebView loaded and the playlist
 * length.
 */
package com.amazon.tahoe.react;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.ListView;

import com.amazon.tahoe.react.camera.CameraActivity;
import com.amazon.tahoe.react.modules.NavigationBridge;
import com.amazon.tahoe.react.youtube.YoutubeVideoPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayOutputStream;

import static com.amazon.tahoe.react.ScreenTestSupport.app;
import static com.amazon.tahoe.react.ScreenTestSupport.open;
import static com.amazon.tahoe.react.StartTestSupport.module;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The camera and the web video player screens. */
@RunWith(StartTestSupport.Runner.class)
public class DeviceScreensScreenTest {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the photo's pixels are drawn for real
    public void cameraSavesTheCapturedPictureAsJpegUnderTheChosenFrame() {
        // The camera permission is granted before the camera screen starts.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        // From the launcher, JS opens the camera by name through the React host's Navigation module.
        Activity launcher = Robolectric.buildActivity(FreeTimeReactActivity.class).setup().get();
        module(NavigationBridge.class).navigate("Camera", null);
        // Robolectric records the activity the launcher asked to start instead of running it, and
        // that same intent is used below to build the camera screen.
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), started.getComponent().getClassName());
        CameraActivity screen = Robolectric.buildActivity(CameraActivity.class, started).setup().get();
        ViewGroup preview = screen.findViewById(R.id.preview);
        // Gives the preview a size of 480 by 640, because no real window lays out the views here.
        preview.layout(0, 0, 480, 640);
        // The device makes the preview's surface; only then does the camera start.
        ShadowSurfaceView.FakeSurfaceHolder surface = shadowOf((SurfaceView) preview.getChildAt(0)).getFakeSurfaceHolder();
        // Every callback registered on the fake holder is told the surface now exists, as the
        // device would tell them.
        for (SurfaceHolder.Callback callback : surface.getCallbacks()) {
            callback.surfaceCreated(surface);
        }
        ViewGroup frames = screen.findViewById(R.id.backgroundImageHolder);
        // The frame at index i in the holder is expected to give the photo the colour
        // camera_frame_(i+1).
        int[] frameColours = {app().getColor(R.color.camera_frame_1), app().getColor(R.color.camera_frame_2)};

        ShadowContentResolver resolver = shadowOf(app().getContentResolver());
        for (int frame = 0; frame < frameColours.length; frame++) {
            // The gallery's storage: each picture lands in its own stream (the resolver's inserts are ids 1, 2).
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // Registered before the capture, at id frame + 1: 1 for the first frame and 2 for the
            // second, matching the ids the resolver gives its inserts.
            resolver.registerOutputStream(ContentUris.withAppendedId(
                    MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), frame + 1), jpeg);
            frames.getChildAt(frame).performClick();

            screen.findViewById(R.id.capture_btn).performClick();

            // The bytes 0xFF 0xD8 are the JPEG start-of-image marker.
            assertEquals((byte) 0xFF, jpeg.toByteArray()[0]);
            assertEquals((byte) 0xD8, jpeg.toByteArray()[1]);
            Bitmap photo = BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size());
            // Samples the centre pixel, where the chosen frame's colour is expected.
            int pixel = photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2);
            int expected = frameColours[frame];
            // JPEG keeps a solid colour to within a few steps per channel.
            assertTrue(Integer.toHexString(pixel), Math.abs(Color.red(pixel) - Color.red(expected)) < 12
                    && Math.abs(Color.green(pixel) - Color.green(expected)) < 12
                    && Math.abs(Color.blue(pixel) - Color.blue(expected)) < 12);
            // Insert statements are kept in order, so the index frame gives this capture's row.
            ContentValues saved = resolver.getInsertStatements().get(frame).getContentValues();
            assertEquals("image/jpeg", saved.getAsString(MediaStore.Images.Media.MIME_TYPE));
            assertTrue(saved.getAsString(MediaStore.Images.Media.DISPLAY_NAME).endsWith(".jpeg"));
        }
    }

    @Test
    public void webVideoPlayerLoadsThePlayerPageAndShowsThePlaylist() {
        YoutubeVideoPlayerActivity screen = open("WebVideoPlayer", null, YoutubeVideoPlayerActivity.class);
        // Idling lets the page load and the playlist adapter fill before the checks run.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("file:///android_asset/youtube_video_playback.html",
                shadowOf((android.webkit.WebView) screen.findViewById(R.id.video_webview)).getLastLoadedUrl());
        ListView playlist = screen.findViewById(R.id.video_playlist);
        // The playlist is expected to hold four entries.
        assertEquals(4, playlist.getAdapter().getCount());
    }
}
