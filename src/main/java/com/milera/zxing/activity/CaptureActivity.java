/*
 * Runs a barcode scan with the back camera. When the preview surface exists and the activity is
 * resumed, startScan opens the camera, starts the preview and a new decoder thread, then asks for
 * one frame. DECODE_FAILED from DecodeHandler asks for the next frame, and DECODE_SUCCEEDED
 * becomes the activity's OK result. Replies and callbacks meet on the main thread through
 * mHandler. onPause stops everything, and a null mCamera marks the stopped state.
 */
package com.milera.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.milera.zxing.camera.open.CameraFacing;
import com.milera.zxing.decode.DecodeHandler;
import com.milera.zxing.utils.Constant;

import java.io.IOException;

/**
 * The scanner screen that answers com.milera.zxing.SCAN: shows the back camera's preview and
 * hands its frames to the decoder thread until a barcode is read, then returns it as the result.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback,
		Camera.PreviewCallback, Handler.Callback {

	/**
	 * Main-thread handler that routes both the decoder's replies and this activity's own messages
	 * into handleMessage below.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper(), this);
	private SurfaceHolder mHolder;
	/**
	 * Set only while the preview surface exists; onResume starts scanning only then, because the
	 * camera needs the holder as its display.
	 */
	private boolean mHasSurface;
	private Camera mCamera;
	private Handler mDecodeHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SurfaceView preview = new SurfaceView(this);
		setContentView(preview);
		mHolder = preview.getHolder();
		mHolder.addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mHasSurface) {
			startScan();
		}
	}

	@Override
	protected void onPause() {
		stopScan();
		super.onPause();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mHasSurface = true;
		startScan();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mHasSurface = false;
	}

	private static Camera openCamera(CameraFacing facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
			Camera.getCameraInfo(id, info);
			// Uses info.facing as an index into CameraFacing's constants and opens the first
			// camera that matches; null when none does, and startScan then finishes the activity.
			if (CameraFacing.values()[info.facing] == facing) {
				return Camera.open(id);
			}
		}
		return null;
	}

	private void startScan() {
		// Returning early lets surfaceCreated and onResume both call this without opening the
		// camera twice.
		if (mCamera != null) {
			return;
		}
		mCamera = openCamera(CameraFacing.BACK);
		if (mCamera == null) {
			finish();
			return;
		}
		try {
			mCamera.setPreviewDisplay(mHolder);
		} catch (IOException e) {
			// Without a display the preview can't run, so the camera is released and the activity
			// ends with no result set.
			mCamera.release();
			mCamera = null;
			finish();
			return;
		}
		mCamera.startPreview();
		// Each start needs a new decoder thread, because stopScan quits the previous thread's
		// looper.
		HandlerThread decodeThread = new HandlerThread("decode");
		decodeThread.start();
		mDecodeHandler = new DecodeHandler(decodeThread.getLooper(), mHandler);
		// Going through handleMessage requests the first frame the same way later ones are
		// requested after DECODE_FAILED.
		mHandler.sendEmptyMessage(Constant.RESTART_PREVIEW);
	}

	private void stopScan() {
		if (mCamera == null) {
			return;
		}
		// QUIT ends the decoder thread's looper once it has handled the messages queued before it.
		mDecodeHandler.sendEmptyMessage(Constant.QUIT);
		// Clearing the one-shot callback before stopping keeps further frames from being sent to a
		// decoder that is quitting.
		mCamera.setOneShotPreviewCallback(null);
		mCamera.stopPreview();
		mCamera.release();
		mCamera = null;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The preview size goes in arg1 and arg2 and the frame bytes in obj, the layout that
		// DecodeHandler's DECODE case reads.
		mDecodeHandler.obtainMessage(Constant.DECODE, size.width, size.height, data).sendToTarget();
	}

	@Override
	public boolean handleMessage(Message message) {
		switch (message.what) {
		case Constant.RESTART_PREVIEW:
		case Constant.DECODE_FAILED:
			// The next preview frame goes to the decoder, unless the camera was stopped meanwhile.
			if (mCamera != null) {
				mCamera.setOneShotPreviewCallback(this);
			}
			break;
		case Constant.DECODE_SUCCEEDED:
			// The decoder's bundle (text, barcode_bitmap, width, height) becomes the extras of the
			// result intent.
			Intent result = new Intent();
			result.putExtras(message.getData());
			// The result is set and the activity finished on a following message of the same
			// handler, not here.
			mHandler.obtainMessage(Constant.RETURN_SCAN_RESULT, result).sendToTarget();
			break;
		case Constant.RETURN_SCAN_RESULT:
			setResult(RESULT_OK, (Intent) message.obj);
			finish();
			break;
		}
		// Returning true marks every message, known or not, as handled.
		return true;
	}
}
