/*
 * Runs the whole scan round trip under Robolectric. MainActivity's button sends the scan intent,
 * and the resolved CaptureActivity is driven through its surface callbacks with a shadow back
 * camera. Generated NV21 frames, blank or holding a QR code, are fed into its preview callback.
 * The decoder runs on its real thread, so feedFrame waits for the reply on the main looper before
 * the tests check the result, the text MainActivity shows, and the release of camera and thread.
 */
package com.milera.zxing.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.milera.zxing.R;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

	private MainActivity mMain;
	private ShadowActivity.IntentForResult mScan;
	private ActivityController<CaptureActivity> mScanner;
	private Camera mCamera;

	/** Taps "start scan", starts the activity that answers its intent and lets its preview surface appear. */
	@Before
	public void startScanner() {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// A back-facing camera at id 0 is what openCamera looks for; without it the scanner would
		// finish at once.
		ShadowCamera.addCameraInfo(0, back);
		mMain = Robolectric.setupActivity(MainActivity.class);
		mMain.findViewById(R.id.main_start_scan).performClick();
		mScan = shadowOf(mMain).getNextStartedActivityForResult();
		String scanner = mMain.getPackageManager()
				.resolveActivity(mScan.intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name;
		assertEquals(CaptureActivity.class.getName(), scanner);
		// setup runs create, start and resume before any surface exists, so scanning only begins
		// in surfaceCreated below.
		mScanner = Robolectric.buildActivity(CaptureActivity.class, new Intent(mScan.intent)).setup();
		ViewGroup content = mScanner.get().findViewById(android.R.id.content);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) content.getChildAt(0))
				.getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		// Runs the RESTART_PREVIEW message, which installs the one-shot preview callback.
		shadowOf(Looper.getMainLooper()).idle();
		// mCamera is private, so it is read by reflection.
		mCamera = ReflectionHelpers.getField(mScanner.get(), "mCamera");
		assertTrue(shadowOf(mCamera).isPreviewing());
	}

	/** Hands the camera's next 640x480 NV21 preview frame to the one-shot callback and waits for the decoder's answer. */
	private void feedFrame(String barcode) throws Exception {
		// A 640x480 NV21 frame is 307200 luminance bytes plus half as many chroma bytes, 460800 in
		// all; with every byte at 255 the frame is plain white.
		byte[] frame = new byte[640 * 480 * 3 / 2];
		Arrays.fill(frame, (byte) 255);
		if (barcode != null) {
			BitMatrix code = new QRCodeWriter().encode(barcode, BarcodeFormat.QR_CODE, 240, 240);
			for (int y = 0; y < 240; y++) {
				for (int x = 0; x < 240; x++) {
					// The 240x240 QR code is centred in the luminance plane, in rows 120 to 359
					// and columns 200 to 439, with dark modules as 0.
					frame[(y + 120) * 640 + x + 200] = (byte) (code.get(x, y) ? 0 : 255);
				}
			}
		}
		shadowOf(mCamera).invokePreviewCallback(frame);
		// Clearing the callback mimics a real one-shot callback, so a further frame reaches the
		// activity only if DECODE_FAILED arms it again.
		mCamera.setOneShotPreviewCallback(null);
		// Waits while the main looper has nothing queued, at most 250 x 20 ms = 5 s, for the
		// decoder's reply; idle then runs it.
		for (int i = 0; i < 250 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aScannedBarcodeIsReturnedAndShown() throws Exception {
		feedFrame("milera 1234");

		assertTrue(mScanner.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(mScanner.get()).getResultCode());
		Intent reply = shadowOf(mScanner.get()).getResultIntent();
		assertEquals("milera 1234", reply.getStringExtra("text"));
		// 320x240 is the half-size thumbnail of the 640x480 frame.
		assertEquals(320, reply.getIntExtra("width", 0));
		assertEquals(240, reply.getIntExtra("height", 0));
		shadowOf(mMain).receiveResult(mScan.intent, Activity.RESULT_OK, reply);
		assertEquals("milera 1234", ((TextView) mMain.findViewById(R.id.main_result_text)).getText().toString());
		ImageView image = mMain.findViewById(R.id.main_result_image);
		assertEquals(320, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void aFrameWithoutBarcodeAsksForTheNextFrame() throws Exception {
		feedFrame(null);
		assertFalse(mScanner.get().isFinishing());

		feedFrame("second");
		assertEquals("second", shadowOf(mScanner.get()).getResultIntent().getStringExtra("text"));
	}

	@Test
	public void backStopsTheCameraAndTheDecoder() throws Exception {
		Handler decoder = ReflectionHelpers.getField(mScanner.get(), "mDecodeHandler");
		// Back finishes with RESULT_CANCELED because no result was set; pausing then runs
		// stopScan, which releases the camera and sends QUIT.
		mScanner.get().onBackPressed();
		mScanner.pause().stop().destroy();

		assertEquals(Activity.RESULT_CANCELED, shadowOf(mScanner.get()).getResultCode());
		assertTrue(shadowOf(mCamera).isReleased());
		Thread thread = decoder.getLooper().getThread();
		thread.join(5000);
		assertFalse(thread.isAlive());
	}
}
