package com.sf.flat;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The app's start command: Robolectric is the host and this does the host's part, no more.
 * mvn -q test -Dtest=Launch -Dcalls=FILE
 * Each line of FILE is `back`, `pause`, `resume` or an address the page navigates to.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    static ActivityController<MainActivity> controller;
    static DWebView webView;
    static WebViewClient client;

    /** Starts MainActivity as the launcher does and tells the web view client that the lobby page finished loading. */
    static MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        webView = (DWebView) shadowOf(controller.get()).getContentView();
        client = shadowOf(webView).getWebViewClient();
        client.onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        settle();
        return controller.get();
    }

    /** What the page navigated to or was last told. */
    static String lastLoaded() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** The page navigates to url, then background work settles. */
    static boolean navigate(String url) {
        boolean handled = client.shouldOverrideUrlLoading(webView, url);
        settle();
        return handled;
    }

    /** The page calls the bridge; returns what the page was last told. */
    static String call(String functionName, String arguments) {
        navigate("sfgamecenter:{\"functionName\":\"" + functionName + "\",\"arguments\":" + arguments + "}");
        return lastLoaded();
    }

    /** Runs the main looper until it has been quiet for a second, five seconds at most. */
    static void settle() {
        ShadowLooper looper = shadowOf(android.os.Looper.getMainLooper());
        for (int quiet = 0, round = 0; quiet < 20 && round < 100; round++) {
            quiet = looper.isIdle() ? quiet + 1 : 0;
            looper.idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Test
    public void launch() throws Exception {
        String calls = System.getProperty("calls");
        assertNotNull("run as: mvn -q test -Dtest=Launch -Dcalls=FILE", calls);
        ShadowLog.stream = System.out;
        MainActivity activity = start();
        AlertDialog shown = null;
        for (String line : Files.readAllLines(Paths.get(calls))) {
            System.out.println("> " + line);
            if (line.equals("back")) {
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            } else if (line.equals("pause")) {
                controller.pause();
            } else if (line.equals("resume")) {
                controller.resume();
            } else if (!line.trim().isEmpty()) {
                client.shouldOverrideUrlLoading(webView, line);
            }
            settle();
            for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                System.out.println("started activity: " + started.toUri(0));
            }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog != shown && dialog.isShowing()) {
                shown = dialog;
                System.out.println("dialog: " + shadowOf(dialog).getMessage());
            }
        }
        System.out.println("MainActivity finishing: " + activity.isFinishing());
    }
}
