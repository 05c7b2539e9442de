/*
 * Checks the audio cache service against a real HTTP server on the loopback address. The server
 * counts every request, so the tests can prove that a cached file is served without a second
 * fetch. It picks its reply from the request path: HTML for pages, one body for one.mp3, and a
 * second body for anything else, streamed slowly for slow.mp3. Each test starts the server and the
 * app through the harness first. It then drives downloads, errors, cancelling and deleting, and
 * checks status values, files on disk and the broadcasts the harness captured.
 */
package com.briravia.amrdiab2019;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

/** Downloads from a local HTTP server, cancelling, and deleting cached files. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * The two bodies differ in length and content, so a file written under the wrong URL fails the
     * byte comparison.
     */
    static final byte[] ONE_BYTES = "first audio bytes".getBytes();
    static final byte[] TWO_BYTES = "second audio bytes, a little longer".getBytes();

    final AppHarness harness = new AppHarness();
    /**
     * Counts every request the server handled; the tests compare it with the number of downloads
     * that should have reached the network.
     */
    final AtomicInteger fetches = new AtomicInteger();
    HttpServer server;
    String one;
    String two;
    AudioCacheService service;

    @Before
    public void startServerAndApp() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            fetches.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            boolean html = path.endsWith(".html");
            byte[] body = html ? "<html></html>".getBytes() : path.endsWith("one.mp3") ? ONE_BYTES : TWO_BYTES;
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            // For slow.mp3 the declared length is 1 << 20 = 1048576 bytes. At most 101 writes of
            // the 35-byte body follow, about 3.5 KB, so the response never completes before the
            // client gives up or cancels.
            exchange.sendResponseHeaders(200, path.endsWith("slow.mp3") ? 1 << 20 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
                // Only slow.mp3 loops. Flushing before each 100 ms sleep lets partial data reach
                // the client over about 10 seconds, which the cancel test waits for.
                for (int i = 0; i < 100 && path.endsWith("slow.mp3"); i++) {
                    out.flush();
                    Thread.sleep(100);
                    out.write(body);
                }
            } catch (IOException | InterruptedException e) {
                // The client went away.
            }
        });
        server.start();
        // The base URL is built from the port actually bound, since port 0 was requested.
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/audio/";
        one = base + "one.mp3";
        two = base + "two.mp3";
        service = harness.startApp();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server without waiting for open exchanges, such as a slow stream
        // still running.
        server.stop(0);
    }

    private void downloadBoth() {
        harness.send("DOWNLOAD", "FROM_URI", one);
        // The second download is started as a direct service intent with AUTOPLAY set, so the test
        // covers both ways in and can tell their broadcasts apart.
        harness.app.startService(new Intent(harness.app, AudioCacheService.class)
                .setAction(AppHarness.ACTION + "DOWNLOAD")
                .putExtra(AppHarness.EXTRA + "FROM_URI", two)
                .putExtra(AppHarness.EXTRA + "AUTOPLAY", true));
        harness.await(() -> harness.got("DOWNLOADED", one) && harness.got("DOWNLOADED", two));
    }

    @Test
    public void downloadsFetchBothFilesAndServeCachedFileWithoutFetching() throws IOException {
        downloadBoth();
        assertArrayEquals(ONE_BYTES, Files.readAllBytes(new File(service.getPath(one)).toPath()));
        assertArrayEquals(TWO_BYTES, Files.readAllBytes(new File(service.getPath(two)).toPath()));
        assertEquals(service.generatePath(two), service.getPath(two));
        assertEquals(CacheStatus.DOWNLOADED, service.getStatus(one));
        assertTrue(service.hasFile(one) && service.hasFile(two));
        assertTrue(harness.got("DOWNLOADING", one) && harness.got("DOWNLOADING", two));
        // The default true would pass only if the extra were missing, so this proves that
        // DOWNLOADED for the first URL carries AUTOPLAY false.
        assertFalse(harness.all("DOWNLOADED", one).get(0).getBooleanExtra(AppHarness.EXTRA + "AUTOPLAY", true));
        assertTrue(harness.all("DOWNLOADED", two).get(0).getBooleanExtra(AppHarness.EXTRA + "AUTOPLAY", false));

        // A repeat download of a cached URL answers ALREADY_IN_CACHE and leaves the fetch count at
        // 2; with the second argument true, the test expects a third fetch and a second DOWNLOADED
        // broadcast.
        assertTrue(service.download(one, false, false));
        harness.await(() -> harness.got("ALREADY_IN_CACHE", one));
        assertEquals(CacheStatus.READY, service.getStatus(one));
        assertEquals(2, fetches.get());
        assertTrue(service.download(one, true, false));
        harness.await(() -> harness.all("DOWNLOADED", one).size() == 2);
        assertEquals(3, fetches.get());
    }

    @Test
    public void unacceptablePageEndsInErrorAndNoNetworkFetchesNothing() {
        String page = one.replace("one.mp3", "page.html");
        // The page is served as text/html, which the service must refuse; the error message has to
        // name that content type and no file may remain.
        assertTrue(service.download(page, false, false));
        harness.await(() -> service.getStatus(page) == CacheStatus.ERROR);
        harness.await(() -> harness.got("ERROR", null));
        assertTrue(harness.all("ERROR", null).get(0).getStringExtra(AppHarness.EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertTrue(harness.got("ERROR", page));
        assertFalse(new File(service.getPath(page)).exists());
        assertFalse(service.hasFile(page));

        ConnectivityManager manager = (ConnectivityManager) harness.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, download returns false, no service start is queued and the count
        // stays at 1, the page fetch alone.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(service.download(one, false, false));
        harness.await(() -> shadowOf(harness.app).peekNextStartedService() == null);
        assertEquals(1, fetches.get());
        assertFalse(service.contains(one));
    }

    @Test
    public void cancelStopsRunningDownloadAndRemovesPartialFile() {
        String slow = one.replace("one.mp3", "slow.mp3");
        assertTrue(service.download(slow, false, false));
        harness.await(() -> service.getStatus(slow) == CacheStatus.DOWNLOADING);
        // Cancelling waits until some bytes are on disk, so the partial file exists and its
        // removal is really checked.
        harness.await(() -> new File(service.getPath(slow)).length() > 0);
        long start = System.currentTimeMillis();
        service.cancelDownload(slow);
        harness.await(() -> service.getStatus(slow) == CacheStatus.CANCELLED);
        // The 5-second limit is well under the server's roughly 10-second stream, so the download
        // can't simply have finished.
        assertTrue(System.currentTimeMillis() - start < 5000);
        assertFalse(new File(service.getPath(slow)).exists());
        assertFalse(service.hasFile(slow));
    }

    @Test
    public void deleteRemovesOneCachedFileAndLeavesTheOther() {
        downloadBoth();
        String onePath = service.getPath(one);
        harness.send("DELETE", "FROM_URI", one);
        harness.await(() -> harness.got("DELETED", one));
        // DELETED reports the removed file's path in TO_PATH, and the URL's status goes back to
        // READY, while the other download stays DOWNLOADED.
        assertEquals(onePath, harness.all("DELETED", one).get(0).getStringExtra(AppHarness.EXTRA + "TO_PATH"));
        assertFalse(new File(onePath).exists());
        assertFalse(service.hasFile(one));
        assertEquals(CacheStatus.READY, service.getStatus(one));
        assertTrue(new File(service.getPath(two)).exists() && service.hasFile(two));
        assertEquals(CacheStatus.DOWNLOADED, service.getStatus(two));

        int broadcasts = harness.received.size();
        assertFalse(service.deleteCachedFile("http://127.0.0.1/never.mp3"));
        // Idling the main looper runs any pending broadcast before counting, so an unknown URL is
        // shown to produce none.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(broadcasts, harness.received.size());
    }
}
