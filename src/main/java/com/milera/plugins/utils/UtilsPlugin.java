/*
 * Exposes Android device, package and activity operations to JavaScript as one Cordova plugin.
 * Cordova calls execute with an action name, which picks a helper method. The helper reads its
 * JSON arguments, calls the Android APIs, and answers through the callbackContext field that
 * execute stored. Most answers are built by sendSuccess or sendError as an object with a numeric
 * status and a text message. Some actions (finish, exitProcess, openUrl, sendBroadcast,
 * clearCache, addShortcut) send no answer. Status/UI work that touches the window or WebView is
 * posted to the UI thread.
 */
package com.milera.plugins.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Window;
import android.view.WindowManager;

import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.util.Iterator;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UtilsPlugin extends CordovaPlugin {
    /**
     * Holds the context of the latest execute call; every helper, including Runnables that run
     * later on the UI thread, answers through whatever context is stored here when it runs.
     */
    public CallbackContext callbackContext;
    /**
     * Broadcast action that the home-screen launcher listens for to create a shortcut; addShortcut
     * sends it.
     */
    public static final String ACTION_ADD_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";

    /**
     * Returns true for each recognised action, even when the helper fails or sends nothing, and
     * false only for an unknown name, which Cordova reports back to JavaScript as an invalid
     * action.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        // Must be stored before dispatch, because the helpers read the field rather than taking
        // the context as a parameter.
        this.callbackContext = callbackContext;
        if (action.equals("getExtra")) {
            getExtra(args);
        } else if (action.equals("startActivity")) {
            startActivity(args);
        } else if (action.equals("startActivityByAction")) {
            startActivityByAction(args);
        } else if (action.equals("startActivityByUri")) {
            startActivityByUri(args);
        } else if (action.equals("startApp")) {
            startApp(args);
        } else if (action.equals("checkAppInstall")) {
            checkAppInstall(args);
        } else if (action.equals("addShortcut")) {
            addShortcut();
        } else if (action.equals("clearCache")) {
            clearCache();
        } else if (action.equals("openUrl")) {
            openUrl(args);
        } else if (action.equals("finish")) {
            finish();
        } else if (action.equals("sendBroadcast")) {
            sendBroadcast(args);
        } else if (action.equals("checkSim")) {
            checkSim();
        } else if (action.equals("setStatusBarTintColor")) {
            // A missing or non-string color argument ends here silently, so JavaScript gets no
            // callback in that case.
            try {
                setStatusBarTintColor(args.getString(0));
            } catch (JSONException e) {
            }
        } else if (action.equals("getManagerInfo")) {
            getManagerInfo();
        } else if (action.equals("exitProcess")) {
            exitProcess();
        } else {
            return false;
        }
        return true;
    }
    /**
     * Closes the Cordova activity without answering the callback.
     */
    private void finish() {
        cordova.getActivity().finish();
    }
    /**
     * Finishes the activity first, then kills this app's own process, so nothing after killProcess
     * runs.
     */
    private void exitProcess() {
        cordova.getActivity().finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }
    /**
     * Reads login data from another app's content provider; a null cursor (provider absent or
     * refusing) is reported as error status -1.
     */
    private void getManagerInfo(){
        Uri uri = Uri.parse("content://com.milera.manager.DataProvider/dataInfo");
        Cursor cursor = cordova.getActivity().getContentResolver().query(uri, null, null, null, null);
        if(cursor!=null){
            // Only the first row is read; user is stored as JSON text and is parsed into a nested
            // object, while manageStatus is copied as an int.
            cursor.moveToFirst();
            JSONObject object = new JSONObject();
            String userInfo= cursor.getString(cursor.getColumnIndex("user"));
            int manageStatus= cursor.getInt(cursor.getColumnIndex("manageStatus"));
            cursor.close();
            // A null or unparsable user column just leaves the user key out, so the result may
            // contain only manageStatus.
            if(userInfo!=null) {
                try {
                    object.put("user", new JSONObject(userInfo));
                } catch (JSONException e) {
                }
            }
            try {
                object.put("manageStatus",manageStatus);
            } catch (JSONException e) {
            }
            callbackContext.success(object);
        }else {
            sendError(-1,"没有登录信息");
        }
    }

    @Override
    public Object onMessage(String id, Object data) {
        if ("onReceivedError".equals(id)) {
            JSONObject object = (JSONObject) data;
            try {
                if (object.getString("url").startsWith("file://")) {
                    webView.loadUrlIntoView(object.getString("url"), false);
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return null;
    }
    /**
     * args[0] is the broadcast action, args[1] whether stopped packages may receive it, and
     * optional args[2] a JSON object of extras.
     */
    private void sendBroadcast(JSONArray args) {
        try {
            String action = args.getString(0);
            boolean includeStopped=args.getBoolean(1);
            Intent intent = new Intent(action);
            // setFlags replaces any flags instead of adding to them; the Intent is new, so none
            // are lost.
            if(includeStopped) {
                intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            }
            if(args.length()>2)
            {
                JSONObject data=args.getJSONObject(2);
                Iterator<String> iterator = data.keys();
                while(iterator.hasNext()){
                    String key = iterator.next();
                    try {
                        Object item = data.get(key);
                        // Only Integer, String, Double and Float values become extras; e.g.
                        // {"n":3,"s":"a","b":true} yields an int extra n and a String extra s, and
                        // b is skipped.
                        if(item instanceof Integer)
                        {
                            intent.putExtra(key, (Integer)item);
                        }else if(item instanceof String)
                        {
                            intent.putExtra(key, (String)item);
                        }else if(item instanceof Double)
                        {
                            intent.putExtra(key, (Double)item);
                        }else if(item instanceof Float)
                        {
                            intent.putExtra(key, (Float)item);
                        } 
                    } catch (JSONException e) {
                        e.printStackTrace(); 
                    }
                }
            
            }
            cordova.getActivity().
                    sendBroadcast(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the URL in args[0] inside this app's AppBrowser activity, which reads it from the
     * "url" extra; no answer is sent.
     */
    private void openUrl(JSONArray args) {
        try {
            String url = args.getString(0);
            Intent intent = new Intent(cordova.getActivity(), AppBrowser.class);
            intent.putExtra("url", url);
            cordova.getActivity().startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each argument names an intent extra of the launching activity; only names that exist are put
     * in the result, and an Integer argument is turned into its text, e.g. 5 looks up extra "5".
     */
    public void getExtra(JSONArray args) {
        Activity activity = cordova.getActivity();
        Intent intent = activity.getIntent();
        JSONObject result = new JSONObject();
        try {
            for (int i = 0; i < args.length(); i++) {
                Object param = args.get(i);
                if (param instanceof String) {
                    if (intent.hasExtra((String) param)) {
                        Object data = intent.getStringExtra((String) param);
                        result.put((String) param, data);
                    }
                } else if (param instanceof Integer) {
                    if (intent.hasExtra(String.valueOf(param))) {
                        Object data = intent.getStringExtra(String.valueOf(param));
                        result.put(String.valueOf(param), data);
                    }
                }
            }
            // Extras are read with getStringExtra, so the result carries only String values keyed
            // by the requested names.
            callbackContext.success(result);
        } catch (JSONException e) {
            e.printStackTrace();
            callbackContext.error(result);
        }
    }

    /*
     args 参数详情
        args :{
            packageName:"xxxx",
            className:"xxxx",
            data:"",
            newTask:false;(可选,是否在新任务中打开),
            clearTask:false;(可选,与newTask同时为true时清空原任务);
        }
     */
    public void startActivity(JSONArray args) {
        // packageName, className and data are all required; getString throws if any is missing,
        // which is answered with status 2.
        try {
            JSONObject obj = args.getJSONObject(0);
            String packageName = obj.getString("packageName");
            String className = obj.getString("className");
            String data = obj.getString("data");
            boolean clearTask = false;
            // clearTask has effect only together with newTask; see startIntent.
            if (obj.has("clearTask")) {
                clearTask = obj.getBoolean("clearTask");
            }
            // The package is checked before launching so a missing app gives status 1 instead of
            // an exception from startActivity.
            if (checkApkExist(cordova.getActivity(), packageName)) {
                boolean newTask = false;
                if (obj.has("newTask")) {
                    try {
                        newTask = obj.getBoolean("newTask");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                startIntent(packageName, className, data, newTask, clearTask);
            } else {
                sendError(1, "未安装此应用");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            sendError(2, "未知错误");
        }
    }

    /**
     * Starts an implicit intent built from the action string, with optional DEFAULT category,
     * NEW_TASK flag and a String "data" extra, then answers status 0.
     */
    public void startActivityByAction(JSONArray args) {
        try {
            JSONObject obj = args.getJSONObject(0);
            String action = obj.getString("action");
            boolean defaultCategory = false;
            if (obj.has("categoryDefault")) {
                defaultCategory = obj.getBoolean("categoryDefault");
            }
            boolean newTask = false;
            if (obj.has("newTask")) {
                try {
                    newTask = obj.getBoolean("newTask");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // No package or component is set, so the system picks any activity that handles the
            // action.
            Intent intent = new Intent(action);
            if (defaultCategory) {
                intent.addCategory(Intent.CATEGORY_DEFAULT);
            }
            if (newTask) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            if (obj.has("data")) {
                intent.putExtra("data", obj.getString("data"));
            }
            cordova.getActivity().startActivity(intent);
            sendSuccess(0, "启动成功");
        } catch (JSONException e) {
            e.printStackTrace();
            sendError(2, "未知错误");
        }
    }

    /**
     * Like startActivityByAction but always uses ACTION_VIEW on the given URI, and can also add
     * CLEAR_TOP so an existing instance of the target comes to front with the activities above it
     * closed.
     */
    public void startActivityByUri(JSONArray args) {
        try {
            JSONObject obj = args.getJSONObject(0);
            Uri uri = Uri.parse(obj.getString("uri"));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            boolean defaultCategory = false;
            if (obj.has("categoryDefault")) {
                defaultCategory = obj.getBoolean("categoryDefault");
            }
            boolean newTask = false;
            if (obj.has("newTask")) {
                try {
                    newTask = obj.getBoolean("newTask");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            boolean clearTop = false;
            if (obj.has("clearTop")) {
                try {
                    clearTop = obj.getBoolean("clearTop");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (clearTop) {
                 intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }

            if (defaultCategory) {
                intent.addCategory(Intent.CATEGORY_DEFAULT);
            }
            if (newTask) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            if (obj.has("data")) {
                intent.putExtra("data", obj.getString("data"));
            }
            cordova.getActivity().startActivity(intent);
            sendSuccess(0, "启动成功");
        } catch (JSONException e) {
            e.printStackTrace();
            sendError(2, "未知错误");
        }
    }

    /**
     * Launches an installed app by package name alone, using the first ACTION_MAIN activity found
     * in it as the entry point.
     */
    private void startApp(JSONArray args) {
        try {
            JSONObject obj = args.getJSONObject(0);
            String packageName = obj.getString("packageName");
            String data = null;
            if (obj.has("data")) {
                data = obj.getString("data");
            }
            if (checkApkExist(cordova.getActivity(), packageName)) {
                PackageManager packageManager = cordova.getActivity().getPackageManager();
                // Throws NameNotFoundException if the package disappears after the check; the
                // catch of Exception below turns that into status 2.
                PackageInfo pi = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                // 创建一个该包名的ACTION_MAIN Intent
                Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
                // Limiting the query to the package returns only that app's ACTION_MAIN
                // activities; with no category filter the first match is not necessarily the
                // launcher one.
                resolveIntent.setPackage(pi.packageName);
                // 通过getPackageManager()的queryIntentActivities方法遍历
                List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(
                        resolveIntent, 0);
                // An empty list means the app has no ACTION_MAIN activity, reported as status 1.
                if (resolveInfoList != null && resolveInfoList.size() != 0) {
                    ResolveInfo resolveinfo = resolveInfoList.iterator().next();
                    // 取第一个匹配的Activity作为启动入口
                    String className = resolveinfo.activityInfo.name;
                    // LAUNCHER Intent
                    ComponentName cn = new ComponentName(packageName, className);
                    // 附带需要传递的数据
                    Intent i = new Intent();
                    // data stays null when the argument has no data key, and the extra is then set
                    // to null.
                    i.putExtra("data", data);
                    i.setComponent(cn);
                    // NEW_TASK places the launched app in its own task rather than on top of this
                    // activity's stack.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.setAction(Intent.ACTION_MAIN);
                    i.addCategory(Intent.CATEGORY_LAUNCHER);
                    cordova.getActivity().startActivity(i);
                    sendSuccess(0, "启动成功");
                } else {
                    sendError(1, "未找到启动程序");
                }
            } else {
                sendError(1, "未安装此应用");
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendError(2, "未知错误");
        }
    }

    /**
     * newTask plus clearTask sets NEW_TASK|CLEAR_TASK, newTask alone sets NEW_TASK, and clearTask
     * alone sets no flags, so the activity then opens in the current task.
     */
    private void startIntent(String packageName, String className, String data, boolean newTask, boolean clearTask) {
        Intent intent = new Intent();
        if (newTask && clearTask) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else if (newTask) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.setComponent(new ComponentName(packageName, className));
        intent.putExtra("data", data);
        cordova.getActivity().startActivity(intent);
        sendSuccess(0, "成功启动");
    }


    /*
        args 参数详情
        args :[
            packageName,
            exact;(true表示精确匹配包名,false表示包名包含即可),
        ]
     */
    private void checkAppInstall(JSONArray args) {
        // args[0] is the package name and args[1] picks exact lookup or substring search; either a
        // missing argument answers status 1 through the error callback.
        try {
            String packageName=args.getString(0);
            // Both outcomes are success callbacks; JavaScript tells installed (0) from not
            // installed (1) by the status field.
            if (args.getBoolean(1)) {
                if (checkApkExist(cordova.getActivity(), packageName)) {
                    sendSuccess(0, "应用已安装");
                } else {
                    sendSuccess(1, "应用未安装");
                }
            } else {
                // Substring search, e.g. "mail" also matches "com.example.mail".
                if (containsPackageName(cordova.getActivity(), packageName)) {
                    sendSuccess(0, "应用已安装");
                } else {
                    sendSuccess(1, "应用未安装");
                }
            }
        } catch (JSONException e) {
            sendError(1, "参数错误");
        }
    }

    /**
     * WebView methods must run on the UI thread, so the work is posted there; no answer is sent.
     */
    private void clearCache() {
        cordova.getActivity().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        if (webView != null) {
                            System.out.println("UtilsPlugin clearCache");
                            webView.clearHistory();
                            webView.clearCache();
                        }
                    }
                }
        );
    }


    /**
     * Builds a launcher shortcut that opens this activity, named by the app_name string and drawn
     * with the icon drawable, both looked up by name through getId.
     */
    private void addShortcut() {
        Intent shortcut = new Intent(ACTION_ADD_SHORTCUT);
        //快捷方式名称
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME,
                cordova.getActivity().getString(getId(cordova.getActivity(), "string", "app_name")));
        // Asks the launcher not to add a second copy when a shortcut with this name already
        // exists.
        shortcut.putExtra("duplicate", false); // 不允许重复创建

        Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(
                cordova.getActivity(), getId(cordova.getActivity(), "drawable", "icon"));
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);

        Intent intent = new Intent(Intent.ACTION_MAIN);
        // The shortcut targets the current activity's own class, so tapping it launches this app.
        intent.setClass(cordova.getActivity(), cordova.getActivity().getClass());
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        cordova.getActivity().sendBroadcast(shortcut);
    }

    /**
     * Answers with {status, msg}; statuses used here are 0 for done or present and 1 or 2 for
     * negative results that still count as success.
     */
    private void sendSuccess(int status, String msg) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("status", status);
            obj.put("msg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callbackContext.success(obj);
    }

    /**
     * Same {status, msg} shape as sendSuccess but on the error callback; 1 marks a missing app or
     * bad argument, 2 an unexpected failure, -1 missing provider data.
     */
    private void sendError(int status, String msg) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("status", status);
            obj.put("msg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callbackContext.error(obj);
    }

    /**
     * Status 0 means SIM ready, 1 no SIM, and 2 any other state such as locked or not yet ready.
     */
    private void checkSim() {
        TelephonyManager tm = (TelephonyManager) cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        int simState = tm.getSimState();
        if (simState == TelephonyManager.SIM_STATE_READY) {
            sendSuccess(0, "sim卡可用");
        } else if (simState == TelephonyManager.SIM_STATE_ABSENT) {
            sendSuccess(1, "未检测到sim卡");
        } else {
            sendSuccess(2, "sim卡不可用");
        }
    }


    /**
     * Exact package lookup; null or empty names return false without asking PackageManager.
     */
    public boolean checkApkExist(Context context, String packageName) {
        if (packageName == null || "".equals(packageName))
            return false;
        try {
            context.getPackageManager()
                    .getApplicationInfo(packageName,
                            PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * On Android below KitKat nothing is done and no callback is sent.
     */
    public void setStatusBarTintColor(final String color) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        setTranslucentStatus(cordova.getActivity(), true, color);
                    } catch (IllegalArgumentException e) {
                        // Color.parseColor throws for text it cannot read, e.g. "#12" or an
                        // unknown name, while "#FF0000" or "red" are accepted; the error goes to
                        // the callbackContext stored at the time this runs.
                        sendError(2, "未知错误");
                    }
                }
            });
        }
    }

    /**
     * Sets or clears translucent status bar mode and then paints a tinted view behind it, so the
     * tint shows only while the bar is translucent.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void setTranslucentStatus(Activity activity, boolean on, String color) {
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        // OR sets only the translucent bit and AND with the inverse clears only that bit, keeping
        // the other window flags.
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
        // The tint is enabled whatever on is, and parseColor runs last, after the window flags
        // have already changed.
        SystemBarTintManager tintManager = new SystemBarTintManager(activity);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintColor(Color.parseColor(color));
    }

    /**
     * Matches whole process names, so a process named package plus a ":name" suffix is not
     * counted.
     */
    public static boolean isRunning(Context context, String packageName) {
        ActivityManager am = ((ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> infos = am.getRunningAppProcesses();

        for (ActivityManager.RunningAppProcessInfo info : infos) {
            if (info.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks the system to kill the package's background processes; true is returned whatever the
     * system did.
     */
    public static boolean killProcess(Context context, String packageName) {
        ActivityManager am = ((ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE));
        am.killBackgroundProcesses(packageName);
        return true;
    }


    /**
     * Returns true when any installed package name contains the given text; null or empty text
     * never matches.
     */
    public static boolean containsPackageName(Context context, String packageName) {
        PackageManager manager = context.getPackageManager();
        List<PackageInfo> pinfo = manager.getInstalledPackages(0);
        for (int i = 0; i < pinfo.size(); i++) {
            PackageInfo info = pinfo.get(i);
            if (packageName != null && packageName.length() > 0){
                if (info.packageName.contains(packageName)) {
                    return true;
                }
            }
        }
        return false;


    }

    /**
     * getIdentifier returns 0 when no resource of that type and name exists in this package.
     */
    public static int getId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
