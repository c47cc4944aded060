/*
 * Tests the playlist manager through the Audio221421 screen, and Playlist on its own. Most tests
 * build a Host, open the screen and check the manager's local broadcasts as logged by listen(),
 * the saved json file, the list adapter and the dialogs shown. edit() rewrites the saved file
 * between two opens, either to tell a loaded list from an expanded one or to age it. queueTasks()
 * holds AsyncTask work so a test can cancel or rotate before it runs.
 */
package com.valtavel.riad.asalehen;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Prefix of the manager's actions; its broadcasts are M + "broadcast." + name.
     */
    private static final String M = "com.valtavel.riad.asalehen.Audio221421.PlaylistManager.";
    /**
     * Prefix of the manager's extras, such as X + "STATUS" and X + "FILENAME".
     */
    private static final String X = "com.valtavel.riad.asalehen.PlaylistManager.extra.";

    /**
     * One entry per received broadcast in arrival order: the name, then a space and the status
     * when one is sent.
     */
    private final List<String> log = new ArrayList<>();

    private void listen(Context c) {
        IntentFilter f = new IntentFilter();
        for (String s : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED",
                "ERROR"}) {
            f.addAction(M + "broadcast." + s);
        }
        // A filter rejects a broadcast carrying any category it lacks, so this lets broadcasts
        // with the default category match.
        f.addCategory(Intent.CATEGORY_DEFAULT);
        // Only broadcasts sent after registering are seen; managerErrorLeavesScreenUsable
        // registers after open(), so its log holds the error alone.
        LocalBroadcastManager.getInstance(c).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                String s = i.getStringExtra(X + "STATUS");
                // Cuts the prefix and the 10 characters of "broadcast.", e.g. M +
                // "broadcast.PLAYLIST_NOT_LOADED" with status "STALE" logs "PLAYLIST_NOT_LOADED
                // STALE".
                log.add(i.getAction().substring(M.length() + 10) + (s == null ? "" : " " + s));
            }
        }, f);
    }

    private static AudioListAdapter adapter(Audio221421 a) {
        return (AudioListAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter();
    }

    /**
     * A view that is not VISIBLE gives null, so a null result means that line of the dialog is
     * hidden.
     */
    private static String text(Dialog d, int id) {
        TextView v = d.findViewById(id);
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : null;
    }

    private static File saved() {
        return RuntimeEnvironment.getApplication().getFileStreamPath("Audio221421_playlist.json");
    }

    private static void edit(String from, String to) throws Exception {
        String s = new String(Files.readAllBytes(saved().toPath()), StandardCharsets.UTF_8);
        // from is a regular expression and only its first match is replaced; the check fails the
        // test when nothing matched, so a change in the file's layout is not silently ignored.
        String e = s.replaceFirst(from, to);
        assertNotEquals(s, e);
        Files.write(saved().toPath(), e.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Replaces Host's inline executor, so AsyncTask background work waits in the returned list
     * until the test runs it; a new Host puts the inline executor back.
     */
    private static List<Runnable> queueTasks() {
        final List<Runnable> q = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable r) {
                q.add(r);
            }
        });
        return q;
    }

    /** First start: the manager finds no file, expands chimes.m3u, lists 5 tracks and saves them. */
    @Test
    public void firstStartExpandsAndSaves() {
        Host host = new Host();
        listen(host.app);
        Audio221421 a = host.open().get();
        // NOT_FOUND means no file existed; only the first three broadcasts are checked, so later
        // ones are ignored.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                log.subList(0, 3));
        assertTrue(saved().exists());
        assertEquals(ManagerStatus.SAVED, Audio221421_PlaylistManager.readStatus(a));
        assertEquals(5, adapter(a).getItemCount());
        assertEquals("Bell", adapter(a).getItem(2).title);
    }

    /** A later start within a day lists the saved file, without expanding. */
    @Test
    public void laterStartLoadsSavedFile() throws Exception {
        Host host = new Host();
        // The first open expands and saves the file that the second open, in the same Host, should
        // read.
        host.open();
        // The title is changed only in the file, so finding "Saved Intro" in the list proves it
        // came from the file rather than from expanding.
        edit("\"Intro\"", "\"Saved Intro\"");
        listen(host.app);
        Audio221421 a = host.open().get();
        assertEquals("PLAYLIST_LOADED", log.get(0));
        assertFalse(log.contains("PLAYLIST_EXPANDED"));
        assertEquals("Saved Intro", adapter(a).getItem(0).title);
        assertEquals(5, adapter(a).getItemCount());
    }

    /** A saved file older than a day is STALE and the list is expanded again. */
    @Test
    public void staleFileIsExpandedAgain() throws Exception {
        Host host = new Host();
        host.open();
        edit("\"Intro\"", "\"Saved Intro\"");
        // 90,000,000 ms is 25 hours, past a day's 86,400,000 ms, so the second open finds the file
        // STALE.
        edit("\"loadedAtMillis\":\\d+", "\"loadedAtMillis\":" + (System.currentTimeMillis() - 90000000L));
        listen(host.app);
        Audio221421 a = host.open().get();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                log.subList(0, 3));
        assertEquals("Intro", adapter(a).getItem(0).title);
    }

    /** Refresh shows the progress action view while expanding, rebuilds the list and hides it. */
    @Test
    public void refreshRebuildsWithProgress() {
        Host host = new Host();
        Audio221421 a = host.open().get();
        // Changes the shown item in memory only; "Intro" coming back later shows the list was
        // rebuilt.
        adapter(a).getItem(0).title = "Changed";
        // The activity keeps the refresh menu item in this private field; an action view on it
        // marks expanding in progress.
        MenuItem refresh = ReflectionHelpers.getField(a, "refreshItem");
        assertNull(refresh.getActionView());
        shadowOf(a).clickMenuItem(R.id.refresh);
        // Before run() the EXPAND start is still queued, so the progress view is set; peeking
        // leaves the intent for run() to deliver.
        assertNotNull(refresh.getActionView());
        assertTrue(shadowOf(host.app).peekNextStartedService().getAction().endsWith("action.EXPAND"));
        host.run();
        assertNull(refresh.getActionView());
        assertEquals("Intro", adapter(a).getItem(0).title);
        assertEquals(5, adapter(a).getItemCount());
    }

    /** An empty file name is broadcast as ERROR_LOADING; the screen keeps working after it. */
    @Test
    public void managerErrorLeavesScreenUsable() {
        Host host = new Host();
        Audio221421 a = host.open().get();
        listen(host.app);
        Intent load = new Intent(M + "action.LOAD", null, a, Audio221421_PlaylistManager.class);
        a.startService(load.putExtra(X + "FILENAME", ""));
        host.run();
        // The log is compared whole, so ERROR must be the only broadcast this load sends.
        assertEquals(Arrays.asList("ERROR ERROR_LOADING"), log);
        shadowOf(a).clickMenuItem(R.id.refresh);
        host.run();
        // The refresh after the error still expands, saves and clears the progress view, as with
        // no error.
        assertEquals(ManagerStatus.SAVED, Audio221421_PlaylistManager.readStatus(a));
        assertNull(((MenuItem) ReflectionHelpers.getField(a, "refreshItem")).getActionView());
        assertEquals(5, adapter(a).getItemCount());
    }

    /** Track info: stream status lines for a live stream, each time it is opened; title and description for asset and remote tracks. */
    @Test
    public void trackInfoLines() throws Exception {
        try (TrackServer server = new TrackServer()) {
            Host host = new Host();
            Audio221421 a = host.open().get();
            Dialog d = null;
            // The dialog joins lines with the platform separator, so the expected text is built
            // with it.
            String n = System.getProperty("line.separator");
            // Opened a second time, the stream's data is fetched again.
            for (int i = 0; i < 2; i++) {
                // Row 4 is the live stream and menu group 6 opens track info, with TrackServer
                // open for the whole test.
                host.contextItem(a, 4, 6);
                d = ShadowDialog.getLatestDialog();
                assertTrue(d.isShowing());
                assertEquals("Live Radio" + n + n + "Artist - Song", text(d, R.id.title_text));
                assertEquals("Stream is online" + n + "Listeners: 5 of 100" + n + "Peak listeners: 12" + n
                        + "Max listeners: 100" + n + "Bitrate: 128 kbps", text(d, R.id.shoutcast_text));
                assertEquals("The server's live stream.", text(d, R.id.description_text));
                d.dismiss();
            }
            // Row 0 is an asset track and row 3 the remote one; both hide the stream status line.
            for (int row : new int[]{0, 3}) {
                host.contextItem(a, row, 6);
                d = ShadowDialog.getLatestDialog();
                assertTrue(d.isShowing());
                assertEquals(adapter(a).getItem(row).title, text(d, R.id.title_text));
                assertNull(text(d, R.id.shoutcast_text));
                assertEquals(adapter(a).getItem(row).description, text(d, R.id.description_text));
            }
        }
    }

    /** Cancelling the progress dialog stops the fetch: no track info dialog follows. */
    @Test
    public void cancelledFetchLeavesNoDialog() {
        Host host = new Host();
        Audio221421 a = host.open().get();
        // Set after open(), so what the screen started there already ran in line; only the fetch
        // started below is held.
        List<Runnable> q = queueTasks();
        host.contextItem(a, 3, 6);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        progress.cancel();
        assertEquals(1, q.size());
        // Running the held fetch after the cancel must not show anything new.
        q.get(0).run();
        host.run();
        // The latest dialog is still the cancelled progress dialog, so no track info dialog was
        // created.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }

    /** The shown track info dialog, and then a pending fetch, also of an asset while the playlist loads, survive a rotation. */
    @Test
    public void trackInfoSurvivesRotation() throws Exception {
        try (TrackServer server = new TrackServer()) {
            Host host = new Host();
            ActivityController<Audio221421> c = host.open();
            host.contextItem(c.get(), 4, 6);
            // Rotated while the track info dialog is showing; the new activity must show it again.
            c.recreate();
            host.run();
            Dialog d = ShadowDialog.getLatestDialog();
            assertTrue(d.isShowing());
            assertTrue(text(d, R.id.title_text).endsWith("Artist - Song"));
            assertTrue(text(d, R.id.shoutcast_text).startsWith("Stream is online"));
            d.dismiss();
            // From here fetches are held, so the next rotation happens while the fetch for row 3
            // is still pending.
            List<Runnable> q = queueTasks();
            host.contextItem(c.get(), 3, 6);
            c.recreate();
            host.run();
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            // Runs a copy of the queue, so tasks queued while these run are not run in this pass.
            for (Runnable r : new ArrayList<>(q)) {
                r.run();
            }
            host.run();
            d = ShadowDialog.getLatestDialog();
            assertTrue(d.isShowing());
            assertEquals("Remote Tone", text(d, R.id.title_text));
            d.dismiss();
            q.clear();
            host.contextItem(c.get(), 0, 6);
            c.recreate();
            host.run();
            for (Runnable r : new ArrayList<>(q)) {
                r.run();
            }
            host.run();
            // Row 0's title shows, so the asset fetch finished into the rotated screen.
            assertEquals("Intro", text(ShadowDialog.getLatestDialog(), R.id.title_text));
        }
    }

    /** The list's first visible row is saved on stop and restored when the screen comes back. */
    @Test
    @Config(qualifiers = "w320dp-h300dp")
    public void listPositionKeptAcrossStop() {
        // The qualifiers give a screen only 300dp high, so the list can scroll and keep a first
        // visible row above 0.
        Host host = new Host();
        ActivityController<Audio221421> c = host.open();
        RecyclerView list = c.get().findViewById(R.id.recycler);
        LinearLayoutManager lm = (LinearLayoutManager) list.getLayoutManager();
        lm.scrollToPositionWithOffset(3, 0);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        int first = lm.findFirstCompletelyVisibleItemPosition();
        assertTrue(first > 0);
        c.pause().stop();
        host.run();
        // Scrolled back to the top while stopped, so only the restore can bring the position back.
        lm.scrollToPosition(0);
        c.restart().start().resume();
        host.run();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertEquals(first, lm.findFirstCompletelyVisibleItemPosition());
    }

    /** next/previous: OFF stops at the ends, ALL_TRACKS wraps, ONE_TRACK repeats a completed track, shuffle order. */
    @Test
    public void nextAndPrevious() {
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        // Three tracks with null descriptions, starting at index 0 under the default modes.
        e.setTracks(new String[]{"a.wav", "b.wav", "c.wav"}, new String[]{"A", "B", "C"}, new String[3],
                new String[]{"audio", "audio", "audio"});
        Playlist p = e.build();
        Playlist.AdvanceMode auto = Playlist.AdvanceMode.AUTOMATIC;
        Playlist.AdvanceMode manual = Playlist.AdvanceMode.MANUAL;
        // Previous at 0 fails and leaves the index; two nexts reach 2 and a third fails.
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.next(manual) && p.next(auto));
        assertFalse(p.next(manual));
        assertEquals(2, p.getCurrentIndex());
        // ALL_TRACKS: next at 2 wraps to 0 and previous at 0 wraps to 2.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.next(auto));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        // ONE_TRACK: an automatic next stays on 2, while a manual next wraps to 0.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.next(auto));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.next(manual));
        assertEquals(0, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Index 0 stands at order position 1, so next moves to position 2 (index 2) and a further
        // next fails; two previous steps reach position 0 (index 1), and a third fails.
        p.shuffleOrder = new ArrayList<>(Arrays.asList(1, 0, 2));
        assertTrue(p.next(manual));
        assertEquals(2, p.getCurrentIndex());
        assertFalse(p.next(manual));
        assertTrue(p.previous() && p.previous());
        assertEquals(1, p.getCurrentIndex());
        assertFalse(p.previous());
    }

    /** isSameAs: same id and track uris in order; another id, another uri or null is not the same. */
    @Test
    public void isSameAs() {
        Context app = RuntimeEnvironment.getApplication();
        String[] t = {"A", "B"};
        String[] types = {"audio", "audio"};
        Playlist[] p = new Playlist[4];
        for (int i = 0; i < 4; i++) {
            Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(app);
            // p[1] is built like p[0]; p[2] differs only in path and p[3] only in its second
            // track's uri.
            e.path = i == 2 ? "other" : "folder";
            e.ownerClassName = "Owner";
            e.setTracks(new String[]{"a.wav", i == 3 ? "c.wav" : "b.wav"}, t, t, types);
            p[i] = e.build();
        }
        assertTrue(p[0].isSameAs(p[1]));
        assertFalse(p[0].isSameAs(p[2]));
        assertFalse(p[0].isSameAs(p[3]));
        assertFalse(p[0].isSameAs(null));
    }
}
