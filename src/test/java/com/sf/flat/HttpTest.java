/*
 * Drives the app's HTTP paths end to end against a real HttpServer on a free localhost port,
 * calling the page bridge through Launch. One handler records every request with its method, URI,
 * Range, utoken and body, and serves APK for paths ending in .apk, text for /nav, 500 for /500 and
 * 404 for the rest, honouring an open-ended Range with 206 or 416. Tests then check the started
 * intents, the files saved under HuiTuiHelper.BASEDIR and what the page was last told.
 */
package com.sf.flat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import com.sf.flat.support.utils.IOUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** What goes over HTTP, against a local server: push-back apps, update, navigation and event upload. */
@RunWith(RobolectricTestRunner.class)
public class HttpTest {

    /**
     * Served for every .apk path and compared byte for byte with the saved file, so any truncation
     * or doubled append fails a test.
     */
    private static final byte[] APK = "PK-not-really-an-apk-0123456789".getBytes();

    /**
     * A thread-safe list because the handler runs on the server's threads while tests read it on
     * the test thread.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private String base;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system choose a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String range = exchange.getRequestHeaders().getFirst("Range");
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " range=" + range
                    + " utoken=" + exchange.getRequestHeaders().getFirst("utoken")
                    + " body=" + IOUtils.readString(exchange.getRequestBody()));
            // Picks the body by path; anything other than .apk or /nav gets no body.
            byte[] body = path.endsWith(".apk") ? APK : path.equals("/nav") ? "served body".getBytes() : null;
            int code = body != null ? 200 : path.equals("/500") ? 500 : 404;
            if (body != null && range != null) {
                // Keeps only the digits, so bytes=10- gives 10. APK is 31 bytes: from 10 gives 206
                // with the last 21 bytes, from 31 gives 416 and no body.
                int from = Integer.parseInt(range.replaceAll("\\D", ""));
                code = from < body.length ? 206 : 416;
                body = from < body.length ? Arrays.copyOfRange(body, from, body.length) : null;
            }
            // Length -1 tells HttpServer there is no body, as for 404, 500 and 416.
            exchange.sendResponseHeaders(code, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
        // FileProvider keeps the first test's data folder in a static cache; each Robolectric test has its own folder
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // Runs after the cache is cleared so each test gets a fresh activity and page bridge.
        Launch.start();
    }

    @After
    public void stop() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Sends a push-back item as GhutuiAct's single argument after putting this server's address in
     * place of BASE; the JSON sits in single quotes, so it may hold none itself.
     */
    private void pushBack(String json) {
        Launch.call("GhutuiAct", "['" + json.replace("BASE", base) + "']");
    }

    /**
     * Each call removes the intent it returns, so successive calls walk through started activities
     * in order and null means none are left.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Where push-back and update downloads land: the download folder inside the app's private
     * BASEDIR directory, named after gid or appId plus .apk.
     */
    private static File downloaded(String name) {
        return new File(RuntimeEnvironment.getApplication().getDir(HuiTuiHelper.BASEDIR, Context.MODE_PRIVATE), "download/" + name);
    }

    /**
     * Checks that the next started activity views the saved file as an apk through the app's
     * FileProvider authority, and that the file holds exactly APK.
     */
    private static void assertInstallerOpened(String name) throws Exception {
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals("com.sf.ga.kxmc.fileProvider", intent.getData().getAuthority());
        assertTrue(intent.getData().getPath().endsWith("/download/" + name));
        assertArrayEquals(APK, Files.readAllBytes(downloaded(name).toPath()));
    }

    @Test
    public void pushBackApkIsDownloadedAndInstallerOpens() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // still kept in the app's own folder
        // The package is not installed, so the apk is fetched first.
        pushBack("{\"type\":2,\"zip\":\"BASE/a.apk\",\"gid\":\"g1\",\"pname\":\"not.installed\"}");
        assertInstallerOpened("g1.apk");
        // The installer is the only activity started.
        assertNull(nextStarted());
    }

    @Test
    public void installedPushBackAppIsLaunchedAndType5OpensItsAddress() {
        // Registers a launcher activity so the package manager reports the game as installed and
        // launchable.
        ComponentName game = new ComponentName("com.example.game", "com.example.game.Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(game);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(game, filter);
        // An installed package is launched directly instead of downloaded.
        pushBack("{\"type\":2,\"zip\":\"BASE/a.apk\",\"gid\":\"g2\",\"pname\":\"com.example.game\"}");
        assertEquals(game, nextStarted().getComponent());
        // Type 5 opens src in a view intent.
        pushBack("{\"type\":5,\"src\":\"http://localhost:8080/promo\"}");
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://localhost:8080/promo", view.getDataString());
        // Neither push-back touched the server.
        assertTrue(requests.isEmpty());
    }

    @Test
    public void failedDownloadStartsNothingAndMayBeTriedAgain() throws Exception {
        // /missing answers 404, so no installer starts; the retry under the same gid must still
        // download and open it.
        pushBack("{\"type\":2,\"zip\":\"BASE/missing\",\"gid\":\"g3\",\"pname\":\"not.installed\"}");
        assertNull(nextStarted());
        pushBack("{\"type\":2,\"zip\":\"BASE/a.apk\",\"gid\":\"g3\",\"pname\":\"not.installed\"}");
        assertInstallerOpened("g3.apk");
    }

    @Test
    public void partialDownloadAsksOnlyForTheRest() throws Exception {
        // Seeds the first 10 bytes of APK, as an interrupted earlier download would leave them.
        downloaded("g4.apk").getParentFile().mkdirs();
        Files.write(downloaded("g4.apk").toPath(), Arrays.copyOf(APK, 10));
        pushBack("{\"type\":2,\"zip\":\"BASE/a.apk\",\"gid\":\"g4\",\"pname\":\"not.installed\"}");
        // The resumed request starts at byte 10; the 206 answer carries the remaining 21 bytes,
        // which are appended.
        assertTrue(requests.get(0).contains("range=bytes=10-"));
        assertInstallerOpened("g4.apk");
        pushBack("{\"type\":2,\"zip\":\"BASE/a.apk\",\"gid\":\"g4\",\"pname\":\"not.installed\"}");
        // The file is now complete, so the Range starts at 31, the server answers 416 and the
        // installer opens again on the existing file.
        assertTrue(requests.get(1).contains("range=bytes=" + APK.length + "-"));
        assertInstallerOpened("g4.apk");
    }

    @Test
    public void mandatoryUpdateStartsAgainOnResume() throws Exception {
        // An update whose apk is base/b.apk and whose saved file is app1.apk; the test name says
        // it is treated as mandatory.
        Launch.call("Gupdate", "['app1','u',3,'" + base + "/b.apk',7,7]");
        assertInstallerOpened("app1.apk");
        // Pausing and resuming runs MainActivity.onResume, which retries the update while
        // isMandatoryUpdate is set.
        Launch.controller.pause();
        Launch.controller.resume();
        Launch.settle();
        assertInstallerOpened("app1.apk");
        // One request per attempt: the first download and the retry after resume.
        assertEquals(2, requests.size());
    }

    @Test
    public void launchAnswersThePageWithTheNavigationBodyOrFail() {
        Launch.call("Glaunch", "['" + base + "/nav','onNav',12,34]");
        // The ids are added to the given address as query parameters.
        assertTrue(requests.get(0).startsWith("GET /nav?gameId=12&roomId=34 "));
        // The page callback receives the served body as a quoted argument.
        assertEquals("javascript:onNav('served body')", Launch.lastLoaded());
        Launch.call("Glaunch", "['" + base + "/500','onNav',12,34]");
        // A 500 makes openStream throw, so the callback gets JavaScriptSupport.fail instead.
        assertEquals("javascript:onNav('{\"r\":\"fail\"}')", Launch.lastLoaded());
    }

    @Test
    public void uploadEventPostsTheParamsWithTheToken() {
        Launch.call("GappUploadEvent", "['tok','" + base + "/ev','a=1']");
        // The POST carries the token header and the params as its body, with no Range header.
        assertEquals("POST /ev range=null utoken=tok body=a=1", requests.get(0));
    }
}
