/*
 * Runs one MediaPlayer for the held Playlist, driven by start intents and by the player's
 * callbacks, and reports each step as a local broadcast. A PLAY for another playlist waits in
 * pendingTrack until a loader calls notifyPlaylistLoaded, which reaches the running service
 * through the static instance on the main thread. play picks the source, prepares it
 * asynchronously, and onPrepared starts it; errors replay the track from resumePosition, which
 * getCurrentPosition and seekTo keep current.
 */
package com.valtavel.riad.asalehen;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist it is given on a MediaPlayer: assets from the playlist folder, remote tracks
 * from the audio cache's file when it holds them, else streamed from their URL. Reports its state
 * with local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.valtavel.riad.asalehen.";
    private static final String ACTION = PREFIX + "audio.action.";
    private static final String EXTRA = PREFIX + "extra.";
    private static final String BROADCAST = PREFIX + "broadcast.";
    private static final int MAX_RETRIES = 3;

    // The running instance, through which the playlist manager's statics reach the service.
    private static AudioService instance;

    /**
     * Retries used so far; only a track that plays to its end sets it back to 0.
     */
    public int retryCount;

    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private State state = State.Stopped;
    /**
     * Taken from every start intent that carries PLAYER_TYPE and echoed in each STATE_CHANGED
     * broadcast; intents without it keep the last value.
     */
    private int playerType;
    /**
     * True from onPrepared until the player is released; getDuration, getCurrentPosition, seekTo
     * and resume check it before touching player.
     */
    private boolean trackLoaded;
    private boolean streaming;
    // When set, the next prepared track starts at resumePosition: a retry goes on where the
    // failed playback stopped.
    private boolean continuePlayback;
    private int resumePosition;
    // Track index of a PLAY request waiting for its playlist to be loaded, or -1.
    private int pendingTrack = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Set here and cleared in onDestroy, so the static notify methods act only while a service
        // is running.
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            // Read before the action is matched, so any action can change the player type; without
            // the extra the old value stays.
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            if (action.equals(getPlayAction())) {
                int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
                String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
                // A PLAY with no PLAYLIST_ID, or with the held list's id, plays from the held
                // list; any other id starts a load.
                if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
                    // Not the held playlist: have it loaded, and play once notifyPlaylistLoaded
                    // hands it over.
                    pendingTrack = index;
                    PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
                    if (loadIntent != null) {
                        try {
                            loadIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            pendingTrack = -1;
                        }
                    }
                } else if (playlist != null) {
                    // A TRACK_INDEX of -1, or none at all, means the list's current track.
                    if (index == -1) {
                        index = playlist.getCurrentIndex();
                    }
                    // The same track while paused continues from where it paused instead of being
                    // prepared again.
                    if (state == State.Paused && AudioItem.same(currentItem, playlist.getItem(index))) {
                        resume();
                    } else {
                        play(index);
                    }
                }
            } else if (action.equals(getPauseAction())) {
                pause();
            } else if (action.equals(getStopAction())) {
                stop();
            } else if (action.equals(getPreviousAction())) {
                if (playlist != null) {
                    playlist.previous();
                    play(playlist.getCurrentIndex());
                }
            } else if (action.equals(getNextAction())) {
                // MANUAL advance; when next reports no next track, nothing new is played and the
                // current track goes on.
                if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL)) {
                    play(playlist.getCurrentIndex());
                }
            }
        }
        // If the process is killed, the system does not recreate the service on its own; playback
        // starts again only with a new request.
        return START_NOT_STICKY;
    }

    public static void notifyPlaylistLoaded(final Playlist loaded) {
        // Posting to the main looper lets loaders call this from any thread, while the service's
        // fields are changed on the same thread as its start intents and player callbacks.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && loaded != null) {
                    // A PLAY is waiting: the loaded list replaces the held one and the waiting
                    // index is played.
                    if (service.pendingTrack >= 0) {
                        int index = service.pendingTrack;
                        service.pendingTrack = -1;
                        service.playlist = loaded;
                        service.play(index);
                    } else {
                        // With no PLAY waiting, the list is taken only when Playlist.isSameAs
                        // matches the held one.
                        service.takeIfSame(loaded);
                    }
                }
            }
        });
    }

    public static void notifyPlaylistExpanded(final Playlist expanded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && expanded != null) {
                    service.takeIfSame(expanded);
                }
            }
        });
    }

    // A list that is the same as the held one replaces it; any other list is left alone.
    private void takeIfSame(Playlist other) {
        if (playlist != null && playlist.isSameAs(other)) {
            playlist = other;
        }
    }

    // Path of the audio cache's downloaded file for uri, or null when the cache does not hold it.
    static String getCachedPath(String uri) {
        // Only the map registered under this file name is consulted; when none is registered,
        // every remote track streams.
        AudioCacheMap map = AudioCacheService.getMap("audio_cache.dat");
        if (map != null && map.isCached(uri)) {
            String path = map.getPath(uri);
            if (path != null && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void play(int index) {
        // An invalid index is ignored and leaves the current player untouched.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // Each track gets a new MediaPlayer; the old one is released first, which also clears
        // trackLoaded and streaming.
        releasePlayer();
        // A plain play starts at 0; a retry, or a caller that set continuePlayback, keeps
        // resumePosition for onPrepared.
        if (!continuePlayback) {
            resumePosition = 0;
        }
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Listeners get Preparing, then TRACK_CHANGED, then the new now-playing text, all before
        // the source is set.
        setState(State.Preparing);
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        broadcastNowPlayingText();
        try {
            String uri = currentItem.uri;
            // Only remote tracks look in the cache; the order below is asset, then cached file,
            // then streaming from the URI.
            String cachedPath = currentItem.isRemote() ? getCachedPath(uri) : null;
            streaming = false;
            if (currentItem.isAsset()) {
                // Example: folder "music" and uri "a.mp3" open the asset "music/a.mp3"; an empty
                // folder opens "a.mp3".
                String path = TextUtils.isEmpty(playlist.folder) ? uri : playlist.folder + "/" + uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else if (cachedPath != null) {
                player.setDataSource(cachedPath);
            } else {
                streaming = true;
                player.setDataSource(this, Uri.parse(uri));
            }
            player.prepareAsync();
        } catch (IOException e) {
            // A failed open or a bad source counts as a playback error and goes through the same
            // retries.
            handleError();
        }
    }

    private void resume() {
        if (player != null && trackLoaded) {
            player.start();
            setState(State.Playing);
        }
    }

    private void pause() {
        // Only a playing track pauses; a PAUSE during Preparing is ignored, and the track still
        // starts once prepared.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        if (state != State.Stopped) {
            setState(State.Stopped);
        }
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        trackLoaded = false;
        streaming = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        trackLoaded = true;
        // A retry seeks back before starting: a stream that failed after getCurrentPosition last
        // read 42000 ms resumes at 42000 ms.
        if (continuePlayback) {
            continuePlayback = false;
            mp.seekTo(resumePosition);
        }
        mp.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        retryCount = 0;
        // AUTOMATIC advance; when next reports no further track, the service stops and ends
        // itself.
        if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        handleError();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    // Retries the track up to MAX_RETRIES times, going on where it stopped, then reports it and
    // stops.
    private void handleError() {
        // With MAX_RETRIES 3, the first three errors replay the track and the fourth stops
        // playback and broadcasts ERROR.
        if (retryCount < MAX_RETRIES && playlist != null) {
            retryCount++;
            continuePlayback = true;
            play(playlist.getCurrentIndex());
        } else {
            // stop runs first, so the ERROR broadcast follows STATE_CHANGED Stopped; the message
            // is built from the track still held in currentItem.
            stop();
            Intent intent = new Intent(BROADCAST + "ERROR");
            intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_playing_track, getNowPlayingText()));
            broadcast(intent);
        }
    }

    private void setState(State newState) {
        state = newState;
        // The playlist keeps a copy of the state, so holders of the list can read it without the
        // service.
        if (playlist != null) {
            playlist.state = newState;
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        broadcast(intent);
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the modes read as OFF and SEQUENTIAL, and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public State getState() {
        return state;
    }

    public void setContinuePlayback(boolean continuePlayback) {
        this.continuePlayback = continuePlayback;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public boolean isTrackLoaded() {
        return trackLoaded;
    }

    public int getDuration() {
        return trackLoaded ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        if (!trackLoaded) {
            return -1;
        }
        // Each read is also stored as resumePosition, so a retry after an error resumes from the
        // last polled position.
        resumePosition = player.getCurrentPosition();
        return resumePosition;
    }

    public void seekTo(int position) {
        if (trackLoaded) {
            player.seekTo(position);
            // Stored so that a retry after this seek resumes here; POSITION_CHANGED is sent only
            // for a loaded track.
            resumePosition = position;
            Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        // An untitled track shows its uri; before any track is played the text is empty.
        return !TextUtils.isEmpty(currentItem.title) ? currentItem.title : currentItem.uri;
    }
}
