/*
 * Checks how MainActivity starts a scan and shows the reply, with no real scanner. scanAndReply
 * clicks the start button, checks the SCAN action and request code 201, and feeds back a chosen
 * result code and intent.
 */
package com.milera.zxing.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milera.zxing.R;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	static Intent reply(String text, int width, int height) {
		// An 8x6 image whose size differs from the width and height extras, so the tests can tell
		// which one sizes the view.
		Bitmap image = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.PNG, 100, png);
		return new Intent().putExtra("text", text).putExtra("barcode_bitmap", png.toByteArray())
				.putExtra("width", width).putExtra("height", height);
	}

	/** Taps "start scan", then answers the scanner's intent as the scanner would. */
	static void scanAndReply(MainActivity activity, int resultCode, Intent reply) {
		activity.findViewById(R.id.main_start_scan).performClick();
		ShadowActivity.IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.milera.zxing.SCAN", sent.intent.getAction());
		assertEquals(201, sent.requestCode);
		shadowOf(activity).receiveResult(sent.intent, resultCode, reply);
	}

	@Test
	public void aScanReplyIsShown() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		scanAndReply(activity, Activity.RESULT_OK, reply("hello", 40, 30));

		assertEquals("hello", ((TextView) activity.findViewById(R.id.main_result_text)).getText().toString());
		ImageView image = activity.findViewById(R.id.main_result_image);
		Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
		// The bitmap is decoded from the PNG bytes as RGB_565, while the view's layout size comes
		// from the width and height extras, 40x30.
		assertEquals(8, shown.getWidth());
		assertEquals(Bitmap.Config.RGB_565, shown.getConfig());
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) image.getLayoutParams();
		float density = activity.getResources().getDisplayMetrics().density;
		assertEquals(40, params.width);
		assertEquals(30, params.height);
		// The margins are fixed dp values converted with the display density: 30 dp on top and 20
		// dp left and right.
		assertEquals((int) (30 * density), params.topMargin);
		assertEquals((int) (20 * density), params.leftMargin);
		assertEquals((int) (20 * density), params.rightMargin);
	}

	@Test
	public void aCancelledScanOrAReplyWithoutExtrasLeavesTheScreen() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		scanAndReply(activity, Activity.RESULT_OK, reply("first", 40, 30));
		ImageView image = activity.findViewById(R.id.main_result_image);
		Object shown = image.getDrawable();

		// A cancelled result, and an OK result without extras, each leave the first reply's text,
		// drawable and width in place.
		scanAndReply(activity, Activity.RESULT_CANCELED, reply("second", 10, 10));
		scanAndReply(activity, Activity.RESULT_OK, new Intent());

		assertEquals("first", ((TextView) activity.findViewById(R.id.main_result_text)).getText().toString());
		assertEquals(shown, image.getDrawable());
		assertEquals(40, image.getLayoutParams().width);
	}
}
