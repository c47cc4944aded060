package com.valtavel.riad.asalehen;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private final Host host = new Host();
    private final AudioService s = host.service(AudioService.class);
    private final Audio221421 a = host.open().get();

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return a.findViewById(id).getVisibility();
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        host.run();
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run();
    }

    private void play(int n) {
        a.onItemClick(n);
        host.run();
    }

    private void assertPlaying(String title) {
        assertEquals(AudioService.State.Playing, s.getState());
        assertEquals(title, s.getCurrentItem().title);
    }

    /** Tapping a row plays that track; title, total time, seek bar and pause button follow. */
    @Test
    public void tapRowPlaysTrack() {
        RecyclerView list = a.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        host.run();
        assertPlaying("Bell");
        assertEquals("Bell", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        SeekBar bar = a.findViewById(R.id.seekbar);
        assertEquals(2000, bar.getMax());
        assertTrue(bar.isEnabled());
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));
    }

    /** Play plays the current track, Pause pauses with the time blinking, Play resumes the same track. */
    @Test
    public void playPauseResume() {
        click(R.id.play);
        assertPlaying("Intro");
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, s.getState());
        int v = visibility(R.id.time_current);
        idle(500);
        assertNotEquals(v, visibility(R.id.time_current));
        idle(500);
        assertEquals(v, visibility(R.id.time_current));
        click(R.id.play);
        assertPlaying("Intro");
    }

    /** Stop in the options menu stops playback and resets the time. */
    @Test
    public void stopResetsTime() {
        play(1);
        idle(1000);
        assertEquals("0:01", text(R.id.time_current));
        shadowOf(a).clickMenuItem(R.id.stop);
        host.run();
        assertEquals(AudioService.State.Stopped, s.getState());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, ((SeekBar) a.findViewById(R.id.seekbar)).getProgress());
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }

    /** Previous and Next go through the service on this list, and move the marked row without it. */
    @Test
    public void previousAndNext() {
        play(1);
        click(R.id.next);
        assertPlaying("Bell");
        click(R.id.prev);
        click(R.id.prev);
        assertPlaying("Intro");
        Playlist p = s.getPlaylist();
        s.setPlaylist(null);
        click(R.id.next);
        idle(100);
        assertEquals(1, p.getCurrentIndex());
        RecyclerView list = a.findViewById(R.id.recycler);
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.item_current).getVisibility());
        assertEquals(View.INVISIBLE, list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.item_current).getVisibility());
        click(R.id.prev);
        assertEquals(0, p.getCurrentIndex());
    }

    /** Dragging the seek bar seeks the service and shows the new time. */
    @Test
    public void dragSeeks() {
        play(0);
        SeekBar bar = a.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1000, true);
        host.run();
        assertEquals(1000, s.getCurrentPosition());
        assertEquals("0:01", text(R.id.time_current));
    }

    /** A track that ends goes on to the next one. */
    @Test
    public void endedTrackGoesOn() {
        play(0);
        idle(Host.TRACK_MILLIS);
        assertPlaying("Chime");
        assertEquals("Chime", text(R.id.track_title));
    }

    /** At the end of a track: OFF stops after the last, ONE_TRACK repeats, ALL_TRACKS wraps. */
    @Test
    public void repeatModes() {
        play(4);
        idle(Host.TRACK_MILLIS);
        assertEquals(AudioService.State.Stopped, s.getState());
        s.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(1);
        idle(Host.TRACK_MILLIS);
        assertPlaying("Chime");
        assertTrue(s.getCurrentPosition() < 1000);
        s.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(4);
        idle(Host.TRACK_MILLIS);
        assertPlaying("Intro");
    }

    /** A track that cannot play shows the service's error message after the retries. */
    @Test
    public void failedTrackShowsError() {
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:8321/audio/remote.wav"),
                new IOException("gone"));
        play(3);
        assertEquals("Unable to play \"Remote Tone\"", text(R.id.track_title));
        assertEquals(3, s.retryCount);
    }

    /** An error while playing is retried where it stopped, up to three times, then ERROR and Stopped. */
    @Test
    public void errorRetriesThenStops() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Host.TRACK_MILLIS, 0);
                info.scheduleErrorAtOffset(1500, 1, 0);
                return info;
            }
        });
        play(0);
        idle(1500);
        assertEquals(1, s.retryCount);
        assertPlaying("Intro");
        assertTrue(s.getCurrentPosition() >= 1000);
        idle(3000);
        assertEquals(3, s.retryCount);
        assertEquals(AudioService.State.Stopped, s.getState());
        assertEquals("Unable to play \"Intro\"", text(R.id.track_title));
    }

    /** Download and play to a service that holds no list has the list loaded, then plays the track. */
    @Test
    public void playWaitsForItsPlaylist() throws Exception {
        try (TrackServer server = new TrackServer()) {
            s.setPlaylist(null);
            host.contextItem(a, 3, 11);
            assertPlaying("Remote Tone");
        }
    }
}
