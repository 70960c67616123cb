/*
 * Decodes camera preview frames on a background looper and reports to the scanner's main-thread
 * handler. A frame ZXing reads is answered with DECODE_SUCCEEDED, carrying the text and a PNG
 * thumbnail; a frame it can't read is answered with DECODE_FAILED. QUIT stops the looper, so the
 * thread that owns it ends.
 */
package com.milera.zxing.decode;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.milera.zxing.utils.Constant;

import java.io.ByteArrayOutputStream;

/**
 * Runs on the decoder thread: decodes the preview frames sent with DECODE and
 * answers the scanner screen with DECODE_SUCCEEDED or DECODE_FAILED. QUIT ends the thread.
 */
public class DecodeHandler extends Handler {

	private final Handler mResultHandler;
	/**
	 * One reader is reused for every frame and is only touched from this handler's thread.
	 */
	private final MultiFormatReader mReader = new MultiFormatReader();

	public DecodeHandler(Looper looper, Handler resultHandler) {
		super(looper);
		mResultHandler = resultHandler;
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		case Constant.DECODE:
			// obj holds the NV21 bytes, and arg1 and arg2 hold the preview width and height, as
			// CaptureActivity sends them.
			decode((byte[]) message.obj, message.arg1, message.arg2);
			break;
		case Constant.QUIT:
			getLooper().quit();
			break;
		}
	}

	private void decode(byte[] data, int width, int height) {
		// Covers the whole frame from its top-left corner without mirroring; only the first
		// width*height bytes, the luminance plane, are read.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0,
				width, height, false);
		Result result;
		try {
			result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			mResultHandler.sendEmptyMessage(Constant.DECODE_FAILED);
			return;
		} finally {
			// Runs after success and failure alike, clearing the reader's per-decode state before
			// the next frame.
			mReader.reset();
		}
		// The barcode as the camera saw it: the frame's grey thumbnail, as PNG bytes.
		int thumbnailWidth = source.getThumbnailWidth();
		int thumbnailHeight = source.getThumbnailHeight();
		// The thumbnail is half the frame in each direction, e.g. 320x240 for a 640x480 preview;
		// renderThumbnail returns grey ARGB pixels with a stride of thumbnailWidth.
		Bitmap bitmap = Bitmap.createBitmap(source.renderThumbnail(), 0, thumbnailWidth,
				thumbnailWidth, thumbnailHeight, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 has no effect on it.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		Bundle bundle = new Bundle();
		bundle.putString("text", result.getText());
		bundle.putByteArray("barcode_bitmap", out.toByteArray());
		bundle.putInt("width", thumbnailWidth);
		bundle.putInt("height", thumbnailHeight);
		Message message = mResultHandler.obtainMessage(Constant.DECODE_SUCCEEDED);
		message.setData(bundle);
		message.sendToTarget();
	}
}
