/*
 * Configures a WebView for hybrid pages: JavaScript, DOM storage and file and content access are
 * on, caching is off, and the shared JavaScriptSupport serves both as the sfImp object and as the
 * handler for URL loads it claims. Alert and confirm dialogs are accepted without showing, and a
 * message containing "webGL" triggers a page callback. After each page finishes, a script defining
 * sfplatform() is added to its head. Pause and resume are guarded by a flag, so the page is told
 * only on a real change of state.
 */
package com.sf.flat;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.http.SslError;
import android.os.Build;
import android.view.KeyEvent;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sf.flat.support.utils.LogHelper;
import com.sf.flat.support.utils.UIKit;

/**
 * 通用web视图。
 **/
@SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
public class DWebView extends WebView {

    // True between onPause and onResume, so repeated calls to either do nothing and the page
    // callbacks are not doubled; it starts false, so an onResume before any onPause is ignored.
    private boolean mPaused = false;


    public DWebView(Context context) {
        super(context);
        init(context);
    }


    @Override
    public void loadUrl(String url) {
        super.loadUrl(url);
        LogHelper.log(" DWebView loadUrl:" + url);

    }


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @SuppressWarnings("deprecation")
    void init(Context context) {

        // 初始化
        WebSettings s = this.getSettings();
        s.setRenderPriority(WebSettings.RenderPriority.HIGH);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            s.setLoadsImagesAutomatically(false);
        }
        //配置webview本地参数
        s.setJavaScriptEnabled(true);
        s.setUseWideViewPort(false);
        s.setBlockNetworkImage(false);
        s.setDomStorageEnabled(true);
        s.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

        //允许访问本地文件、内容、资源
        s.setAllowFileAccess(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            s.setAllowFileAccessFromFileURLs(false);
            s.setAllowUniversalAccessFromFileURLs(false);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            s.setAllowContentAccess(true);
        }
        // API 17 and up; media may start without a user tap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            s.setMediaPlaybackRequiresUserGesture(false);
        }
        s.setNeedInitialFocus(true);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setLoadWithOverviewMode(true);
        s.setLoadsImagesAutomatically(true);
        // Every resource is fetched from the network, never from the HTTP cache.
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);


        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                // Confirming and returning true closes the dialog with no UI, so a page's
                // confirm() always gets true.
                result.confirm();
                if (message.contains("webGL")) {
                    //消息含 webGL 时回调页面
                    UIKit.post(() -> loadUrl(JavaScriptSupport.builderJavaScript("_$CB$onWGLSupport")));
                }
                return true;
            }

            @Override
            public boolean onJsAlert(final WebView view, String url, String message, final JsResult result) {
                result.confirm();
                if (message.contains("webGL")) {
                    //消息含 webGL 时回调页面
                    UIKit.post(() -> loadUrl(JavaScriptSupport.builderJavaScript("_$CB$onWGLSupport")));
                }
                return true;
            }
        });

        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // URLs claimed by JavaScriptSupport, those starting with its header, are consumed
                // as bridge calls; any other URL is loaded in this same view and never handed to
                // another app.
                if (JavaScriptSupport.get().onJavaScriptCall(url)) {
                    return true;
                } else {
                    view.loadUrl(url);
                    return true;
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error cancels the load instead of going on.
                handler.cancel();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Turns image loading back on if it is off when the page ends.
                if (!view.getSettings().getLoadsImagesAutomatically()) {
                    view.getSettings().setLoadsImagesAutomatically(true);
                }

                // Builds a script element whose text defines sfplatform() returning 1 and appends
                // it to the head, so page code can check for that function.
                String js = "";
                js += "var script = document.createElement(\"script\");";
                js += "script.type= 'text/javascript';";

                //大厅版本检测
                js += "script.text=\"function sfplatform() {\n" +
                        "    return 1;\n" +
                        "}\";";

                js += "document.getElementsByTagName('head')[0].appendChild(script);";

                // Goes through the overridden loadUrl, so the injected script is logged too.
                loadUrl("javascript:" + js);

            }
        });
        s.setBlockNetworkLoads(false);
        // Pages reach the shared JavaScriptSupport as window.sfImp; from API 17 only its
        // @JavascriptInterface methods are callable.
        this.addJavascriptInterface(JavaScriptSupport.get(), "sfImp");


    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Super is not called, so WebView's own key-up handling is skipped and every key-up is
        // reported as unhandled.
        return false;
    }

    @Override
    public void onPause() {
        if (mPaused)
            return;
        mPaused = true;
        // The page is told before pausing here and after resuming below, so its callback is issued
        // while the view is running.
        JavaScriptSupport.get().doJavaScript("_$CB$onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        if (!mPaused)
            return;
        mPaused = false;
        super.onResume();
        JavaScriptSupport.get().doJavaScript("_$CB$onResume");
    }

    /**
     * 重新载入WEB
     */
    public void restart(String url) {
        // Stops any load in progress and clears history and the cache, including its disk files,
        // before loading url, so back navigation can't reach the old pages.
        this.stopLoading();
        this.clearHistory();
        this.clearCache(true);
        this.loadUrl(url);
    }
}
