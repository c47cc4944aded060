/*
 * Tests the remote track's context menu on the list screen against a local TrackServer, then
 * checks what AudioCacheService, FileDownloader and AudioService did, and tests AudioCacheMap on
 * its own. Host opens the activity, runs pending work and returns the running services. Menu
 * groups seen in the tests are 11 download and play, 12 download, 13 cancel, 14 play, 16 pause, 17
 * stop, 18 rewind and 19 delete. Tests that need the server open it in try-with-resources, so it
 * closes even when an assertion fails.
 */
package com.valtavel.riad.asalehen;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * The URI of the track at row 3, served by TrackServer at /audio/remote.wav; cache records are
     * keyed by it.
     */
    private static final String U = "http://127.0.0.1:8321/audio/remote.wav";
    /**
     * JUnit makes a new instance for each test, so each test gets its own Host and application.
     */
    private final Host host = new Host();

    /**
     * Selects the first row-3 menu item of the group without running the services, so the started
     * intents stay queued for the caller to deliver by hand.
     */
    private static void pick(Audio221421 a, int group) {
        // Filled by the row view's own createContextMenu, so the items are those the screen really
        // offers.
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        ((RecyclerView) a.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(3).itemView
                .createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                a.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        // Reached only when row 3 offers no item of that group.
        fail("no menu item of group " + group);
    }

    /** Download stores the served track under the cache dir, records it, notifies and saves the map; again, it is in cache with no notification. */
    @Test
    public void download() throws Exception {
        try (TrackServer server = new TrackServer()) {
            Audio221421 a = host.open().get();
            assertNotNull(host.contextItem(a, 3, 12));
            AudioCacheService cs = host.service(AudioCacheService.class);
            CacheItem it = cs.getItem(U);
            assertEquals(CacheItem.Status.DOWNLOADED, it.status);
            assertTrue(it.downloaded);
            File f = new File(cs.getPath(U));
            // The cached file lives in audio_cache under the app's external files folder.
            assertEquals(new File(host.app.getExternalFilesDir(null), "audio_cache"), f.getParentFile());
            // ISO-8859-1 maps each char from 0 to 255 to one byte, so the served body string turns
            // back into the exact bytes sent.
            assertArrayEquals(server.pages.get("/audio/remote.wav")[1].getBytes("ISO-8859-1"),
                    Files.readAllBytes(f.toPath()));
            // The download ran in the foreground under the download notification, and left the
            // foreground when it was done.
            assertEquals(R.id.audio_download_notification, shadowOf(cs).getLastForegroundNotificationId());
            assertTrue(shadowOf(cs).isForegroundStopped());
            // The map was saved to audio_cache.dat in internal storage.
            assertTrue(host.app.getFileStreamPath("audio_cache.dat").exists());
            // A second download returns true at once for a track already cached, without going to
            // the foreground again.
            assertTrue(cs.download(U));
            assertTrue(shadowOf(cs).isForegroundStopped());
        }
    }

    /** Download and play plays the track from the cached file once it is downloaded. */
    @Test
    public void downloadAndPlay() throws Exception {
        try (TrackServer server = new TrackServer()) {
            Audio221421 a = host.open().get();
            assertNotNull(host.contextItem(a, 3, 11));
            AudioService s = host.service(AudioService.class);
            // By the time the menu action returns, the track is cached and is already playing.
            assertTrue(host.service(AudioCacheService.class).isCached(U));
            assertEquals(AudioService.State.Playing, s.getState());
            assertEquals(U, s.getCurrentItem().uri);
            // Playing from the cached file, not from the network stream.
            assertFalse(s.isStreaming());
        }
    }

    /** Cancel download stops a running download: record CANCELLED, no file. */
    @Test
    public void cancel() throws Exception {
        try (TrackServer server = new TrackServer()) {
            Audio221421 a = host.open().get();
            AudioCacheService cs = host.service(AudioCacheService.class);
            FileDownloader fd = host.service(FileDownloader.class);
            // The server holds back the body until this latch counts down, keeping the download in
            // progress while the cancel arrives.
            server.hold = new CountDownLatch(1);
            pick(a, 12);
            // Delivers the queued download intent by hand, with start id 1.
            fd.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
            // Polls up to 500 times at 10 ms (about 5 s), idling the main looper so status changes
            // posted there take effect.
            for (int i = 0; i < 500 && cs.getItem(U).status != CacheItem.Status.DOWNLOADING; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            pick(a, 13);
            Intent c = shadowOf(host.app).getNextStartedService();
            // The cancel is delivered with start id 2 while the download is still blocked.
            fd.onStartCommand(c, 0, 2);
            // Released only after the cancel is queued, so the download goes on and then sees it.
            server.hold.countDown();
            // FileDownloader's worker looper is read from its mServiceLooper field and idled so
            // the queued work runs.
            shadowOf((Looper) ReflectionHelpers.getField(fd, "mServiceLooper")).idle();
            host.run();
            assertEquals(CacheItem.Status.CANCELLED, cs.getItem(U).status);
            assertFalse(new File(cs.getPath(U)).exists());
            // Neither the finished file nor the partial download is left behind.
            assertFalse(new File(cs.getPath(U) + ".part").exists());
        }
    }

    /** Delete removes the cached file and puts the record back to READY. */
    @Test
    public void delete() throws Exception {
        try (TrackServer server = new TrackServer()) {
            Audio221421 a = host.open().get();
            // Downloads first so there is a file to delete.
            host.contextItem(a, 3, 12);
            AudioCacheService cs = host.service(AudioCacheService.class);
            File f = new File(cs.getPath(U));
            assertTrue(f.exists());
            assertNotNull(host.contextItem(a, 3, 19));
            assertFalse(f.exists());
            assertEquals(CacheItem.Status.READY, cs.getItem(U).status);
            assertFalse(cs.isCached(U));
        }
    }

    /** A missing file (404) or an HTML page ends in ERROR and leaves no file. */
    @Test
    public void downloadErrors() throws Exception {
        try (TrackServer server = new TrackServer()) {
            Audio221421 a = host.open().get();
            AudioCacheService cs = host.service(AudioCacheService.class);
            File dir = new File(host.app.getExternalFilesDir(null), "audio_cache");
            // With the page removed the server answers 404; the body is kept for the HTML case.
            String[] tone = server.pages.remove("/audio/remote.wav");
            host.contextItem(a, 3, 12);
            assertEquals(CacheItem.Status.ERROR, cs.getItem(U).status);
            // A failed download leaves the cache folder empty.
            assertEquals(0, dir.list().length);
            // Back to READY so the second attempt starts a new download.
            cs.setItemStatus(U, CacheItem.Status.READY);
            // The same bytes, now wrapped in HTML and served as text/html.
            server.pages.put("/audio/remote.wav", new String[]{"text/html", "<html>" + tone[1] + "</html>"});
            host.contextItem(a, 3, 12);
            assertEquals(CacheItem.Status.ERROR, cs.getItem(U).status);
            assertEquals(0, dir.list().length);
            assertFalse(cs.isCached(U));
        }
    }

    /** Play, rewind, pause and stop from the row's menu act on that row's track. */
    @Test
    public void playback() throws Exception {
        try (TrackServer server = new TrackServer()) {
            Audio221421 a = host.open().get();
            AudioService s = host.service(AudioService.class);
            host.contextItem(a, 3, 14);
            assertEquals(AudioService.State.Playing, s.getState());
            assertEquals(U, s.getCurrentItem().uri);
            // Pause chosen on row 0 returns null, and the row-3 track keeps playing: its position
            // passes 500 ms below.
            assertNull(host.contextItem(a, 0, 16));
            // Advances the main looper's clock by 500 ms of playback.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertTrue(s.getCurrentPosition() >= 500);
            // Rewind puts the position back under 500 ms.
            host.contextItem(a, 3, 18);
            assertTrue(s.getCurrentPosition() < 500);
            host.contextItem(a, 3, 16);
            assertEquals(AudioService.State.Paused, s.getState());
            host.contextItem(a, 3, 17);
            assertEquals(AudioService.State.Stopped, s.getState());
        }
    }

    /** After a restart the sync marks a record whose file was removed outside the app as not downloaded. */
    @Test
    public void syncAfterRestart() throws Exception {
        try (TrackServer server = new TrackServer()) {
            ActivityController<Audio221421> c = host.open();
            host.contextItem(c.get(), 3, 12);
            AudioCacheService cs = host.service(AudioCacheService.class);
            // Deletes the file behind the app's back, leaving the record unchanged.
            assertTrue(new File(cs.getPath(U)).delete());
            // Stopping and restarting the activity triggers the sync with the files on disk.
            c.stop();
            c.restart();
            host.run();
            assertFalse(cs.getItem(U).downloaded);
            assertFalse(cs.isCached(U));
            // After the sync the track can be downloaded and cached again.
            assertNotNull(host.contextItem(c.get(), 3, 12));
            assertTrue(cs.isCached(U));
        }
    }

    /** A load of a cache file that is not the current one ends, so that file can be loaded again. */
    @Test
    public void loadOtherFile() throws Exception {
        host.open();
        AudioCacheService cs = host.service(AudioCacheService.class);
        // A small file that is not the current cache file.
        Files.write(host.app.getFileStreamPath("other.dat").toPath(), new byte[4]);
        Intent load = new Intent("com.example.asalehen.AudioCache.action.LOAD_CACHE")
                .putExtra("com.example.asalehen.extra.FILENAME", "other.dat");
        cs.onStartCommand(load, 0, 1);
        host.run();
        // If the first load had not ended, this second request for the same file would not lead to
        // a started service.
        cs.onStartCommand(load, 0, 2);
        assertNotNull(shadowOf(host.app).getNextStartedService());
    }

    /** The map names files apart and evicts least recently used records past maxSize, deleting their file but sparing downloads. */
    @Test
    public void mapRules() throws Exception {
        // The map's folder comes from the app context, so it must be set before getDirectory is
        // used.
        AudioCacheMap.setDirectory(host.app);
        final List<String> gone = new ArrayList<>();
        // maxSize 2; each eviction adds the URI and the delete result to gone.
        AudioCacheMap m = new AudioCacheMap(2, new AudioCacheMap.MapDeleteListener() {
            @Override
            public void onDeleted(String uri, String path, boolean result) {
                gone.add(uri + result);
            }
        });
        File dir = new File(m.getDirectory());
        dir.mkdirs();
        String a = "http://h/a.wav", b = "http://h/b.wav";
        // The query string is dropped: the name is the last path segment.
        String p = m.createPath(a + "?x=1");
        assertEquals(new File(dir, "a.wav").getPath(), p);
        Files.write(Paths.get(p), new byte[1]);
        m.setPath(a, p);
        m.setMerged(a, true);
        // a.wav is taken by a's record, so another host's a.wav gets the -1 suffix.
        assertEquals(new File(dir, "a-1.wav").getPath(), m.createPath("http://o/a.wav"));
        m.setPath(b, new File(dir, "b.wav").getPath());
        // A DOWNLOADING record claims b.wav even though no file exists yet.
        m.setItemStatus(b, CacheItem.Status.DOWNLOADING);
        assertEquals(new File(dir, "b-1.wav").getPath(), m.createPath("http://o/b.wav"));
        // The URI that owns a path gets that same path back.
        assertEquals(new File(dir, "b.wav").getPath(), m.createPath(b));
        // A third record exceeds maxSize 2, which evicts a, the least recently used, and deletes
        // its file.
        m.setItemStatus("c", CacheItem.Status.READY);
        assertFalse(m.hasItem(a));
        assertFalse(new File(p).exists());
        assertEquals(Arrays.asList(a + "true"), gone);
        // The fourth record evicts c rather than b, because b is still downloading; b and d
        // remain.
        m.setItemStatus("d", CacheItem.Status.READY);
        assertTrue(m.hasItem(b) && m.hasItem("d") && !m.hasItem("c"));
    }

    /** Records read back keep a newer record of the same URI and queue again a download that was running. */
    @Test
    public void mapReadWrite() throws Exception {
        AudioCacheMap m = new AudioCacheMap(9, null);
        m.setPath(U, "/x/remote.wav");
        // U is read back while marked as mid-download.
        m.setItemStatus(U, CacheItem.Status.DOWNLOADING);
        m.setItemStatus("d", CacheItem.Status.DOWNLOADED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.write(out);
        AudioCacheMap r = new AudioCacheMap(9, null);
        // r already holds a newer record for d, which the read must keep.
        r.setItemStatus("d", CacheItem.Status.ERROR);
        r.read(new ByteArrayInputStream(out.toByteArray()));
        // A download running when the map was written comes back QUEUED, to be started again.
        assertEquals(CacheItem.Status.QUEUED, r.getStatus(U));
        // The local name is the file-name part of the stored path.
        assertEquals("remote.wav", r.getLocalName(U));
        assertEquals(CacheItem.Status.ERROR, r.getStatus("d"));
    }
}
