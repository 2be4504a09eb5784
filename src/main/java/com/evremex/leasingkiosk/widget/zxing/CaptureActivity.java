/*
 * Scans a QR code with the camera. The camera opens only when the activity is resumed (the decode
 * thread exists) and the preview surface exists, whichever of the two happens last, and it asks
 * for the camera permission first if needed. Frames are requested one at a time with
 * setOneShotPreviewCallback. onPreviewFrame posts each frame to the decode thread, decode looks
 * for a code in its luminance plane, and a main-thread callback then either asks for the next
 * frame or beeps and finishes. closeCamera nulls mCamera, and that callback checks it, so results
 * arriving after pause are dropped.
 */
package com.evremex.leasingkiosk.widget.zxing;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.TypedValue;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.evremex.leasingkiosk.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.List;

/**
 * Scans a QR code with the camera. Preview frames are decoded one at a time on a background
 * thread; the first code found beeps and finishes with RESULT_OK and its text in "SCAN_RESULT".
 * Back finishes with RESULT_CANCELED.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String TAG = "CaptureActivity";

    /**
     * Created during construction on the main thread, so it posts decode results back to the main
     * looper.
     */
    private final Handler mMainHandler = new Handler();
    /**
     * Used only on the decode thread; it is reset after every frame.
     */
    private final QRCodeReader mReader = new QRCodeReader();
    private Camera mCamera;
    private SurfaceHolder mSurfaceHolder;
    /**
     * True between surfaceCreated and surfaceDestroyed; openCamera needs both this and a live
     * decode handler.
     */
    private boolean mHasSurface;
    private HandlerThread mDecodeThread;
    /**
     * Non-null only between onResume and onPause, so it also serves as the "resumed" flag.
     */
    private Handler mDecodeHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_capture);
        // Any finish before a scan, including Back, no camera or a refused permission, reports
        // RESULT_CANCELED.
        setResult(RESULT_CANCELED);

        // The viewfinder gets a transparent fill with a 3 dp white border.
        GradientDrawable frame = new GradientDrawable();
        frame.setColor(Color.TRANSPARENT);
        frame.setStroke((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
                getResources().getDisplayMetrics()), Color.WHITE);
        findViewById(R.id.viewfinder_view).setBackgroundDrawable(frame);

        mSurfaceHolder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
        mSurfaceHolder.addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh thread is started on every resume, because onPause quits the previous one.
        mDecodeThread = new HandlerThread("decode");
        mDecodeThread.start();
        mDecodeHandler = new Handler(mDecodeThread.getLooper());
        // If the surface survived the pause, the camera opens here; otherwise surfaceCreated opens
        // it.
        if (mHasSurface)
            openCamera();
    }

    @Override
    protected void onPause() {
        // The camera is released before the thread quits, so no new frames get posted to a dead
        // handler.
        closeCamera();
        mDecodeThread.quit();
        mDecodeThread = null;
        mDecodeHandler = null;
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHasSurface = true;
        // This covers a surface that appears after onResume; the mCamera check keeps an open
        // camera from being opened twice.
        if (mDecodeHandler != null && mCamera == null)
            openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHasSurface = false;
        closeCamera();
    }

    private void openCamera() {
        // The camera permission is asked for at run time; the answer comes to onRequestPermissionsResult.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] { Manifest.permission.CAMERA }, 0);
            return;
        }
        try {
            mCamera = Camera.open();
            // Camera.open() returns null when there is no back-facing camera, so camera index 0 is
            // tried next.
            if (mCamera == null && Camera.getNumberOfCameras() > 0)
                mCamera = Camera.open(0);
            if (mCamera == null) {
                // With no camera at all, the activity ends with the RESULT_CANCELED set in
                // onCreate.
                finish();
                return;
            }
            mCamera.setDisplayOrientation(getDisplayOrientation());
            Camera.Parameters parameters = mCamera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            // Continuous focus is set only when the device lists it; otherwise the default
            // parameters stay.
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                mCamera.setParameters(parameters);
            }
            mCamera.setPreviewDisplay(mSurfaceHolder);
            mCamera.startPreview();
            // Only one frame is delivered; the next is requested after that frame's decode
            // finishes, so frames never queue up.
            mCamera.setOneShotPreviewCallback(this);
        }
        catch (Exception e) {
            Log.e(TAG, "Camera could not be opened", e);
            // Releases a camera that opened but then failed partway through setup.
            closeCamera();
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, as when the request is interrupted, counts as a refusal and
        // finishes the activity.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The permission dialog may have outlasted the surface or the resume, so the same
            // conditions are checked again.
            if (mHasSurface && mDecodeHandler != null && mCamera == null)
                openCamera();
        }
        else
            finish();
    }

    private void closeCamera() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /** Rotation that shows the back camera's image upright for the current screen rotation. */
    private int getDisplayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(0, info);
        int degrees = 0;
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
        case Surface.ROTATION_90: degrees = 90; break;
        case Surface.ROTATION_180: degrees = 180; break;
        case Surface.ROTATION_270: degrees = 270; break;
        }
        // Front camera, whose image is mirrored: for example, orientation 270 at rotation 0 gives
        // (360 − 270) % 360 = 90.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            return (360 - (info.orientation + degrees) % 360) % 360;
        // Back camera: for example, orientation 90 at rotation 90 gives (90 − 90 + 360) % 360 = 0.
        return (info.orientation - degrees + 360) % 360;
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        // A frame arriving after onPause, or without data, is ignored, and no further frame is
        // requested from here.
        if (mDecodeHandler == null || data == null)
            return;
        // The size is read now and captured as finals, so the decode thread never touches the
        // Camera.
        Camera.Size size = camera.getParameters().getPreviewSize();
        final int width = size.width;
        final int height = size.height;
        mDecodeHandler.post(new Runnable() {
            @Override
            public void run() {
                decode(data, width, height);
            }
        });
    }

    /** Runs on the decode thread. NV21 frames start with the full-size luminance plane. */
    private void decode(byte[] data, int width, int height) {
        Result result = null;
        try {
            // The crop covers the whole frame from (0, 0) without mirroring, so only the first
            // width×height bytes (the luminance plane) are read.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            result = mReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
        }
        catch (ReaderException e) {
            // No code in this frame.
        }
        catch (IllegalArgumentException e) {
            // Logged and then handled like a frame without a code: the next frame is requested.
            Log.e(TAG, "Preview frame could not be read", e);
        }
        finally {
            // Runs on every path, so a failed attempt leaves no state behind for the next frame.
            mReader.reset();
        }

        // A null text means keep scanning.
        final String text = (result != null) ? result.getText() : null;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The camera was closed meanwhile. Nothing more is requested here, and a later
                // openCamera starts a new chain of one-shot frames.
                if (mCamera == null)
                    return;
                if (text != null)
                    handleResult(text);
                else
                    mCamera.setOneShotPreviewCallback(CaptureActivity.this);
            }
        });
    }

    private void handleResult(String text) {
        // If create returns null, the sound is skipped but the scan still finishes. The player
        // releases itself when playback completes.
        MediaPlayer player = MediaPlayer.create(this, R.raw.beep);
        if (player != null) {
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            player.start();
        }
        // The camera is closed before finish, so a decode result still in flight finds mCamera
        // null and does nothing.
        closeCamera();
        setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
        finish();
    }
}
