/*
 * Runs the real AudioCacheService, AudioCacheMap, loader and saver through AppHarness. It checks
 * what a bound client reads and hears, and what survives a save, a reload, a destroy or a parcel
 * round trip.
 */
package com.briravia.amrdiab2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The cache through the bound service, and its saving and loading. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * The .invalid names never resolve, and no test here downloads.
     */
    static final String ONE = "http://example.invalid/audio/one.mp3";
    static final String TWO = "http://example.invalid/audio/two.mp3";

    /**
     * JUnit builds a new test instance per test, so each test starts with an empty received list.
     */
    final AppHarness harness = new AppHarness();

    private List<String> statusBroadcasts() {
        List<String> found = new ArrayList<>();
        for (Intent intent : harness.all("STATUS_CHANGE", null)) {
            // Formats each STATUS_CHANGE as uri and status so the list compares directly with what
            // the listener heard.
            found.add(intent.getStringExtra(AppHarness.EXTRA + "FILE") + " " + intent.getStringExtra(AppHarness.EXTRA + "STATUS"));
        }
        return found;
    }

    @Test
    public void boundClientSetsReadsAndHearsEachStatusChange() {
        AudioCacheService service = harness.startApp();
        // onBind's binder hands back the service object itself, used here through the CacheStore
        // interface.
        CacheStore store = ((ServiceBinder) service.onBind(new Intent(harness.app, AudioCacheService.class))).getService();
        List<String> heard = new ArrayList<>();
        store.setListener((uri, status) -> heard.add(uri + " " + status));

        // Of these four calls only setItemStatus and setStatus change a status. setPriority
        // creates TWO with NONE, so two notifications are expected.
        store.setItemStatus(ONE, 2, CacheStatus.QUEUED);
        store.setPath(ONE, "/audio/one.mp3");
        store.setPriority(TWO, 5);
        store.setStatus(TWO, CacheStatus.ERROR);
        // The listener is called at once, but broadcasts arrive only when await idles the main
        // looper.
        harness.await(() -> statusBroadcasts().size() == 2);
        assertEquals(List.of(ONE + " QUEUED", TWO + " ERROR"), heard);
        assertEquals(heard, statusBroadcasts());
        assertEquals(2, store.getItem(ONE).priority);
        assertEquals(CacheStatus.QUEUED, store.getStatus(ONE));
        assertEquals("/audio/one.mp3", store.getPath(ONE));
        assertEquals(5, store.getItem(TWO).priority);
        // Reading an unknown uri gives defaults without adding it.
        assertEquals(CacheStatus.NONE, store.getStatus("http://example.invalid/none.mp3"));
        assertFalse(store.contains("http://example.invalid/none.mp3"));

        // The LOADED reply replaces the cache; the new one reports its changes the same way.
        service.requestCacheLoad("other.dat");
        // other.dat does not exist, so the new cache is empty: READY on ONE is a change from NONE,
        // and TWO is gone.
        harness.await(() -> harness.got("LOADED", "other.dat"));
        store.setStatus(ONE, CacheStatus.READY);
        harness.await(() -> statusBroadcasts().size() == 3);
        assertEquals(ONE + " READY", heard.get(2));
        assertEquals(ONE + " READY", statusBroadcasts().get(2));
        assertFalse(store.contains(TWO));
    }

    @Test
    public void savedCacheLoadsBackIntoNewServiceWithEveryField() {
        AudioCacheService service = harness.startApp();
        service.setItemStatus(ONE, 3, CacheStatus.DOWNLOADED);
        service.setPath(ONE, "/audio/one.mp3");
        service.setAvailable(ONE, true);
        service.setItemStatus(TWO, 1, CacheStatus.ERROR);
        harness.send("SAVE_CACHE", "FILENAME", "mine.dat");
        harness.await(() -> harness.got("SAVED", "mine.dat"));
        assertTrue(harness.app.getFileStreamPath("mine.dat").exists());

        // A fresh instance must read everything back from mine.dat, since nothing carries over in
        // memory.
        harness.destroyService();
        harness.send("LOAD_CACHE", "FILENAME", "mine.dat");
        harness.await(() -> harness.got("LOADED", "mine.dat"));
        AudioCacheService loaded = harness.service();
        assertTrue(loaded != service);
        assertEquals(3, loaded.getItem(ONE).priority);
        assertEquals(CacheStatus.DOWNLOADED, loaded.getStatus(ONE));
        assertEquals("/audio/one.mp3", loaded.getPath(ONE));
        assertTrue(loaded.hasFile(ONE));
        assertEquals(1, loaded.getItem(TWO).priority);
        assertEquals(CacheStatus.ERROR, loaded.getStatus(TWO));
        // TWO has no file because available was never set and its path is empty.
        assertFalse(loaded.hasFile(TWO));
    }

    @Test
    public void loadRequestSavesCurrentFileFirstAndDestroySavesToLoadedFile() {
        AudioCacheService service = harness.startApp();
        // With no FILENAME, the save goes to the default file loaded at start.
        harness.send("SAVE_CACHE");
        harness.await(() -> harness.got("SAVED", "com.briravia.amrdiab2019_cache.dat"));
        assertTrue(harness.app.getFileStreamPath("com.briravia.amrdiab2019_cache.dat").exists());

        // a.dat does not exist yet, so it loads as an empty cache.
        service.requestCacheLoad("a.dat");
        harness.await(() -> harness.got("LOADED", "a.dat"));
        service.setStatus(ONE, CacheStatus.READY);
        service.requestCacheLoad("b.dat");
        harness.await(() -> harness.got("LOADED", "b.dat"));
        // The cache being left is saved to a.dat before b.dat's LOADED reply arrives.
        assertTrue(harness.received.indexOf(harness.all("SAVED", "a.dat").get(0))
                < harness.received.indexOf(harness.all("LOADED", "b.dat").get(0)));
        // b.dat did not exist, so ONE, which was set only in a.dat's cache, is absent.
        assertFalse(service.contains(ONE));

        service.setStatus(TWO, CacheStatus.DOWNLOADED);
        harness.destroyService();
        // Waits on AudioCacheSaver's own SAVED broadcast as recorded by Robolectric, because
        // destroying the service is what starts this save of b.dat.
        harness.await(() -> shadowOf(harness.app).getBroadcastIntents().stream().anyMatch(intent ->
                intent.getAction().equals("com.briravia.amrdiab2019.AudioCacheSaver.broadcast.SAVED")
                        && "b.dat".equals(intent.getStringExtra(AppHarness.EXTRA + "FILENAME"))));
        harness.send("LOAD_CACHE", "FILENAME", "b.dat");
        // This is the second LOADED for b.dat; the first came at the earlier switch.
        harness.await(() -> harness.all("LOADED", "b.dat").size() == 2);
        // DOWNLOADED for TWO can only come from the save made on destroy.
        assertEquals(CacheStatus.DOWNLOADED, harness.service().getStatus(TWO));
    }

    @Test
    public void damagedFileReportsErrorAndKeepsLoadedCache() throws Exception {
        AudioCacheService service = harness.startApp();
        service.setStatus(ONE, CacheStatus.READY);
        try (FileOutputStream out = harness.app.openFileOutput("bad.dat", 0)) {
            // Loading this file is expected to fail.
            out.write(new byte[] {0, 0, 0, 1, 0, 3, 'a', 'b'});
        }
        harness.send("LOAD_CACHE", "FILENAME", "bad.dat");
        harness.await(() -> harness.got("ERROR", ""));
        // A failed load leaves the running cache in place.
        assertEquals(CacheStatus.READY, service.getStatus(ONE));
        assertFalse(harness.got("LOADED", "bad.dat"));
    }

    @Test
    public void parcelKeepsEveryEntry() {
        AudioCacheMap map = new AudioCacheMap();
        map.setItemStatus(ONE, 4, CacheStatus.DOWNLOADED);
        map.setPath(ONE, "/audio/one.mp3");
        map.setAvailable(ONE, true);
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // Rewinds so that createFromParcel reads from the start of what was written.
        parcel.setDataPosition(0);
        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
        assertEquals(4, copy.getItem(ONE).priority);
        assertEquals(CacheStatus.DOWNLOADED, copy.getStatus(ONE));
        assertEquals("/audio/one.mp3", copy.getPath(ONE));
        assertTrue(copy.hasFile(ONE));
    }
}
