/*
 * Checks CacheManager against the local AssetServer. Each listed URL is saved under the app's
 * cache directory with the bytes the server sent. An empty list, a 404 and a download cut short
 * leave no file and no cached path. CacheTask.runSafely must log what its work throws instead of
 * letting it escape. Downloads run as AsyncTasks, so every cacheAll here waits on awaitAsyncTasks,
 * which VideoBannerViewTest reuses.
 */
package com.bravotra.sdk.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import assets.AssetServer;

@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest {
    /**
     * One server serves every test in the class: it is started before the first test and stopped
     * after the last, and stopping it clears the proxy properties.
     */
    static AssetServer assets;
    Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startAssets() throws Exception {
        assets = new AssetServer();
    }

    @AfterClass
    public static void stopAssets() {
        assets.stop();
    }

    /** Downloads and fetches run one after another on AsyncTask's serial executor: this waits for those queued. */
    public static void awaitAsyncTasks() throws InterruptedException {
        // The executor runs tasks in submission order, so the countdown runs only after every
        // earlier download. The 20-second bound makes a stuck download fail the test instead of
        // hanging it. Main-looper callbacks are not run here.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    String served(String path) {
        // A direct loopback URL, which reaches the server without the proxy setting.
        return "http://127.0.0.1:" + assets.getPort() + path;
    }

    void cacheAll(String... urls) throws Exception {
        CacheManager.cacheAll(context, new JSONObject().put("cacheables", new JSONArray(urls)));
        awaitAsyncTasks();
    }

    @Test
    public void cacheAllDownloadsEachUrlUnderItsOwnName() throws Exception {
        String close = "/dist/images/button_close_55x55.png";
        String play = "/dist/images/button_play_100x100.png";
        assertNull(CacheManager.getCachedPath(context, served(close)));
        cacheAll(served(close), served(play));
        for (String path : new String[] {close, play}) {
            File cached = new File(CacheManager.getCachedPath(context, served(path)));
            // The cached copy sits directly in the cache directory; its bytes must match the file
            // the server read from stubs/ at the same path.
            assertEquals(context.getCacheDir(), cached.getParentFile());
            assertArrayEquals(Files.readAllBytes(new File("stubs" + path).toPath()), Files.readAllBytes(cached.toPath()));
        }
        // A URL that was never listed has no cached path.
        assertNull(CacheManager.getCachedPath(context, served("/dist/images/button_mute_75x75.png")));
    }

    @Test
    public void emptyListAndFailedDownloadCacheNothing() throws Exception {
        cacheAll();
        // Relies on each test starting with an empty cache directory, so any file here would come
        // from the empty list.
        assertEquals(0, context.getCacheDir().list().length);
        cacheAll(served("/dist/images/missing.png"));
        // A 404 leaves neither a cached path nor a partial file behind.
        assertNull(CacheManager.getCachedPath(context, served("/dist/images/missing.png")));
        assertEquals(0, context.getCacheDir().list().length);

        // The connection drops after 7 of the 100 bytes it announced.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // The server reads the request headers up to the blank line, announces 100 bytes, sends
        // only the 7 of "partial" and closes the socket, so the client sees the body end early.
        new Thread(() -> {
            try (Socket socket = server.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                while (!request.readLine().isEmpty()) { }
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\npartial".getBytes());
            } catch (IOException ignored) {
            }
        }).start();
        String dropped = "http://127.0.0.1:" + server.getLocalPort() + "/creative.mp4";
        cacheAll(dropped);
        // The socket is closed only after cacheAll has waited, so the download has already run by
        // then.
        server.close();
        // A truncated download must not be registered as cached.
        assertNull(CacheManager.getCachedPath(context, dropped));
    }

    @Test
    public void runSafelyReportsWhatTheTaskThrows() {
        final IllegalStateException failure = new IllegalStateException("broken cache");
        // runSafely is called on the test thread, so an exception escaping it would fail this test
        // before the log check.
        new CacheTask(context) {
            @Override
            public void execute2() {
                throw failure;
            }
        }.runSafely();
        boolean reported = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Matches by identity: the exact thrown object must appear in a log entry at error
            // level.
            reported |= item.type == Log.ERROR && item.throwable == failure;
        }
        assertTrue(reported);
    }
}
