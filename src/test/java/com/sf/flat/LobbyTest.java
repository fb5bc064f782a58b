/*
 * Exercises the lobby through Robolectric, with Launch starting MainActivity afresh before each
 * test and home holding the expected lobby address. Tests drive the page bridge with sfgamecenter:
 * addresses and check what the view was last told or loaded, the dialogs shown, whether the
 * activity is finishing and the view's settings.
 */
package com.sf.flat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.webkit.JsResult;

import com.sf.fkyx.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LobbyTest {

    private MainActivity activity;
    private String home;

    @Before
    public void start() {
        activity = Launch.start();
        home = activity.getString(R.string.home_url);
    }

    @Test
    public void startShowsLobbyAndInjectsPlatformScript() {
        assertTrue(Launch.webView.isShown());
        // Pages loaded from file URLs may not read other files or any other origin.
        assertFalse(Launch.webView.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(Launch.webView.getSettings().getAllowUniversalAccessFromFileURLs());
        // Once the lobby finishes loading, the view is told a javascript: script that defines
        // sfplatform.
        assertTrue(Launch.lastLoaded().startsWith("javascript:"));
        assertTrue(Launch.lastLoaded().contains("function sfplatform()"));
        // A recreated activity loads home again in its new view.
        Launch.controller.recreate();
        DWebView lobby = (DWebView) shadowOf(Launch.controller.get()).getContentView();
        assertEquals(home, shadowOf(lobby).getLastLoadedUrl());
    }

    @Test
    public void bridgeCallsAreConsumedAndOtherAddressesLoadInTheView() {
        String before = Launch.lastLoaded();
        // Every sfgamecenter: address is consumed, even one whose body is not JSON, and none of
        // them reaches the view.
        assertTrue(Launch.navigate("sfgamecenter:{\"functionName\":\"Pbuy\",\"arguments\":[1]}"));
        assertTrue(Launch.navigate("sfgamecenter:{\"functionName\":\"Sshare\",\"arguments\":[]}"));
        assertTrue(Launch.navigate("sfgamecenter:not json"));
        assertEquals(before, Launch.lastLoaded());
        // Any other address also returns true, yet it is loaded into the same view, as lastLoaded
        // shows.
        assertTrue(Launch.navigate("http://localhost:8080/room"));
        assertEquals("http://localhost:8080/room", Launch.lastLoaded());
    }

    @Test
    public void restartReloadsTheLobbyOnlyForType2() {
        Launch.navigate("http://localhost:8080/room");
        // Grestart with 1 leaves the current page and the cache alone.
        assertEquals("http://localhost:8080/room", Launch.call("Grestart", "[1]"));
        assertFalse(shadowOf(Launch.webView).wasClearCacheCalled());
        // With 2 the cache and history are cleared and home is loaded.
        assertEquals(home, Launch.call("Grestart", "[2]"));
        assertTrue(shadowOf(Launch.webView).wasClearCacheCalled());
        assertTrue(shadowOf(Launch.webView).wasClearHistoryCalled());
    }

    @Test
    public void exitFinishesTheActivity() {
        Launch.call("Gexit", "[]");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void webGLMessagesReachThePage() {
        JsResult result = new JsResult(r -> { });
        // An alert whose text is no webGL makes the bridge tell the page _$CB$onWGLSupport.
        shadowOf(Launch.webView).getWebChromeClient().onJsAlert(Launch.webView, home, "no webGL", result);
        Launch.settle();
        assertEquals("javascript:_$CB$onWGLSupport()", Launch.lastLoaded());
        assertEquals(home, Launch.call("Grestart", "[2]"));
        // After the restart, a Galert with other text leaves home in place, while the no webGL
        // text triggers the callback again.
        assertEquals(home, Launch.call("Galert", "[\"hello\"]"));
        assertEquals("javascript:_$CB$onWGLSupport()", Launch.call("Galert", "[\"no webGL\"]"));
    }

    @Test
    public void loadErrorShowsTheMessageAndReloads() {
        Launch.navigate("http://localhost:8080/room");
        // GloadErr shows its message in an AlertDialog whose positive button reloads.
        Launch.call("GloadErr", "[\"lost\"]");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("lost", shadowOf(dialog).getMessage().toString());
        // Clicking reload runs restartCommon, which loads home.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launch.settle();
        assertEquals(home, Launch.lastLoaded());
    }

    @Test
    public void backPauseAndResumeReachThePage() {
        // Back reaches the page as _$CB$onBack and the activity stays open.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Launch.settle();
        assertEquals("javascript:_$CB$onBack()", Launch.lastLoaded());
        assertFalse(activity.isFinishing());
        // Pause and resume each reach the page as their own callback.
        Launch.controller.pause();
        Launch.settle();
        assertEquals("javascript:_$CB$onPause()", Launch.lastLoaded());
        Launch.controller.resume();
        Launch.settle();
        assertEquals("javascript:_$CB$onResume()", Launch.lastLoaded());
    }

    @Test
    public void pagePropertiesAreKeptAcrossARestart() {
        // The bridge is registered on the view under the name sfImp.
        JavaScriptSupport bridge = (JavaScriptSupport) shadowOf(Launch.webView).getJavascriptInterface("sfImp");
        assertEquals("", bridge.getProperty("k"));
        bridge.setProperty("k", "v");
        assertEquals("v", bridge.getProperty("k"));
        // Values live in SharedPreferences, so the bridge of the recreated activity still reads v.
        Launch.controller.recreate();
        assertEquals("v", JavaScriptSupport.get().getProperty("k"));
    }
}
