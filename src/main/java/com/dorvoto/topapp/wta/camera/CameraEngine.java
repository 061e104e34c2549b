package com.dorvoto.topapp.wta.camera;

import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Owns the back camera and shows its preview on one surface. The camera is opened by start and
 * released by stop, so it is held only while the engine is on.
 */
public class CameraEngine {

    private static final String TAG = "CameraEngine";

    private final SurfaceHolder mHolder;
    private Camera mCamera;
    private boolean mOn;

    private CameraEngine(SurfaceHolder holder) {
        mHolder = holder;
    }

    public static CameraEngine New(SurfaceHolder holder) {
        return new CameraEngine(holder);
    }

    public boolean isOn() {
        return mOn;
    }

    public void start() {
        if (mOn) return;
        try {
            mCamera = Camera.open();
            // Camera.open returns null on devices without a back camera.
            if (mCamera == null) {
                Log.e(TAG, "No back camera to open");
                return;
            }
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
            mOn = true;
        } catch (IOException | RuntimeException e) {
            // The camera may be busy or the surface gone; the engine stays off and frees it.
            Log.e(TAG, "Could not start camera preview", e);
            release();
        }
    }

    public void stop() {
        if (mCamera != null) {
            try {
                mCamera.stopPreview();
            } catch (RuntimeException e) {
                Log.e(TAG, "Could not stop camera preview", e);
            }
        }
        release();
    }

    public void takeShot(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                         Camera.PictureCallback jpeg) {
        if (!mOn || mCamera == null) return;
        try {
            mCamera.takePicture(shutter, raw, jpeg);
        } catch (RuntimeException e) {
            // Thrown when a shot is already in progress or the preview has stopped.
            Log.e(TAG, "Could not take picture", e);
        }
    }

    private void release() {
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
        mOn = false;
    }
}
