package com.milera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.milera.zxing.R;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaBridge;
import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start, on Robolectric as the Android host: launches the app from its launcher intent, as a
 * launcher does, and starts Cordova's activity with the project's config.xml, which loads UtilsPlugin
 * and calls one of its actions as a page does. Prints what each shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity app = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class), launch).setup().get();
		System.out.println(app.getClass().getSimpleName() + " shows the button \""
				+ ((TextView) app.findViewById(R.id.main_start_scan)).getText() + "\"");
		Cordova cordova = new Cordova(new Intent());
		System.out.println("UtilsPlugin answers checkSim with " + cordova.exec("checkSim", "[]"));
	}

	/** Cordova's own activity with its web view built as a Cordova app does, and a page's side of the JS bridge. */
	public static class Cordova {

		public static final String PAGE = "file:///android_asset/www/index.html";
		public final CordovaActivity activity;
		public final SystemWebView webView;
		private final CordovaBridge bridge;
		private final int secret;

		public Cordova(Intent launch) {
			activity = Robolectric.buildActivity(CordovaActivity.class, launch).setup().get();
			activity.loadUrl(PAGE);
			webView = activity.findViewById(100);
			bridge = ReflectionHelpers.getField(webView.getCordovaWebView().getEngine(), "bridge");
			secret = Integer.parseInt(bridge.promptOnJsPrompt(PAGE, "", "gap_init:0"));
		}

		/**
		 * Calls the action as a page's cordova.exec does, through PluginManager.exec. Returns what the
		 * page gets: S (success) or F (failure) with Cordova's status, then the result; null for none.
		 */
		public String exec(String action, String args) throws Exception {
			String message = bridge.jsExec(secret, "UtilsPlugin", action, "UtilsPlugin1", args);
			return message == null ? null : message.replaceFirst("^\\d+ ([SF])0(\\d+) UtilsPlugin1 ", "$1$2 ");
		}
	}
}
