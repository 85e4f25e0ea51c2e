// Stand-in for Google Play services' Mobile Vision com.google.android.gms.vision.CameraSource, not the real
// library: the device's camera. The picture it "sees" is the image file named by the system property
// "standin.camera.image" (none set: it sees nothing), read again for every frame so the picture can change
// while the camera runs. From start() until stop()/release() it hands a frame to the detector on the main
// looper right away and then every 100 ms.
package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.IOException;

public class CameraSource {

    public static final String IMAGE_PROPERTY = "standin.camera.image";
    private static final long FRAME_INTERVAL_MILLISECONDS = 100;

    public static class Builder {
        private final Detector<?> detector;

        public Builder(Context context, Detector<?> detector) {
            if (context == null) {
                throw new IllegalArgumentException("No context supplied.");
            }
            if (detector == null) {
                throw new IllegalArgumentException("No detector supplied.");
            }
            this.detector = detector;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            if (width <= 0 || height <= 0) {
                throw new IllegalArgumentException("Invalid preview size: " + width + "x" + height);
            }
            return this;
        }

        public Builder setAutoFocusEnabled(boolean autoFocusEnabled) {
            return this;
        }

        public CameraSource build() {
            return new CameraSource(detector);
        }
    }

    private final Detector<?> detector;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean running = false;
    private String picturePath;
    private long pictureLastModified;
    private Bitmap picture;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            try {
                detector.receiveFrame(takePicture());
            } catch (RuntimeException e) {
                Log.e("CameraSource", "Exception thrown from receiver.", e);
            }
            if (running) {
                mainHandler.postDelayed(this, FRAME_INTERVAL_MILLISECONDS);
            }
        }
    };

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    public CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        if (!running) {
            running = true;
            mainHandler.post(frame);
        }
        return this;
    }

    public void stop() {
        running = false;
        mainHandler.removeCallbacks(frame);
    }

    public void release() {
        stop();
        detector.release();
    }

    // The file is decoded again only when it is another file or has changed since the last frame.
    private Bitmap takePicture() {
        String path = System.getProperty(IMAGE_PROPERTY);
        File file = (path == null || path.isEmpty()) ? null : new File(path);
        if (file == null || !file.isFile()) {
            picturePath = null;
            picture = null;
            return null;
        }
        if (!path.equals(picturePath) || file.lastModified() != pictureLastModified) {
            picturePath = path;
            pictureLastModified = file.lastModified();
            picture = BitmapFactory.decodeFile(path);
        }
        return picture;
    }
}
