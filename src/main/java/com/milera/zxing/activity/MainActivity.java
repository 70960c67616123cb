/*
 * Starts a scan through an implicit intent action and shows the reply: the decoded text, plus a
 * barcode image sized to the width and height the reply carries. A button click sends the request,
 * and onActivityResult hands any RESULT_OK reply to showResult.
 */
package com.milera.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milera.zxing.R;

public class MainActivity extends Activity {

	private ImageView mResultImage;
	private TextView mResultText;
	/**
	 * The system resolves this action to any activity that declares it in an intent filter.
	 */
	private static final String SCAN_INTENT = "com.milera.zxing.SCAN";
	private Button mStartScan;
	/**
	 * onActivityResult switches on resultCode only and never compares against this value.
	 */
	private static final int SCAN_CODE = 201;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mResultImage = (ImageView) findViewById(R.id.main_result_image);
		mResultText = (TextView) findViewById(R.id.main_result_text);
		mStartScan = (Button) findViewById(R.id.main_start_scan);
		mStartScan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SCAN_INTENT);
				startActivityForResult(intent, SCAN_CODE);
			}
		});
	}

	private void showResult(Intent data) {

		Bundle bundle = data.getExtras();
		// Without extras there is no size, text or image to show, so the views keep their previous
		// content.
		if (bundle == null) {
			return;
		}
		// getInt returns 0 for absent keys, so a reply without a size gives a 0x0 pixel image.
		int width = bundle.getInt("width");
		int height = bundle.getInt("height");
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
		// Margins are set in dp and converted to pixels, e.g. at density 2.0, 30 dp becomes 60 px
		// and 20 dp becomes 40 px.
		params.topMargin = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 30, this.getResources()
						.getDisplayMetrics());
		params.leftMargin = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 20, this.getResources()
						.getDisplayMetrics());
		params.rightMargin = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 20, this.getResources()
						.getDisplayMetrics());
		mResultImage.setLayoutParams(params);
		String resultText = data.getStringExtra("text");
		mResultText.setText(resultText);
		byte[] bitmapByteArray = bundle.getByteArray("barcode_bitmap");
		Bitmap barcodeMapResult = null;
		// With no bytes, null reaches setImageBitmap and the image view is cleared.
		if (bitmapByteArray != null) {
			barcodeMapResult = BitmapFactory.decodeByteArray(bitmapByteArray,
					0, bitmapByteArray.length, null);
			// The copy is mutable and uses RGB_565, two bytes per pixel with no alpha.
			barcodeMapResult = barcodeMapResult.copy(Bitmap.Config.RGB_565, true);
		}
		mResultImage.setImageBitmap(barcodeMapResult);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) {
		case RESULT_OK:
			showResult(data);
			break;

		default:
			break;
		}
	}

}
