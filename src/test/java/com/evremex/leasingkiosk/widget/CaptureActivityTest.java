/*
 * Drives the zxing CaptureActivity under Robolectric. The test registers a camera, grants the
 * camera permission, starts the activity and creates its preview surface. It then pushes one NV21
 * preview frame containing a QR code through the activity's own camera, and expects the activity
 * to finish with RESULT_OK and the encoded text in the SCAN_RESULT extra.
 */
package com.evremex.leasingkiosk.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceView;

import com.evremex.leasingkiosk.Kiosk;
import com.evremex.leasingkiosk.R;
import com.evremex.leasingkiosk.widget.zxing.CaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {
	@Test
	public void returnsTheTextOfAQrCodeInAPreviewFrame() throws Exception {
		String link = "leasingkiosk://setup?dbAlias=Demo&voyagerConnectURL=http://127.0.0.1:8099";
		// Without camera info at index 0, the Robolectric environment reports no camera to open.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class).setup().get();
		SurfaceView preview = (SurfaceView) activity.findViewById(R.id.preview_view);
		// Called by hand so that mCamera is set before the reflection below reads it.
		activity.surfaceCreated(preview.getHolder());

		// mCamera is private, so reflection is the only way to reach the camera whose preview size
		// and shadow the frame needs.
		Field field = CaptureActivity.class.getDeclaredField("mCamera");
		field.setAccessible(true);
		Camera camera = (Camera) field.get(activity);
		Camera.Size size = camera.getParameters().getPreviewSize();
		// An NV21 frame: the luminance plane holds the code, black on white; the chroma plane is neutral.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// This fill covers the whole buffer, and the loop below overwrites only the first
		// width*height luminance bytes. For a 640x480 preview that is 307200 bytes, leaving the
		// 153600 chroma bytes at 128.
		Arrays.fill(frame, (byte) 128);
		// Encoding at the full preview size makes the matrix line up pixel for pixel with the
		// luminance plane.
		BitMatrix code = new QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, size.width, size.height);
		for (int y = 0; y < size.height; y++)
			for (int x = 0; x < size.width; x++)
				frame[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
		shadowOf(camera).invokePreviewCallback(frame);

		Kiosk.waitUntil(activity::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(link, shadowOf(activity).getResultIntent().getStringExtra("SCAN_RESULT"));
	}
}
