/*
 * Carries calls between web pages and native code. A page calls in by loading a URL that starts
 * with sfgamecenter and one more character, followed by a JSON object with functionName and
 * optional arguments; onJavaScriptCall parses it and, by the first letter of the name, offers it
 * to the Social, Analytics, System or DA delegate or to the built-in G handlers. Native code calls
 * the page through doJavaScript, which builds a javascript: URL and has the main activity load it.
 * The single shared instance also serves as the page's sfImp object through its three
 * @JavascriptInterface methods.
 */
package com.sf.flat;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.sf.flat.sj.AnalyticsJSDelegate;
import com.sf.flat.sj.DAJSDelegate;
import com.sf.flat.sj.SocialJSDelegate;
import com.sf.flat.sj.SystemJSDelegate;
import com.sf.flat.support.utils.LogHelper;
import com.sf.flat.support.utils.MyPostTask;
import com.sf.flat.support.utils.UIKit;
import com.sf.flat.support.utils.Utils;
import com.sf.flat.support.utils.XFramework;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description:混合开发的JavaScript支持
 */

public class JavaScriptSupport {

    public static final String TAG = "JavaScriptSupport";
    /**
     * The first letter of functionName picks the handler: P, S, A, M, D or G.
     */
    public static final String PAY = "P";
    public static final String Social = "S";
    public static final String Analytics = "A";
    public static final String Sys = "M";
    public static final String DA = "D";
    public static final String GB = "G";
    /**
     * Prefix of bridge URLs; onJavaScriptCall skips it plus one separator character.
     */
    public static final String SFHEADER = "sfgamecenter";
    /**
     * Ready-made JSON results whose one field r is ok, fail or cancel.
     */
    public static final String success = "{\"r\":\"ok\"}";
    public static final String fail = "{\"r\":\"fail\"}";
    public static final String cancel = "{\"r\":\"cancel\"}";


    public SocialJSDelegate getSocialJSDelegate() {
        return socialJSDelegate;
    }

    public AnalyticsJSDelegate getAnalyticsJSDelegate() {
        return analyticsJSDelegate;
    }

    public SystemJSDelegate getSystemJSDelegate() {
        return systemJSDelegate;
    }

    public DAJSDelegate getDaJSDelegate() {
        return daJSDelegate;
    }

    public SocialJSDelegate socialJSDelegate;

    public AnalyticsJSDelegate analyticsJSDelegate;

    public SystemJSDelegate systemJSDelegate;

    public DAJSDelegate daJSDelegate;

    /**
     * With the private constructor, get() always returns this one instance, which owns one of each
     * delegate.
     */
    private static JavaScriptSupport instance = new JavaScriptSupport();

    private JavaScriptSupport() {
        socialJSDelegate = new SocialJSDelegate();
        analyticsJSDelegate = new AnalyticsJSDelegate();
        systemJSDelegate = new SystemJSDelegate();
        daJSDelegate = new DAJSDelegate();
    }

    public static JavaScriptSupport get() {
        return instance;
    }

    public void eventBack() {
        // Calls the page's _$CB$onBack with no arguments.
        doJavaScript("_$CB$onBack");
    }


    /**
     * Arguments are [url, callback name, gameId?, roomId?]; missing ids become 0, and a missing
     * url or callback throws. Navigation runs on a new thread, so the bridge call returns at once.
     */
    private void launch(JSONArray array) throws JSONException {
        final String url = array.getString(0);
        final String cb = array.getString(1);

        final int gameId = array.optInt(2, 0);
        final int roomId = array.optInt(3, 0);


        LogHelper.e("test", "launch cb:" + cb);
        new Thread(() ->
            NavigationReqHelper.get().navi(url, cb, gameId, roomId)
        ).start();
    }


    /**
     * Arguments are [appId, update, urlVersion, appurl, mustVersion, nowVersion?]; indices 0, 1
     * and 3 must be present. If a sixth element exists and equals mustVersion, the main activity
     * is flagged for a mandatory update and keeps the whole array for a retry; e.g. [.., 5, 5]
     * sets the flag, while [.., 5, 4] or a five-element array does not.
     */
    public void update(JSONArray array) throws JSONException {
        final String appId = array.getString(0);
        final String update = array.getString(1);
        int urlVersion = array.optInt(2, 0);
        final String appurl = array.getString(3);
        final int mustVersion = array.optInt(4, 0);
        final int nowVersion;
        if (array.length() > 5) {
            nowVersion = array.optInt(5, 0);
            if (mustVersion == nowVersion) {
                MainActivity.getMainActivity().isMandatoryUpdate = true;
                MainActivity.getMainActivity().retryUpdateInfo = array;
            }
        }

        LogHelper.e("test", "update url:" + appurl);

        // urlVersion and mustVersion reach UpdateHelper as 0 when absent.
        UpdateHelper.get().start(update, appurl, urlVersion, appId, mustVersion);
    }

    private void restart(JSONArray array) throws JSONException {
        // Only type 2 is handled; a missing value reads as 0 and is just logged.
        int type = array.optInt(0);
        if (type == 2) {
            MainActivity.getMainActivity().restartCommon();
        } else {
            LogHelper.e(TAG, "not support");
        }

    }


    /**
     * 汇推包处理
     */
    private void hutuiAct(JSONArray array) throws JSONException {
        LogHelper.e("hutuiAct", "hutuiAct" + array.toString());

        // The first argument is itself a JSON string; string fields missing from it default to a
        // single space.
        JSONObject object = new JSONObject(array.getString(0));



        int type = object.optInt("type");
        final String zip = object.optString("zip", " ");
        final String gid = object.optString("gid", " ");
        final String pname = object.optString("pname", " ");
        final String src = object.optString("src", " ");
        LogHelper.e("hutuiAct", "src" + src);

        // Type 2 installs or launches an APK, types 5 and 6 open src with an ACTION_VIEW intent,
        // and other types do nothing.
        if (type == 2) {//apk

            hutuiActApk(pname, zip, gid);
        } else if (type == 5 || type == 6) { //deeplink 或者 默认浏览器打开
            Uri uri = Uri.parse(src);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            MainActivity.getMainActivity().startActivity(intent);
        }

    }

    private void hutuiActApk(String pname, String zip, String gid) {
        LogHelper.e("hutuiAct", "hutuiActApk");
        // An installed package is launched at once; otherwise the zip URL is downloaded under gid
        // by HuiTuiHelper, which ignores the call while another download runs.
        if (Utils.isAppInstalled(pname)) {
            //如果已经安装就直接启动
            PackageManager packageManager = XFramework.getApplicationContext().getPackageManager();
            Intent intent = packageManager.getLaunchIntentForPackage(pname);

            // The intent from getLaunchIntentForPackage carries FLAG_ACTIVITY_NEW_TASK, which
            // starting from the application context requires.
            XFramework.getApplicationContext().startActivity(intent);

        } else {
            LogHelper.e("hutuiAct", "start");
            HuiTuiHelper.get().start(zip, gid);
        }

    }

    private String getGlobalFunctionName(String name) {
        // E.g. "launch" becomes "Glaunch", the functionName a page must send.
        return GB + name;
    }

    /**
     * Matches the whole name exactly; an unknown G name returns false, and the caller still treats
     * the URL as consumed.
     */
    private boolean onGB(String functionName, JSONArray arguments) throws JSONException {
        if (functionName.equals(getGlobalFunctionName("launch"))) {
            launch(arguments);
            return true;
        } else if (functionName.equals(getGlobalFunctionName("update"))) {
            update(arguments);
            return true;
        } else if (functionName.equals(getGlobalFunctionName("restart"))) {
            restart(arguments);

            return true;
        } else if (functionName.equals(getGlobalFunctionName("exit"))) {

            MainActivity.safeExit();
            return true;
        } else if (functionName.equals(getGlobalFunctionName("hutuiAct"))) {
            hutuiAct(arguments);
            return true;
        } else if (functionName.equals(getGlobalFunctionName("alert"))) {
            onAlert(arguments);
            return true;
        } else if (functionName.equals(getGlobalFunctionName("loadErr"))) {
            onLoadErr(arguments);
            return true;
        } else if (functionName.equals(getGlobalFunctionName("appUploadEvent"))) {
            appUploadEvent(arguments);
            return true;
        }
        return false;
    }

    /**
     * JSON errors are swallowed; only a message containing "webGL" has any effect.
     */
    private void onAlert(JSONArray arguments) {
        try {
            String errString = arguments.getString(0);
            if (errString.contains("webGL")) {
                //消息含 webGL 时回调页面
                UIKit.post(() -> doJavaScript("_$CB$onWGLSupport"));
            }
        } catch (JSONException e) {

        }
    }

    private void onLoadErr(JSONArray arguments) {
        try {
            String errString = arguments.getString(0);

            // Passes the error text and an empty second value to the main activity.
            MainActivity.getMainActivity().onLoadErr(errString, "");

        } catch (JSONException e) {

        }
    }

    private void appUploadEvent(JSONArray arguments) {

        try {
            String utoken = arguments.getString(0);
            String url = arguments.getString(1);
            String params = arguments.getString(2);
            // The three strings go to MyPostTask in this order; a missing one throws and is
            // swallowed, so nothing is sent.
            new MyPostTask().execute(utoken,url,params);
        } catch (JSONException e) {

        }
    }

    /**
     * Returns false only for URLs not starting with sfgamecenter, which DWebView then loads. E.g.
     * sfgamecenter:{"functionName":"Glaunch","arguments":["u","cb"]} drops the first 13
     * characters, parses the rest and ends in launch.
     */
    public boolean onJavaScriptCall(String url) {
        if (url.startsWith(SFHEADER)) {
            try {
                // 跳过前缀及其后的分隔符
                String json = url.substring(SFHEADER.length() + 1);
                JSONObject obj = new JSONObject(json);
                String functionName = obj.getString("functionName");
                JSONArray arguments = null;
                if (obj.has("arguments")) {
                    arguments = obj.getJSONArray("arguments");
                    LogHelper.e(TAG, " js call:" + functionName + " " + arguments.toString());
                } else
                    LogHelper.e(TAG, " js call:" + functionName);
                // Prefixes are tested in turn and a delegate returning false lets the next test
                // run; each is one distinct letter, so at most one matches. Names starting with P
                // are consumed with no action.
                if (functionName.startsWith(Social)) {
                    if (socialJSDelegate.onSocial(functionName, arguments))
                        return true;
                }
                if (functionName.startsWith(Analytics)) {

                    if (analyticsJSDelegate.onAnalytics(functionName, arguments))
                        return true;
                }
                if (functionName.startsWith(Sys)) {
                    if (systemJSDelegate.onSys(functionName, arguments))
                        return true;
                }
                if (functionName.startsWith(DA)) {
                    if (daJSDelegate.onDA(functionName, arguments))
                        return true;
                }
                if (functionName.startsWith(GB)) {

                    if (onGB(functionName, arguments))
                        return true;
                }
                if (functionName.startsWith(PAY)) {

                    return true;
                }
            } catch (Throwable e) {
                LogHelper.e(TAG, " javaScriptCall err:" + e);
            }
            return true;

        } else
            return false;

    }

    /**
     * The main activity does the loading, so it must exist when this is called.
     */
    public void doJavaScript(String method, Object... arguments) {
        MainActivity.getMainActivity().loadURLCommon(builderJavaScript(method, arguments));
    }


    /**
     * Strings are wrapped in single quotes as they are, other values use toString, and a null
     * element throws. E.g. ("f", "a", 2) gives javascript:f('a',2).
     */
    public static String builderJavaScript(String method, Object... arguments) {
        StringBuilder builder = new StringBuilder();
        builder.append("javascript:");
        builder.append(method);
        builder.append("(");
        for (int i = 0; i < arguments.length; i++) {
            Object obj = arguments[i];
            if (obj instanceof String) {
                builder.append("'");
                builder.append(obj);
                builder.append("'");

            } else
                builder.append(obj.toString());
            if (i < arguments.length - 1)
                builder.append(",");
        }
        builder.append(")");
        return builder.toString();
    }


    /**
     * Called from pages as sfImp.getProperty; WebView invokes it on its own background thread, not
     * the UI thread.
     */
    @JavascriptInterface
    @SuppressLint("JavascriptInterface")
    public String getProperty(String name) {
        return systemJSDelegate.getProperty(name);
    }

    @JavascriptInterface
    @SuppressLint("JavascriptInterface")
    public void setProperty(String name, String val) {
        systemJSDelegate.setProperty(name, val);
    }

    /**
     * JS注入查询是否支持特定的操作
     */
    @JavascriptInterface
    @SuppressLint("JavascriptInterface")
    public String socialIsSupport() {
        // The answer comes from the social delegate as a string.
        return socialJSDelegate.IsSupport();
    }

}
