/*
 * Drives UtilsPlugin the way a page does, through Start.Cordova's JS bridge. Each test checks the
 * answer string and the side effects Robolectric records: started activities, broadcasts, web view
 * calls, window flags and process kills. An answer reads as channel S or F, then Cordova's status
 * number (1 OK, 7 invalid action, 9 error), then the payload. Most payloads are JSON objects whose
 * own status field the status helper extracts. Each test gets a fresh CordovaActivity launched
 * with three extras.
 */
package com.milera.plugins.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import com.milera.Start;
import com.milera.manager.DataProvider;

import java.util.Arrays;

import org.apache.cordova.CordovaActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class UtilsPluginTest {

	private Start.Cordova cordova;
	private CordovaActivity activity;

	@Before
	public void startCordova() {
		// The extra keyed "7" lets the getExtra test show that a numeric argument is looked up as
		// a string key.
		cordova = new Start.Cordova(new Intent().putExtra("token", "t1").putExtra("user", "amy").putExtra("7", "seven"));
		activity = cordova.activity;
	}

	/** The page's answer cut to its channel and the JSON status, e.g. "F9 1". */
	private String status(String action, String args) throws Exception {
		String answer = cordova.exec(action, args);
		// Splits after the first space: an answer of F9 followed by an object whose status is 1
		// gives "F9 " plus 1, that is "F9 1". Only for answers whose payload is a JSON object with
		// a status field.
		int space = answer.indexOf(' ');
		return answer.substring(0, space + 1) + new JSONObject(answer.substring(space + 1)).getInt("status");
	}

	/** Installs another app, with a MAIN/LAUNCHER activity when one is named. */
	private void install(String packageName, String launcher) throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
		packageManager.installPackage(info);
		// A package installed with launcher null has no MAIN/LAUNCHER activity; the bare-package
		// test uses this to get startApp's failure message.
		if (launcher != null) {
			ComponentName component = new ComponentName(packageName, launcher);
			packageManager.addActivityIfNotPresent(component);
			IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
			filter.addCategory(Intent.CATEGORY_LAUNCHER);
			packageManager.addIntentFilterForActivity(component, filter);
		}
	}

	private Intent lastBroadcast() {
		// Index 0 is the first broadcast recorded for the application in this test.
		return shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
	}

	@Test
	public void getExtraAnswersTheNamedLaunchExtras() throws Exception {
		// Of the four names, 'none' has no extra and is left out, while the number 7 matches the
		// extra stored under the key "7".
		assertEquals("S1 {\"token\":\"t1\",\"user\":\"amy\",\"7\":\"seven\"}",
				cordova.exec("getExtra", "['token','user','none',7]"));
	}

	@Test
	public void startActivityStartsTheComponentWithItsData() throws Exception {
		install("com.other.app", "com.other.app.Main");
		// Payload status 0 means the activity was started; newTask and clearTask each add their
		// flag, so together they give NEW_TASK | CLEAR_TASK.
		assertEquals("S1 0", status("startActivity",
				"[{packageName:'com.other.app',className:'com.other.app.Main',data:'d2',newTask:true,clearTask:true}]"));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(new ComponentName("com.other.app", "com.other.app.Main"), started.getComponent());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, started.getFlags());
		assertEquals("d2", started.getStringExtra("data"));

		// Leaving clearTask out drops its flag, so NEW_TASK is the only flag left.
		status("startActivity", "[{packageName:'com.other.app',className:'com.other.app.Main',data:'',newTask:true}]");
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, shadowOf(activity).getNextStartedActivity().getFlags());
	}

	@Test
	public void startActivityByActionSendsTheAction() throws Exception {
		// Only an action is named, with no component, so nothing has to be installed for the start
		// to succeed.
		assertEquals("S1 0", status("startActivityByAction",
				"[{action:'com.other.OPEN',categoryDefault:true,newTask:true,data:'d3'}]"));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.other.OPEN", started.getAction());
		assertTrue(started.hasCategory(Intent.CATEGORY_DEFAULT));
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
		assertEquals("d3", started.getStringExtra("data"));
	}

	@Test
	public void startActivityByUriViewsTheUri() throws Exception {
		// A uri start becomes ACTION_VIEW with the parsed uri as data; clearTop adds
		// FLAG_ACTIVITY_CLEAR_TOP next to NEW_TASK.
		assertEquals("S1 0", status("startActivityByUri",
				"[{uri:'other://open/4',categoryDefault:true,newTask:true,clearTop:true,data:'d4'}]"));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.parse("other://open/4"), started.getData());
		assertTrue(started.hasCategory(Intent.CATEGORY_DEFAULT));
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, started.getFlags());
		assertEquals("d4", started.getStringExtra("data"));
	}

	@Test
	public void startAppStartsItsLauncherActivity() throws Exception {
		install("com.other.app", "com.other.app.Main");
		// startApp finds the launcher activity registered by install and starts it with the
		// LAUNCHER category and NEW_TASK.
		assertEquals("S1 0", status("startApp", "[{packageName:'com.other.app',data:'d5'}]"));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(new ComponentName("com.other.app", "com.other.app.Main"), started.getComponent());
		assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER));
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
		assertEquals("d5", started.getStringExtra("data"));
	}

	@Test
	public void startingAMissingAppOrOneWithoutLauncherFails() throws Exception {
		install("com.other.bare", null);
		// A package that isn't installed gives payload status 1 for both actions, and the bare
		// package gives status 1 with a message. No activity is started in any of the three cases.
		assertEquals("F9 1", status("startActivity", "[{packageName:'com.none',className:'com.none.Main',data:''}]"));
		assertEquals("F9 1", status("startApp", "[{packageName:'com.none'}]"));
		assertEquals("F9 {\"status\":1,\"msg\":\"未找到启动程序\"}", cordova.exec("startApp", "[{packageName:'com.other.bare'}]"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void badArgumentsAreRefused() throws Exception {
		install("com.other.app", "com.other.app.Main");
		// Missing required fields, or an empty argument array, give payload status 2.
		// checkAppInstall without its second argument instead answers status 1 with a message.
		assertEquals("F9 2", status("startActivity", "[{packageName:'com.other.app'}]"));
		assertEquals("F9 2", status("startActivityByAction", "[{}]"));
		assertEquals("F9 2", status("startActivityByUri", "[]"));
		assertEquals("F9 2", status("startApp", "[{}]"));
		assertEquals("F9 {\"status\":1,\"msg\":\"参数错误\"}", cordova.exec("checkAppInstall", "['com.other.app']"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void checkAppInstallMatchesTheExactOrAContainedName() throws Exception {
		install("com.other.app", null);
		// With true the name must equal a package name; with false it only needs to be contained
		// in one. Payload 0 means found and 1 means not found.
		assertEquals("S1 0", status("checkAppInstall", "['com.other.app',true]"));
		assertEquals("S1 1", status("checkAppInstall", "['other.app',true]"));
		assertEquals("S1 0", status("checkAppInstall", "['other.app',false]"));
		assertEquals("S1 1", status("checkAppInstall", "['com.none',false]"));
	}

	@Test
	public void addShortcutAsksTheLauncherForOneToThisActivity() throws Exception {
		// addShortcut answers nothing, so exec returns null. Its work is the launcher broadcast
		// checked below, which names this app, its icon resource and an intent back to
		// CordovaActivity.
		assertNull(cordova.exec("addShortcut", "[]"));
		Intent shortcut = lastBroadcast();
		assertEquals(UtilsPlugin.ACTION_ADD_SHORTCUT, shortcut.getAction());
		assertEquals("Milera ZXing", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent.ShortcutIconResource icon = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		assertEquals("com.milera.zxing:drawable/icon", icon.resourceName);
		Intent launch = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(CordovaActivity.class.getName(), launch.getComponent().getClassName());
	}

	@Test
	public void clearCacheClearsTheWebView() throws Exception {
		cordova.exec("clearCache", "[]");
		assertTrue(shadowOf(cordova.webView).wasClearCacheCalled());
		assertTrue(shadowOf(cordova.webView).wasClearHistoryCalled());
	}

	@Test
	public void openUrlShowsThePageInAppBrowser() throws Exception {
		cordova.exec("openUrl", "['https://example.com/9']");
		Intent started = shadowOf(activity).getNextStartedActivity();
		// The started intent is replayed into a real AppBrowser; its WebView is the first child of
		// the content frame because setContentView put it there.
		AppBrowser browser = Robolectric.buildActivity(AppBrowser.class, started).setup().get();
		WebView page = (WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("https://example.com/9", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void finishFinishesTheActivity() throws Exception {
		cordova.exec("finish", "[]");
		assertTrue(activity.isFinishing());
	}

	@Test
	public void exitProcessFinishesAndKillsTheProcess() throws Exception {
		cordova.exec("exitProcess", "[]");
		assertTrue(activity.isFinishing());
		// ShadowProcess records the killed pid instead of ending the test process.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void sendBroadcastCarriesTheExtras() throws Exception {
		// The arguments are the action, a flag that adds FLAG_INCLUDE_STOPPED_PACKAGES, and an
		// object whose values become extras of matching types: int, String and double.
		cordova.exec("sendBroadcast", "['com.other.NOTE',true,{n:3,s:'x',d:1.5}]");
		Intent sent = lastBroadcast();
		assertEquals("com.other.NOTE", sent.getAction());
		assertEquals(Intent.FLAG_INCLUDE_STOPPED_PACKAGES, sent.getFlags());
		assertEquals(3, sent.getIntExtra("n", 0));
		assertEquals("x", sent.getStringExtra("s"));
		assertEquals(1.5, sent.getDoubleExtra("d", 0), 0);
	}

	@Test
	public void checkSimTellsTheSimState() throws Exception {
		// The shadow's starting SIM state answers 0, absent answers 1 and PIN required answers 2.
		assertEquals("S1 0", status("checkSim", "[]"));
		TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		assertEquals("S1 1", status("checkSim", "[]"));
		shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_PIN_REQUIRED);
		assertEquals("S1 2", status("checkSim", "[]"));
	}

	@Test
	public void setStatusBarTintColorTintsATranslucentStatusBar() throws Exception {
		cordova.exec("setStatusBarTintColor", "['#ff0000']");
		assertTrue((activity.getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0);
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		// The tint is read from the last child of the decor view, which carries the colour string
		// as a ColorDrawable.
		ColorDrawable tint = (ColorDrawable) decor.getChildAt(decor.getChildCount() - 1).getBackground();
		assertEquals(Color.RED, tint.getColor());

		// A colour string that can't be parsed answers payload status 2.
		assertEquals("F9 2", status("setStatusBarTintColor", "['red-ish']"));
	}

	@Test
	public void getManagerInfoReadsTheManagersProvider() throws Exception {
		// Before the provider is registered nothing answers the query, and the payload status is
		// -1.
		assertEquals("F9 -1", status("getManagerInfo", "[]"));

		// DataProvider keeps inserted rows and returns them all from query; the user column holds
		// a JSON string that comes back as a nested object in the answer.
		Robolectric.setupContentProvider(DataProvider.class, "com.milera.manager.DataProvider");
		ContentValues values = new ContentValues();
		values.put("user", "{\"name\":\"amy\"}");
		values.put("manageStatus", 3);
		activity.getContentResolver().insert(Uri.parse("content://com.milera.manager.DataProvider/dataInfo"), values);
		assertEquals("S1 {\"user\":{\"name\":\"amy\"},\"manageStatus\":3}", cordova.exec("getManagerInfo", "[]"));
	}

	@Test
	public void aFailedFilePageIsLoadedAgain() throws Exception {
		// onReceivedError is posted to the plugins as after a failed load. The file: page is
		// loaded again and the https one is not, so the last loaded URL stays the file page.
		cordova.webView.getCordovaWebView().getPluginManager()
				.postMessage("onReceivedError", new JSONObject("{errorCode:-6,url:'file:///android_asset/www/gone.html'}"));
		assertEquals("file:///android_asset/www/gone.html", shadowOf(cordova.webView).getLastLoadedUrl());
		cordova.webView.getCordovaWebView().getPluginManager()
				.postMessage("onReceivedError", new JSONObject("{errorCode:-6,url:'https://example.com/gone'}"));
		assertEquals("file:///android_asset/www/gone.html", shadowOf(cordova.webView).getLastLoadedUrl());
	}

	@Test
	public void anUnknownActionIsInvalid() throws Exception {
		// Status 7 is Cordova's invalid-action status; the leading s marks a string payload in the
		// bridge's message encoding.
		assertEquals("F7 sInvalid action", cordova.exec("noSuchAction", "[]"));
	}

	@Test
	public void otherCallersSeeAndKillRunningProcesses() {
		ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
		process.processName = "com.other.app";
		// isRunning and killProcess are static helpers called with a Context directly, not through
		// the bridge. The running list is just this one process, and the kill is recorded as a
		// background kill of that package.
		shadowOf(manager).setProcesses(Arrays.asList(process));
		assertTrue(UtilsPlugin.isRunning(activity, "com.other.app"));
		assertFalse(UtilsPlugin.isRunning(activity, "com.none"));
		assertTrue(UtilsPlugin.killProcess(activity, "com.other.app"));
		assertEquals("com.other.app", shadowOf(manager).getBackgroundPackage());
	}
}
