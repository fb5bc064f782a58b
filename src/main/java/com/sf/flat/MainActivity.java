/*
 * Hosts the game lobby as a full-screen DWebView that loads the home_url string resource, and
 * keeps a static reference to the running activity so other code can reach it or finish it.
 * onCreate must run first: it sets that reference and initialises XFramework before the view is
 * built. The back key, pause and resume are forwarded to the view and the page bridge, and while
 * isMandatoryUpdate is set each resume hands retryUpdateInfo back to JavaScriptSupport.update.
 */
package com.sf.flat;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.KeyEvent;

import com.sf.fkyx.R;
import com.sf.flat.support.utils.LogHelper;
import com.sf.flat.support.utils.UIKit;
import com.sf.flat.support.utils.XFramework;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * @Description:游戏大厅：全屏显示 DWebView
 */
public class MainActivity extends Activity {

    /**
     * Set in onCreate and not cleared in this class, so after a recreate it points at the newest
     * instance; null before the first onCreate.
     */
    private static MainActivity mainActivity;

    /**
     * When true, onResume retries the update with retryUpdateInfo; nothing in this class sets
     * either field.
     */
    public boolean isMandatoryUpdate = false;
    public JSONArray retryUpdateInfo;

    private DWebView webView;

    public static MainActivity getMainActivity() {
        return mainActivity;
    }

    public static void safeExit() {
        if (mainActivity != null) {
            mainActivity.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = this;
        // Must come before UIKit.post or any use of the application context, since both read
        // fields that init sets.
        XFramework.init(this);
        webView = new DWebView(this);
        setContentView(webView);
        webView.loadUrl(getString(R.string.home_url));
    }

    public void restartCommon() {
        webView.restart(getString(R.string.home_url));
    }

    /**
     * 可在任意线程调用
     */
    public void loadURLCommon(String url) {
        // Posted to the main handler because WebView methods must run on the UI thread.
        UIKit.post(() -> webView.loadUrl(url));
    }

    public void onLoadErr(String message, String title) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.reload, (dialog, which) -> restartCommon())
                .show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            JavaScriptSupport.get().eventBack();
            // Returning true consumes the key, so back never finishes the activity here; the page
            // decides what back does.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
        if (isMandatoryUpdate) {
            // 强制更新：回到应用时重新开始更新
            try {
                JavaScriptSupport.get().update(retryUpdateInfo);
            } catch (JSONException e) {
                LogHelper.e("update", "retry update err:" + e);
            }
        }
    }
}
