// Stand-in for Play services vision's com.google.android.gms.vision.CameraSource (the camera device):
// there is no camera on this host, so a started source has a preview of a fixed size and a picture
// is a blank frame of that size encoded as JPEG.
package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Size;
import android.view.SurfaceHolder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class CameraSource {
    public static final int CAMERA_FACING_BACK = 0;
    public static final int CAMERA_FACING_FRONT = 1;

    private static final Size PREVIEW_SIZE = new Size(640, 480);

    private final Detector<?> detector;
    private int facing = CAMERA_FACING_BACK;
    private boolean started;

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    public interface ShutterCallback {
        void onShutter();
    }

    public interface PictureCallback {
        void onPictureTaken(byte[] data);
    }

    public CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        started = true;
        return this;
    }

    public void stop() {
        started = false;
    }

    public void release() {
        stop();
        detector.release();
    }

    public Size getPreviewSize() {
        return started ? PREVIEW_SIZE : null;
    }

    public int getCameraFacing() {
        return facing;
    }

    /** Takes a picture when the source is started; otherwise nothing happens. */
    public void takePicture(ShutterCallback shutter, PictureCallback jpeg) {
        if (!started) {
            return;
        }
        if (shutter != null) {
            shutter.onShutter();
        }
        Bitmap frame = Bitmap.createBitmap(PREVIEW_SIZE.getWidth(), PREVIEW_SIZE.getHeight(), Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
        jpeg.onPictureTaken(out.toByteArray());
    }

    public static class Builder {
        private final CameraSource source;

        public Builder(Context context, Detector<?> detector) {
            source = new CameraSource(detector);
        }

        public Builder setFacing(int facing) {
            source.facing = facing;
            return this;
        }

        public Builder setAutoFocusEnabled(boolean autoFocusEnabled) {
            return this;
        }

        public Builder setRequestedFps(float fps) {
            return this;
        }

        public CameraSource build() {
            return source;
        }
    }
}
