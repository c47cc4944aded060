/*
 * Shows one playlist of audio tracks in a list with play, pause, previous, next, shuffle and
 * repeat controls, plus a per-track context menu for track info, setting a ringtone, notification
 * or alarm sound, sharing, and cached downloads. onStart binds to AudioService and
 * AudioCacheService and registers three local broadcast receivers; onStop unbinds and unregisters
 * them, so every service call must tolerate a null service. Playback commands go to the service as
 * intents through startService, and the service's broadcasts drive the seek bar, title and
 * buttons. The playlist is either built at once from resource arrays or loaded and expanded by
 * Audio221421_PlaylistManager, whose result comes back through a broadcast plus a static
 * getLoadedPlaylist handoff. Shuffle and repeat modes are kept in shared preferences and pushed to
 * both the on-screen and the service playlists.
 */
package com.valtavel.riad.asalehen;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Audio player screen: lists the playlist's tracks, controls playback through {@link AudioService}
 * and manages cached downloads through {@link AudioCacheService}.
 */
public class Audio221421 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener {

    /**
     * Name of the shared preferences file that getPrefs opens; only the shuffle and repeat mode
     * entries live there, while scroll position uses the activity's own getPreferences file.
     */
    private static final String AUDIO_ACTIVITY = "com.valtavel.riad.asalehen.AudioActivity";
    /**
     * Intent extra read in onCreate into autoPlayTrack; a missing extra yields -1, which means no
     * track is started automatically.
     */
    private static final String INTENT_EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    /**
     * Asset path given to PlaylistExpander.path both when the playlist is built directly in
     * onCreate and when expandPlaylist builds the shell handed to the playlist manager.
     */
    private static final String PLAYLIST_ASSET_PATH = "Audio221421/playlist_0";
    /**
     * File name sent to the playlist manager for LOAD, SAVE and EXPAND requests and to
     * createLoadIntent, so all of them refer to the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio221421_playlist.json";
    /**
     * Managed dialog ids passed to showDialog and removeDialog; onCreateDialog builds and
     * onPrepareDialog fills the dialog chosen by these values.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Shared cache map file that cacheConnection makes the cache service's current map; the local
     * file below is merged into it and then deleted by the loader.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String LOCAL_CACHE_FILENAME = "Audio221421_cache.dat";
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate, so the track info
     * dialog, its scroll offset, the status text and the refresh spinner state survive recreation.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Request code for the system write-settings screen, matched in onActivityResult; it differs
     * from the codes 1, 2 and 3 that storage permission requests use.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Preference keys whose values are enum names written with name() and parsed back with
     * valueOf.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Maximum playlist age sent with LOAD requests: one day on a normal start or restart, and zero
     * when onCreate finds the track info dialog showing or being fetched.
     */
    private static final long PLAYLIST_MAX_AGE_ON_START = DateUtils.DAY_IN_MILLIS;
    private static final long PLAYLIST_MAX_AGE_IN_EFFECT = 0L;
    /**
     * Position of this class in the activity_000_classes array, found once in onCreate; it stays
     * -1 when no entry matches and feeds ActivityTitles.getTitle for share text fallbacks.
     */
    int activityIndex = -1;
    /**
     * The track info fields below are filled by onTrackInfoReady, shown by onPrepareDialog and
     * saved in the instance state so a rotated screen shows the same dialog contents.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * URI of the last live stream whose info fetch produced no metadata; isNewUrl compares against
     * it so that stream is answered at once instead of fetched again.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is meant to be up; cleared by its OK button or by
     * cancelling, and it decides whether onPrepareDialog fills the view and whether its scroll
     * offset is saved.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched and the AsyncTask doing it; onTrackInfoReady clears both,
     * and the cancel listener and onDestroy cancel the task through pendingTask.
     */
    AudioItem pendingTrack;
    PlaylistLoadTask pendingTask;
    /**
     * cacheBound follows the cache service binding; serviceBound is set only once the player
     * connection reports in.
     */
    private boolean cacheBound;
    private boolean serviceBound;
    /**
     * Set when bindService is called for the player so onStart does not bind a second time before
     * onServiceConnected sets serviceBound; onStop resets both.
     */
    private boolean bindRequested;
    /**
     * When true the playlist comes from the playlist manager, is saved on stop and is reloaded or
     * re-expanded on restart; otherwise it is built from resource arrays in onCreate.
     */
    private boolean playlistExpandable;
    private static boolean enabled = true;
    /**
     * Shared helper that isParentReachable asks whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentHelper activityHelper = new AndromoActivity.ParentHelper();
    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * The toolbar refresh item, or null before the menu exists or when refresh is removed;
     * showRefreshAction swaps a progress view onto it.
     */
    private MenuItem refreshItem;
    /**
     * Pending ringtone request remembered across the permission dialogs and the settings screen:
     * the kind is 1 for ringtone, 2 for notification, 3 for alarm, and the code is the track
     * index; -1 in both means nothing is pending.
     */
    private int permissionRequestKind = -1;
    private int permissionRequestCode = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private CacheSyncTask syncTask;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private boolean autoPlayPending;
    /**
     * A single Toast reused by showToast, which only replaces its text before showing it.
     */
    private Toast toast = null;
    /**
     * Default tint for the controls until applyThemeColors resolves the theme or toolbar swatch
     * colors.
     */
    private int colorPrimary = 0xDFFFFFFF;
    private int colorSecondary = 0xDFFFFFFF;
    private int toolbarColor;
    private String statusText;
    /**
     * Flags that decide which context menu entries are offered and whether their handlers act;
     * shareMenuVisible instead decides whether the toolbar share item is kept.
     */
    private boolean ringtoneMenu = true;
    private boolean notificationMenu = true;
    private boolean alarmMenu = true;
    private boolean shareMenu = true;
    private boolean shareMenuVisible = true;
    /**
     * Flipped by each run of the blink task to alternate the current time between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    private AudioCacheService audioCacheService;
    /**
     * Created with the activity, so its posts run on the main thread; onTrackInfoReady and the
     * asset error path use it to change dialogs from task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    private CacheListener cacheListener;
    /**
     * Inflated in onCreateDialog for the track info dialog, then read by onPrepareDialog to fill
     * fields and by onSaveInstanceState to read the scroll offset.
     */
    private View trackInfoView;
    private int displayRotation = -1;
    /**
     * Track index requested through the intent; playTrackAt consumes it in refreshPlaylistView or
     * on service connection, after which it is reset to -1 so it plays only once.
     */
    private int autoPlayTrack = -1;


    /**
     * Builds share text for a track as the title followed by the non-empty album, artist and year
     * in parentheses, adds the URI for remote items, and falls back to the bare URI when there is
     * no title. For example title Song, no album, artist Ann and year 1999 give Song (Ann, 1999)
     * inside the listening_to string. An item with neither title nor URI yields an empty string.
     */
    private String nowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                String titleText;
                // Parentheses appear only when at least one extra field exists, and a comma
                // separator is added only between fields that are present, in the order album,
                // artist, year.
                if (hasAlbum || hasArtist || hasYear) {
                    titleText = title + " (";
                    if (hasAlbum) {
                        titleText += album;
                        if (hasArtist) {
                            titleText += ", ";
                            titleText += artist;
                        }
                        if (hasYear) {
                            titleText += ", ";
                            titleText += year;
                        }
                    } else if (hasArtist) {
                        titleText += artist;
                        if (hasYear) {
                            titleText += ", ";
                            titleText += year;
                        }
                    } else if (hasYear) {
                        titleText += year;
                    }
                    titleText += ")";
                } else {
                    titleText = title;
                }
                // Remote items carry their URI even after a full title, so the shared text names
                // where the stream can be found.
                if (item.isRemote()) {
                    if (titleText.length() > 0) {
                        titleText += " ";
                    }
                    titleText += item.uri;
                }
                nowPlaying = titleText;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        // An empty result is returned instead of the formatted string so callers can test the
        // length and supply their own fallback, as the share menu handler does.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Last step before setting a sound: the kind and index are stored first so permission
     * callbacks can resume, and with storage permission granted the matching RingtoneManager type
     * is applied at once. Otherwise it shows a rationale dialog or requests directly, using the
     * kind as request code so onRequestPermissionsResult can pick the type and read the index from
     * permissionRequestCode.
     */
    private void checkStoragePermissionAndSave(final int ringtoneType, final int index) {
        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        permissionRequestKind = ringtoneType;
        permissionRequestCode = index;
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            // A kind other than 1, 2 or 3 matches no case, so nothing is set but the pending
            // request is still cleared below.
            switch (ringtoneType)
            {
                case 1:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestKind = -1;
            permissionRequestCode = -1;
        }
        else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the stored kind, which
                                // onRequestPermissionsResult maps back to ringtone, notification
                                // or alarm.
                                ActivityCompat.requestPermissions(Audio221421.this, new String[]{permission},
                                        permissionRequestKind);
                                break;
                            // The cancel button and any other button drop the pending request so a
                            // later grant does not act on stale values.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestKind = -1;
                                permissionRequestCode = -1;
                                break;
                        }
                    }
                };
                // Cancelling the dialog does not call the click listener, so the pending request
                // is also dropped here.
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestKind = -1;
                        permissionRequestCode = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, listener, onCancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{permission}, ringtoneType);
            }
        }
    }

    /**
     * Asks the playlist manager service to load the stored playlist file with the given age limit;
     * the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
     * leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.valtavel.riad.asalehen.Audio221421.PlaylistManager.action.LOAD", null,
                this, Audio221421_PlaylistManager.class);
        intent.putExtra("com.valtavel.riad.asalehen.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.valtavel.riad.asalehen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Receives the result of a track info fetch and fills the dialog fields. Pending state is
     * cleared before posting so a recreation after this point does not start the fetch again, and
     * the dialog work runs through handler on the main thread.
     */
    private void onTrackInfoReady(final AudioItem item, final ShoutcastMetadata metadata) {
        pendingTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String newline = System.getProperty("line.separator");
                    // A null result and the shared empty() object both mean no stream data; the
                    // comparison is by reference, which is how the known-bad URL path is told
                    // apart.
                    if (metadata != null && metadata != ShoutcastMetadata.empty()) {
                        String title;
                        StringBuilder sb;
                        // When the stream reports a current song, it follows the track title after
                        // one blank line.
                        if (metadata.getCurrentSong().length() > 0) {
                            title = item.title + newline + newline + metadata.getCurrentSong();
                        } else {
                            title = item.title;
                        }
                        trackInfoTitle = title;
                        sb = new StringBuilder();
                        // Stream metadata text is built line by line: online or offline status by
                        // a nonzero streamStatus, current listeners against the limit, peak
                        // listeners, maximum listeners and bitrate.
                        sb.append(getString(metadata.streamStatus != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline))
                                .append(newline)
                                .append(getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.listenerLimit))
                                .append(newline)
                                .append(getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners))
                                .append(newline)
                                .append(getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners))
                                .append(newline)
                                .append(getString(R.string.metadata_bitrate,
                                        metadata.bitrate));
                        trackInfoShoutcast = sb.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                        // A stream whose fetch failed or gave no stream data is not fetched again.
                        if (item.type.isLiveStream() && isNewUrl(item.uri)) {
                            lastBadHtml = item.uri;
                        }
                    }

                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those rows; the description comes from the playlist item itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The scroll offset starts at the top for newly fetched info; only a saved
                    // instance state restores a different value.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Tints the shuffle button for a mode: SEQUENTIAL gets the plain icon in the secondary color,
     * SHUFFLE the primary color. Any other value takes the plain icon with the secondary color and
     * returns before the shared tint step.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = colorSecondary;
                    break;
                case SHUFFLE:
                    color = colorPrimary;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(colorSecondary, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the on-screen playlist, reshuffling it when turning shuffle on,
     * then to the service's playlist, then updates the button, stores the mode name and shows the
     * optional message. The preference write makes the mode the one getShuffleModeOrDefault
     * returns later.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String description) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        } else {
            serviceList = null;
        }
        if (serviceList != null) {
            boolean copied = false;
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null && playlist.shuffleOrder != null) {
                    // The screen order is copied only when the service list is empty or has the
                    // same size, so every index in the order fits the service list; for example 10
                    // ordered indices are copied to a 10-track service list, while an 8-track list
                    // shuffles itself.
                    if (serviceList.items == null || serviceList.items.size() == 0 ||
                            playlist.shuffleOrder.size() == serviceList.items.size()) {
                        // Give the service the same shuffled order as the list on screen.
                        serviceList.shuffleOrder =
                                new ArrayList<>(playlist.shuffleOrder);
                        copied = true;
                    }
                }
                if (!copied) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PLAYLIST_MODE, mode.name());
                // commit writes synchronously; its boolean result is not checked.
                prefsEditor.commit();
            }
        }
        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /**
     * Tints the repeat indicator: OFF shows the plain repeat icon in the secondary color,
     * ONE_TRACK the repeat-one icon and ALL_TRACKS the plain icon, both ending with the primary
     * color filter. Any other value takes the secondary color and returns early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = colorSecondary;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = colorPrimary;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtil.resolveColor(this, R.attr.colorPrimary));
                    color = colorPrimary;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(colorSecondary, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service first, then to the on-screen playlist, then updates the
     * indicator, stores the mode name for getRepeatModeOrDefault and shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String description) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(REPEAT_MODE, mode.name());
                prefsEditor.commit();
            }
        }
        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /**
     * Shows an OK and Cancel dialog whose two buttons share one listener that tells them apart by
     * the button constant; a separate cancel listener is needed because dismissing by back or
     * outside tap does not reach onClick.
     */
    private void showConfirmDialog(String description, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        final int positiveButton = android.R.string.ok;
        final int negativeButton = android.R.string.cancel;
        AlertDialog.Builder alertBuilder =
                new AlertDialog.Builder(this)
                .setMessage(description)
                .setPositiveButton(positiveButton, onClickListener)
                .setNegativeButton(negativeButton, onClickListener)
                .setOnCancelListener(onCancelListener);
        AlertDialog dialog = alertBuilder.create();
        dialog.show();
    }

    /**
     * The pause button shows only when the service is playing and its playlist is this screen's,
     * so playback from another playlist leaves the play button here. Both buttons are looked up
     * lazily because their fields may still be null.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseButton = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false for a null URL or one equal to lastBadHtml and true otherwise; for example a
     * stream that earlier gave no metadata returns false and is not fetched again.
     */
    private boolean isNewUrl(String url) {
        boolean isNew;
        if (url == null || url.equals(lastBadHtml)) {
            isNew = false;
        } else {
            isNew = true;
        }
        return isNew;
    }

    /**
     * Used when the app may not change system settings: stores the pending request, asks for
     * confirmation, and on OK opens the system write-settings screen for this package.
     * onActivityResult then continues with checkStoragePermissionAndSave if access was granted.
     */
    private void requestWriteSettingsAndSave(final int ringtoneType, final int index) {
        permissionRequestKind = ringtoneType;
        permissionRequestCode = index;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.valtavel.riad.asalehen"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        permissionRequestKind = -1;
                        permissionRequestCode = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestKind = -1;
                permissionRequestCode = -1;
            }
        };
        showConfirmDialog(message, confirmListener, cancelListener);
    }

    // Hands a newly loaded playlist to the service, keeping the track the service is on.
    private void syncServicePlaylist(Playlist loaded) {
        // Hands a loaded playlist to the service only when the service is connected and something
        // was loaded.
        if (audioService != null && loaded != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.ensureLoaded();
                Playlist shown = playlist;
                boolean samePlaylist = true;
                // The service and screen lists count as the same when they are one object or all
                // compared fields match; a null screen list counts as different.
                if (shown != current) {
                    if (shown != null) {
                        if (!ObjectUtils.equal(current.type, shown.type)
                                || !ObjectUtils.equal(current.playlistId, shown.playlistId)
                                || !ObjectUtils.equal(current.name, shown.name)
                                || !ObjectUtils.equal(current.folder, shown.folder)
                                || !ObjectUtils.equal(current.shuffleMode, shown.shuffleMode)
                                || !ObjectUtils.equal(current.title, shown.title)
                                || !ObjectUtils.equal(current.repeatMode, shown.repeatMode)
                                || !ObjectUtils.equal(current.description, shown.description)
                                || !ObjectUtils.equal(current.items, shown.items)
                                || !ObjectUtils.equal(current.shuffleOrder, shown.shuffleOrder)) {
                            samePlaylist = false;
                        }
                    } else {
                        samePlaylist = false;
                    }
                }
                // For a different list the loaded playlist replaces the service's only when the
                // service list isSameAs it; otherwise the method returns and the service keeps its
                // current list.
                if (!samePlaylist) {
                    if (!current.isSameAs(loaded)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the track the
                    // service reports as current; otherwise the loaded list is searched by equals,
                    // then by a case-insensitive URI match. For example a service on a.mp3 and a
                    // loaded list holding A.MP3 at position 3 gives index 3.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.same(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (loaded.items != null) {
                                int size = loaded.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(loaded.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (loaded.items != null && uri != null) {
                                    int size = loaded.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(loaded.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // When no match is found the index stays -1, which is not valid, so the loaded
                    // list keeps its own current index.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The loaded list takes the service's playback state so it describes what the
                // service is doing once handed over.
                loaded.state = audioService.getState();
            }
            // Runs whenever the service is connected and a list was loaded, including when the
            // service had no list yet; the retry count restarts for the new list.
            audioService.setPlaylist(loaded);
            audioService.retryCount = 0;
        }
    }

    /**
     * Null and empty messages are ignored; the Toast is created once with empty text and then only
     * has its text replaced.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Resolves the control colors and tints the player bar. A value of -1 means no color was
     * supplied: the primary color then comes from the toolbar theme, or stays at its last value
     * when there is no such theme. The secondary color falls back to the primary, and the shuffle
     * and repeat indicators use it while the other controls and time labels use the primary.
     */
    private void applyThemeColors(int themePrimary) {
        if (themePrimary == -1) {
            int toolbarThemeID = ThemeUtil.resolveThemeResource(this, R.attr.toolbar_theme);
            if (toolbarThemeID != 0) {
                themePrimary = ThemeUtil.getPrimaryColor(ThemeUtil.getThemeAttributes(this, toolbarThemeID));
                colorPrimary = themePrimary;
            }
        } else {
            colorPrimary = themePrimary;
        }

        colorSecondary = colorPrimary;
        int toolbarThemeID = ThemeUtil.resolveThemeResource(this, R.attr.toolbar_theme);
        if (toolbarThemeID != 0) {
            colorSecondary = ThemeUtil.getSecondaryColor(ThemeUtil.getThemeAttributes(this, toolbarThemeID),
                    colorPrimary);
        }

        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
        }

        TextView track_title = findViewById(R.id.track_title);
        if (track_title != null) {
            track_title.setTextColor(colorPrimary);
        }

        TextView time_current = findViewById(R.id.time_current);
        if (time_current != null) {
            time_current.setTextColor(colorPrimary);
        }

        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(colorSecondary, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(colorSecondary, PorterDuff.Mode.SRC_IN);
        }

        TextView time_total = findViewById(R.id.time_total);
        if (time_total != null) {
            time_total.setTextColor(colorPrimary);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream and, for a ringtone, that the device has a phone radio. Only then
     * does it start SetRingtoneService with the item, folder and type; each failure shows a long
     * toast naming the reason.
     */
    private void setRingtoneFromItem(int itemNumber, int settingType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemNumber)) {
                    item = playlist.getItem(itemNumber);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = getRingtoneTypeName(settingType);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && settingType == RingtoneManager.TYPE_RINGTONE) {
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.valtavel.riad.asalehen.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.valtavel.riad.asalehen.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.valtavel.riad.asalehen.SetRingtoneService.RINGTONE_TYPE",
                                settingType);
                        startService(intent);
                    }
                } else {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(settingType);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the label up lazily, and skips it if the layout lacks one.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Plays the track at a position: the playlist index is set first so the service receives the
     * list already pointing at it, and the adapter lookup confirms the position holds a track.
     * Nothing happens while the player service is not connected.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setContinuePlayback(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.valtavel.riad.asalehen.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing the cached title view makes the next refreshPlaybackUi read the title
                // from the service again.
                titleView = null;
                // When not yet bound, binding here lets the connection callback refresh the
                // screen; otherwise the screen is refreshed now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, for example type 7 gives the message Invalid type: 7.
     */
    private String getRingtoneTypeName(int settingType) {
        int messageId;
        switch (settingType) {
            case RingtoneManager.TYPE_RINGTONE:
                messageId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                messageId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                messageId = R.string.alarm_sound;
                break;
            default:
                String message = "Invalid type: " + String.valueOf(settingType);
                throw new IllegalArgumentException(message);
        }
        return getString(messageId);
    }


    /**
     * The title is also stored in statusText, which is saved in the instance state and compared
     * against the no_track text by the broadcast handlers.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    /**
     * Starts a fresh expansion of the playlist: a shell playlist with the asset path, type, modes
     * and owner is stored through the static setter before the EXPAND request is started, and the
     * request carries the resource array ids for files, titles, descriptions and types. The
     * refresh spinner is shown until an expanded or expansion error broadcast hides it.
     */
    private void expandPlaylist() {
        Context appContext = getApplicationContext();
        Intent intent = new Intent("com.valtavel.riad.asalehen.Audio221421.PlaylistManager.action.EXPAND",
                null,
                appContext,
                Audio221421_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = PLAYLIST_ASSET_PATH;
        builder.type = Playlist.Type.AUTOMATIC;
        builder.shuffleMode = getShuffleModeOrDefault();
        builder.repeatMode = getRepeatModeOrDefault();
        builder.ownerClassName = getClass().getName();
        Audio221421_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.valtavel.riad.asalehen.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio221421_track_files);
        intent.putExtra("com.valtavel.riad.asalehen.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio221421_track_titles);
        intent.putExtra("com.valtavel.riad.asalehen.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio221421_track_descriptions);
        intent.putExtra("com.valtavel.riad.asalehen.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio221421_track_types);
        intent.putExtra("com.valtavel.riad.asalehen.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.valtavel.riad.asalehen.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Shows the current playlist in the list, creating the adapter the first time and replacing
     * its playlist afterwards, then restores the saved scroll position.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist));
            } else {
                AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            restoreScrollPosition();
            // Autoplay runs only with a connected service and only when it is stopped, or paused
            // on a different list, so playback already under way is not interrupted. An explicit
            // track takes priority over a pending start at track 0; without either the method
            // returns early.
            if (playlist != null) {
                if (audioService != null) {
                    if (autoPlayTrack >= 0) {
                        boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                        if (audioService.isStopped()
                                || (audioService.isPaused() && !sameList)) {
                            playTrackAt(autoPlayTrack);
                        }
                        // The requested track is consumed whether or not playback started, so it
                        // never plays on a later refresh.
                        autoPlayTrack = -1;
                    } else if (autoPlayPending) {
                        boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                        if (audioService.isStopped()
                                || (audioService.isPaused() && !sameList)) {
                            playTrackAt(0);
                        }
                    } else {
                        return;
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Opens the named preferences file holding the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(AUDIO_ACTIVITY, Context.MODE_PRIVATE);
    }

    /**
     * loadRepeatMode gives a non-null mode whenever preferences exist, because its default is OFF,
     * so the playlist and service fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatModeOrDefault() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as the repeat mode: stored preference first, then the on-screen playlist, then
     * the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleModeOrDefault() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Parses the stored name with valueOf, which throws IllegalArgumentException for text that is
     * not a RepeatMode name; setRepeatMode always stores mode.name().
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            String repeatModeText = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeText);
        }

        return repeatMode;
    }

    /**
     * Parses the stored shuffle name the same way, defaulting to SEQUENTIAL when nothing is
     * stored.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            String shuffleModeText = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeText);
        }

        return shuffleMode;
    }

    /**
     * Scrolls to the position saved by saveScrollPosition, or to the top when none is stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible, together with the
     * playlist's state name and current index in the activity's own preferences.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", position);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.state.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and a playlist exist and the service's list isSameAs this
     * one; it says nothing about whether audio is playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isCurrentPlaylist = false;
        if (audioService != null) {
            if (playlist != null) {
                isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
            }
        }
        return isCurrentPlaylist;
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so this returns true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager is treated as having a phone; PHONE_TYPE_NONE means the ringtone
     * option is hidden and refused.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        boolean hasPhone = true;
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            hasPhone = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhone;
    }

    /**
     * Posts the blink task once with the runner's delay; the running flag keeps repeated calls
     * from posting it twice.
     */
    private void startStatusBlink() {
        if (statusBlinker != null) {
            DelayedRunner blinker = statusBlinker;
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.task, blinker.delayMillis);
                blinker.running = true;
            }
        }
    }

    /**
     * Only MEDIA_MOUNTED counts, so a read-only mount also blocks setting a sound.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Replaces the refresh item with the progress layout when the menu exists; otherwise the flag
     * lets onCreateOptionsMenu start it later.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            // The menu is not ready yet; start once it is created.
            startProgressWhenReady = true;
        }
    }

    /**
     * Clearing the flag also stops a later menu creation from showing the spinner.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Syncs the seek bar, time labels, title and buttons with the service. The seek bar is looked
     * up again each time because onStop clears it. When this screen's list is not the service's,
     * everything resets to zero times, the no_track title and the play button.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean playingCurrent = audioService != null && isPlayingCurrentPlaylist();
            if (playingCurrent) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    int seekMax = audioService.getDuration();
                    seekBar.setMax(seekMax);
                    // The title is taken from the service only when none is shown yet or the
                    // placeholder is showing, so any other text already there is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    String timeText;
                    // A position of -1 means the service has none to report, so the bar and label
                    // show the start instead; the total time falls back the same way.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        timeText = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    int totalTime = audioService.getDuration();
                    String totalTimeText;
                    if (totalTime != -1) {
                        totalTimeText = TimeFormatter.format(totalTime);
                    } else {
                        totalTimeText = "0:00";
                    }
                    setTotalTimeText(totalTimeText);
                    boolean playing = audioService.isPlaying();
                    // While playing, progressUpdater takes over the one-second updates of the bar
                    // and label.
                    if (playing) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                        // Only changes reported as coming from the user seek the service, and only
                        // when this list is the service's; the time label follows the thumb either
                        // way.
                        if (b && audioService != null) {
                            String timeText;
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            timeText = TimeFormatter.format(progress);
                            setCurrentTimeText(timeText);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                hideStatusText();
                // The list is redrawn so rows that showed the playing track lose their marking.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stores the on-screen playlist through the static setter before starting the SAVE request, so
     * the manager saves this list under PLAYLIST_FILENAME.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.valtavel.riad.asalehen.Audio221421.PlaylistManager.action.SAVE", null,
                this, Audio221421_PlaylistManager.class);
        intent.putExtra("com.valtavel.riad.asalehen.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Audio221421_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops blinking and makes the time visible again, since a blink step may have left it hidden;
     * nothing happens when the time view was never found.
     */
    private void hideStatusText() {
        if (statusBlinker != null) {
            if (currentTimeView != null) {
                statusBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Negative positions, such as a row without an adapter position, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            Analytics.logEvent("Audio", "Play", "Audio221421");
        }
    }

    /**
     * Builds a track's context menu where the group id names the action and the item id carries
     * the track position, which onContextItemSelected reads back. Groups 1 to 3 are the ringtone
     * kinds used by the permission flow, 6 is track info, 4 share, 14 play, 16 pause, 17 stop, 18
     * rewind, and 11, 12, 13 and 19 handle the cache.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry needs a phone radio as well as the flag, matching the check
                // in setRingtoneFromItem.
                if (ringtoneMenu && hasPhoneService()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenu) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenu) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenu) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
                menu.add(14, position, 0, R.string.play);
                // Pause and stop are offered only for the track that is current in the service's
                // copy of this playlist.
                boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position);
                if (current) {
                    menu.add(16, position, 0, R.string.pause);
                    menu.add(17, position, 0, R.string.menu_stop);
                }
                // Rewind is offered for the current track, or for any track when the cache service
                // can reset its stored position.
                if ((audioService != null) && (current || (audioCacheService != null))) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
                // Cache items as their handlers accept them: downloadable tracks that are not live streams.
                if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                    // Without a bound cache service the status counts as READY, so the download
                    // entries are offered and handled through intents.
                    CacheItem.Status status = (audioCacheService != null) ? audioCacheService.getItem(item.uri).status
                            : CacheItem.Status.READY;
                    if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING)) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    } else if ((audioCacheService != null) && audioCacheService.isCached(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete_from_cache);
                    } else {
                        menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio221421_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared helper with the material style argument.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * On return from the write-settings screen, a granted access with a pending request continues
     * to the storage permission step; a refusal drops the pending request. Other request codes
     * only reach the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (! (permissionRequestKind == -1
                            || permissionRequestCode == -1)) {
                        checkStoragePermissionAndSave(permissionRequestKind, permissionRequestCode);
                    }
                } else {
                    permissionRequestKind = -1;
                    permissionRequestCode = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player bar buttons. Play hands the service this playlist and its current index,
     * or 0 without a playlist, with player type 0. Previous and next go to the service only when
     * it holds this list; otherwise they move the highlighted track locally and redraw without
     * starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.valtavel.riad.asalehen.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.valtavel.riad.asalehen.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    Analytics.logEvent("Audio", "Play", "Audio221421");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String msg = getString(R.string.error_no_playlist);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String msg = getString(R.string.error_no_playlist);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The current mode comes from preferences first, so the toggle follows the saved
                // value even before a playlist exists; it flips between SEQUENTIAL and SHUFFLE.
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String description = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(shuffleMode, description);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String description = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(shuffleMode, description);
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a message
                // for each step.
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        String description = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, description);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        description = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, description);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        description = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, description);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Dispatches context menu choices by group id, with the item id as the track position; an id
     * of -1 or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int selection = item.getItemId();
        if (selection != -1) {
            switch (item.getGroupId()) {
                // Showing the progress dialog makes onPrepareDialog start the fetch for
                // pendingTrack.
                case 6: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(selection);
                        if (selectedItem != null) {
                            pendingTrack = selectedItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;
                }
                // Setting a sound needs write-settings access first and storage permission second;
                // each missing step asks for it and resumes the same kind and index afterwards.
                case 1:
                    if (ringtoneMenu) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSave(1, selection);
                        } else {
                            requestWriteSettingsAndSave(1, selection);
                        }
                    }
                    handled = true;
                    break;
                case 2:
                    if (notificationMenu) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSave(2, selection);
                        } else {
                            requestWriteSettingsAndSave(2, selection);
                        }
                    }
                    handled = true;
                    break;
                case 3:
                    if (alarmMenu) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSave(3, selection);
                        } else {
                            requestWriteSettingsAndSave(3, selection);
                        }
                    }
                    handled = true;
                    break;
                // Shares the track's description text, falling back to listening to this screen's
                // title when the track yields no text.
                case 4: {
                    if (shareMenu) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(selection);
                            if (selectedItem != null) {
                                String nowPlayingText = nowPlayingText(selectedItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to,
                                            ActivityTitles.getTitle(this, activityIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                String msg = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            String msg = getString(R.string.error_no_playlist);
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                }
                // Download and play builds a PLAY intent for the player with the track index,
                // playlist id, manager prefix, title and a nested pending LOAD intent, then starts
                // the download with autoplay. Each PendingIntent gets its own IdGenerator request
                // code, so pending intents whose extras differ are kept apart.
                case 11: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(selection);
                        if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            int pendingIntentID = IdGenerator.next();
                            Playlist curPlaylist = playlist;
                            String trackTitle = selectedItem.title;
                            Intent extraIntent = new Intent("com.valtavel.riad.asalehen.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            extraIntent.putExtra("com.valtavel.riad.asalehen.extra.TRACK_INDEX", selection);
                            extraIntent.putExtra("com.valtavel.riad.asalehen.extra.PLAYER_TYPE", 0);
                            if (curPlaylist != null) {
                                extraIntent.putExtra("com.valtavel.riad.asalehen.extra.PLAYLIST_ID",
                                        curPlaylist.playlistId);
                            }
                            extraIntent.putExtra("com.valtavel.riad.asalehen.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio221421_PlaylistManager.getActionPrefix());
                            if (trackTitle != null) {
                                if (!trackTitle.isEmpty()) {
                                    extraIntent.putExtra("com.valtavel.riad.asalehen.extra.TITLE", trackTitle);
                                }
                            }
                            Intent loadIntent = Audio221421_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            extraIntent.putExtra("com.valtavel.riad.asalehen.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingExtraIntent = PendingIntent.getService(this, pendingIntentID,
                                    extraIntent, 0);
                            if (pendingExtraIntent != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent carries the URI, autoplay flag and pending play intent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(selectedItem.uri, false, true, pendingExtraIntent);
                                } else {
                                    Intent intent = new Intent("com.example.asalehen.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.example.asalehen.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.example.asalehen.extra.AUTOPLAY", true);
                                    intent.putExtra("com.example.asalehen.extra.AUTOPLAY_INTENT",
                                            pendingExtraIntent);
                                    startService(intent);
                                }
                                Analytics.logEvent("Audio", "Play", "Audio221421");
                            } else {
                                String msg = getString(R.string.error_unable_to_start_audio_service);
                                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Download only: the bound cache service is called directly, or a DOWNLOAD intent
                // with autoplay off is started when it is not bound.
                case 12: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(selection);
                        if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            Intent intent;
                            if (audioCacheService == null) {
                                intent = new Intent("com.example.asalehen.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.example.asalehen.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.example.asalehen.extra.AUTOPLAY", false);
                            } else {
                                audioCacheService.download(selectedItem.uri);
                                intent = null;
                            }
                            if (intent != null) {
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Cancels only a queued or downloading entry, rechecked in the cache map at
                // selection time, by sending CANCEL to FileDownloader through the cache service
                // with the URI, current time and the cache file name.
                case 13: {
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem selectedItem = playlist.getItem(selection);
                        if (selectedItem != null) {
                            AudioCacheService service = audioCacheService;
                            String uri = selectedItem.uri;
                            if (service.cacheMap != null && uri != null && uri.length() > 0) {
                                CacheItem.Status status = service.cacheMap.getStatus(uri);
                                if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                    Intent intent = new Intent("com.example.asalehen.FileDownloader.action.CANCEL",
                                            null, service.getApplicationContext(), FileDownloader.class);
                                    intent.putExtra("com.example.asalehen.extra.FROM_URI", uri);
                                    intent.putExtra("com.example.asalehen.extra.TIMESTAMP",
                                            System.currentTimeMillis());
                                    intent.putExtra("com.example.asalehen.extra.AUDIO_CACHE_FILENAME",
                                            service.currentFileName);
                                    service.startService(intent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Both play groups start the chosen track in the service.
                case 14:
                case 15: {
                    handled = true;
                    playTrackAt(selection);
                    Analytics.logEvent("Audio", "Play", "Audio221421");
                    break;
                }
                // Pause acts only if the service still holds this list and the chosen track is
                // still its current one, since playback may have moved on after the menu opened.
                case 16: {
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (playlist.isCurrentIndex(selection)) {
                                audioService.retryCount = 0;
                                audioService.setContinuePlayback(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                        audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Stop follows the same checks as pause before sending the stop action.
                case 17: {
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (playlist.isCurrentIndex(selection)) {
                                audioService.retryCount = 0;
                                audioService.setContinuePlayback(false);
                                Intent intent = new Intent(audioService.getStopAction(), null, this,
                                        audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Rewind seeks the playing track to 0 and resets its stored position; for other
                // tracks only the stored position in the cache service is reset. The list is
                // redrawn only when something changed.
                case 18: {
                    boolean changed = false;
                    if (audioService != null) {
                        if (playlist != null) {
                            if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(selection)) {
                                audioService.retryCount = 0;
                                audioService.setContinuePlayback(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setPlaybackPosition(playlist.getTrackUri(selection), 0);
                                }
                                changed = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(playlist.getTrackUri(selection), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Removes the track from the cache, directly through the bound service or with a
                // DELETE intent.
                case 19: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(selection);
                        if (selectedItem != null) {
                            Intent intent;
                            if (audioCacheService == null) {
                                intent = new Intent("com.example.asalehen.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.example.asalehen.extra.FROM_URI", selectedItem.uri);
                            } else {
                                audioCacheService.delete(selectedItem.uri);
                                intent = null;
                            }
                            if (intent != null) {
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets up the screen: inflates the player bar, wires the buttons and list, finds
     * activityIndex, restores dialog and status state, reads the autoplay extra and then picks the
     * playlist source.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio221421_activity_title);

        ViewStub stub;
        stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id given in the inflated layout, which onToolbarSwatchReady later
            // looks up to color the bar.
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton;
        imageButton = findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The class name is compared with the package prefix plus each array entry; for example a
        // match at index 2 sets activityIndex to 2.
        if (activityIndex == -1) {
            String[] activityClassNames = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String fullNamePrefix = getPackageName() + ".";
            for (int i = 0; i < activityClassNames.length; ++i) {
                String fullName = fullNamePrefix + activityClassNames[i];
                if (className.equals(fullName)) {
                    activityIndex = i;
                    break;
                }
            }
        }

        // A restored pendingTrack means a track info fetch was under way when the activity was
        // destroyed.
        boolean gettingTrackInfo;
        if (state != null) {
            boolean showing = state.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = showing;
            lastBadHtml = state.getString(KEY_LAST_BAD_HTML);
            pendingTrack = state.getParcelable(KEY_GETTING_TRACK_INFO);
            gettingTrackInfo = pendingTrack != null;
            trackInfoTitle = state.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = state.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = state.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = state.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = state.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = state.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = state.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = state.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = state.getBoolean(KEY_START_PROGRESS_WHEN_READY);
            needRefreshAction = state.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = state.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(INTENT_EXTRA_AUTOPLAY_TRACK, -1);
        }

        autoPlayPending = false;
        // If the manager is not busy, an expandable playlist is loaded from its stored file, while
        // a fixed one is built from resource arrays and shown at once. If the manager is busy, its
        // later broadcast delivers the playlist and the spinner shows during an expansion.
        if (! Audio221421_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                // Example: a first launch uses the one-day limit, while a recreation with the info
                // dialog showing or loading uses zero.
                if (! (showingTrackInfo ||
                        gettingTrackInfo)) {
                    maxAge = PLAYLIST_MAX_AGE_ON_START;
                } else {
                    maxAge = PLAYLIST_MAX_AGE_IN_EFFECT;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = PLAYLIST_ASSET_PATH;
                builder.expandState = Playlist.PlaylistExpander.ExpandState.NONE;
                Resources r = getResources();
                builder.setTracks(
                        r.getStringArray(R.array.Audio221421_track_files),
                        r.getStringArray(R.array.Audio221421_track_titles),
                        r.getStringArray(R.array.Audio221421_track_descriptions),
                        r.getStringArray(R.array.Audio221421_track_types));
                builder.type = Playlist.Type.AUTOMATIC;
                builder.shuffleMode = getShuffleModeOrDefault();
                builder.repeatMode = getRepeatModeOrDefault();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                refreshPlaylistView();
            }
        } else {
            // Only a fresh start needs the flags computed here, since a recreation already
            // restored them from the bundle.
            if (state == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            if (Audio221421_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adViewContainer = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adViewContainer);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Initial colors come from the theme until onToolbarSwatchReady supplies a swatch color.
        applyThemeColors(-1);

    }

    /**
     * Builds the managed dialogs: the info dialog keeps its inflated view in trackInfoView, and
     * the progress dialog's cancel stops the running fetch and removes itself.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The fetch is cancelled and the dialog removed only while a task is
                        // running; otherwise cancelling just dismisses it.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu, pins the share item when it is visible, and keeps the refresh
     * item only when the playlist can be refreshed, starting a spinner that was requested before
     * the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Loads the content ad again when the superclass signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adViewContainer = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adViewContainer);
    }

    /**
     * Cancels any track info fetch and drops the service reference before the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles toolbar items: refresh saves the scroll position and expands the playlist again,
     * share builds now-playing text, and the shuffle, repeat and stop items apply their modes or
     * commands.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                handled = true;
                String msg = getString(R.string.no_current_track);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                handled = true;
                saveScrollPosition();
                expandPlaylist();
                Analytics.logEvent("Audio", "Refresh", "Audio221421");
                break;
            }
            case R.id.share: {
                handled = true;
                String nowPlayingText = "";
                // Share text comes from the service when a track is loaded, wrapped in
                // listening_to unless it is the placeholder, and with the URI appended for remote
                // tracks; otherwise from the playlist's current item, and finally from the screen
                // title.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (! title.equals(getString(R.string.no_track))) {
                            nowPlayingText = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (nowPlayingText.length() > 0) {
                                nowPlayingText += " ";
                            }
                            nowPlayingText += currentItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    int position = playlist.getCurrentIndex();
                    if (position != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        nowPlayingText = nowPlayingText(currentItem);
                    }
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                break;
            }
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Fills the managed dialogs each time they are shown. For track info, the title shows a
     * placeholder when empty, and the artist, album, year, stream metadata and description
     * sections each show their heading, divider and text only when their value is non-empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView title = trackInfoView.findViewById(R.id.title_text);
                        if (title != null) {
                            String text;
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                text = trackInfoTitle;
                            } else {
                                text = getString(R.string.track_has_no_title);
                            }
                            title.setText(text);
                        }
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artist = trackInfoView.findViewById(R.id.artist_text);
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artist != null) {
                                artist.setText(trackInfoArtist);
                                artist.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artist != null) {
                                artist.setVisibility(View.GONE);
                            }
                        }
                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView album = trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (album != null) {
                                album.setText(trackInfoAlbum);
                                album.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (album != null) {
                                album.setVisibility(View.GONE);
                            }
                        }
                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView year = trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (year != null) {
                                year.setText(trackInfoYear);
                                year.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (year != null) {
                                year.setVisibility(View.GONE);
                            }
                        }
                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcast = trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcast != null) {
                                shoutcast.setText(trackInfoShoutcast);
                                shoutcast.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcast != null) {
                                shoutcast.setVisibility(View.GONE);
                            }
                        }
                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView description = trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (description != null) {
                                description.setText(trackInfoDescription);
                                description.setVisibility(View.VISIBLE);
                                // The scroll is posted so it happens after layout, when the
                                // description's height is known.
                                final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (description != null) {
                                description.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            // Starts the fetch for pendingTrack: live streams use StreamLoadTask unless their URL
            // already failed, assets use AssetLoadTask on a file descriptor, and anything else
            // uses UrlLoadTask. Every result reaches onTrackInfoReady, and with no pending track
            // the progress dialog is just removed.
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = pendingTrack;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewUrl(item.uri)) {
                            pendingTrack = item;
                            PlaylistLoadListener listener = new PlaylistLoadListener() {
                                @Override
                                public void onPlaylistLoaded(Object[] results) {
                                    ShoutcastMetadata metadata = null;
                                    // Only a first result that is a metadata object is used;
                                    // anything else counts as no metadata.
                                    if (results != null && results.length > 0
                                            && results[0] instanceof ShoutcastMetadata) {
                                        metadata = (ShoutcastMetadata) results[0];
                                    }
                                    onTrackInfoReady(item, metadata);
                                }

                                @Override
                                public void onPlaylistNotLoaded() {
                                    onTrackInfoReady(item, null);
                                }
                            };
                            StreamLoadTask task = new StreamLoadTask(listener);
                            pendingTask = task;
                            task.execute(item.uri);
                        } else {
                            // A URL that failed before is answered with the empty metadata object
                            // at once, which leads to an empty metadata section.
                            onTrackInfoReady(item, ShoutcastMetadata.empty());
                        }
                    } else {
                        pendingTrack = item;
                        PlaylistLoadListener listener = new PlaylistLoadListener() {
                            @Override
                            public void onPlaylistLoaded(Object[] results) {
                                ShoutcastMetadata metadata = null;
                                if (results != null && results.length > 0
                                        && results[0] instanceof ShoutcastMetadata) {
                                    metadata = (ShoutcastMetadata) results[0];
                                }
                                onTrackInfoReady(item, metadata);
                            }

                            @Override
                            public void onPlaylistNotLoaded() {
                                onTrackInfoReady(item, null);
                            }
                        };
                        if (item.isAsset()) {
                            AssetLoadTask task = new AssetLoadTask(listener);
                            pendingTask = task;
                            try {
                                AssetManager assets = getAssets();
                                String filePath = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // The playlist folder prefixes the asset path: folder music and
                                // uri a.mp3 open music/a.mp3, while a null or empty folder opens
                                // a.mp3.
                                if (folder != null) {
                                    if (!"".equals(folder)) {
                                        filePath = folder + "/" + filePath;
                                    }
                                }
                                AssetFileDescriptor afd = assets.openFd(filePath);
                                task.execute(afd);
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                pendingTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            onTrackInfoReady(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            UrlLoadTask urlTask = new UrlLoadTask(listener);
                            pendingTask = urlTask;
                            urlTask.execute(item.uri);
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Checks the shuffle and repeat radio items that match the current modes each time the menu is
     * prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                item = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int menuItemID = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemID = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = submenu.findItem(menuItemID);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the kind 1, 2 or 3, and the track index comes from
     * permissionRequestCode; a denial sets nothing. The pending request is cleared after every
     * result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(permissionRequestCode, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(permissionRequestCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(permissionRequestCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequestKind = -1;
        permissionRequestCode = -1;
    }

    /**
     * On return to an expandable playlist the manager's stored status decides the action: EXPANDED
     * starts a new expansion, SAVED reloads with the one-day limit, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            ManagerStatus managerStatus = Audio221421_PlaylistManager.readStatus(this);
            if (managerStatus == ManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (managerStatus == ManagerStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_ON_START);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and status state that onCreate restores; pendingTrack is stored only while
     * a fetch is running, and the scroll offset is read from the live dialog only while it is
     * shown.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (pendingTrack != null) {
            state.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrack);
        }
        state.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        state.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    state.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        state.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        state.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        state.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        state.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        state.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        state.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        state.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        state.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds to the player unless bound or already requested, binds to the cache service, registers
     * the three local receivers once, and refreshes the player bar.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (! serviceBound) {
            if (! bindRequested) {
                bindRequested = true;
                Intent intent = new Intent("com.valtavel.riad.asalehen.audio.action.START", null, this,
                        AudioService.class);
                intent.putExtra("com.valtavel.riad.asalehen.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
        }
        if (! cacheBound) {
            // cacheBound takes bindService's result, so onStop unbinds only a binding that was
            // accepted.
            cacheBound = bindService(new Intent("com.example.asalehen.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.valtavel.riad.asalehen.broadcast.STATE_CHANGED");
            filter.addAction("com.valtavel.riad.asalehen.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.valtavel.riad.asalehen.broadcast.POSITION_CHANGED");
            filter.addAction("com.valtavel.riad.asalehen.broadcast.TRACK_CHANGED");
            filter.addAction("com.valtavel.riad.asalehen.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valtavel.riad.asalehen.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valtavel.riad.asalehen.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.valtavel.riad.asalehen.Audio221421.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valtavel.riad.asalehen.Audio221421.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valtavel.riad.asalehen.Audio221421.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valtavel.riad.asalehen.Audio221421.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valtavel.riad.asalehen.Audio221421.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds both services, unregisters the receivers, drops cached views and hides the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (! Audio221421_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // bindRequested is reset with serviceBound so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A background color of -1 leaves the player bar as it is; the swatch color is passed on,
     * where -1 means resolve it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarBackgroundColor, int toolbarSwatchColor) {
        if (toolbarBackgroundColor != -1) {
            toolbarColor = toolbarBackgroundColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(toolbarSwatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the player's broadcasts only while the service holds this screen's playlist.
     * Preparing shows the title and pause button with the time at zero, Playing refreshes the
     * whole bar, Paused shows play and starts blinking, and Stopped resets the bar and blanks the
     * title unless the placeholder is showing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String stateStr;

            AudioService.State state;
            if (! isPlayingCurrentPlaylist()) return;
            if ("com.valtavel.riad.asalehen.broadcast.STATE_CHANGED".equals(action)) {
                stateStr = intent.getStringExtra("com.valtavel.riad.asalehen.extra.STATE");

                // valueOf throws for a missing or unknown state name.
                state = AudioService.State.valueOf(stateStr);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        hideStatusText();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        hideStatusText();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startStatusBlink();
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        hideStatusText();
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Each state change redraws the list so the rows show the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.valtavel.riad.asalehen.broadcast.POSITION_CHANGED".equals(action)) {
                String timeStr;
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.valtavel.riad.asalehen.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    timeStr = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(timeStr);
                }
            } else if ("com.valtavel.riad.asalehen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.valtavel.riad.asalehen.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null) {
                        state = audioService.getState();
                        if (state == AudioService.State.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    }
                } else {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);

            } else if ("com.valtavel.riad.asalehen.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.valtavel.riad.asalehen.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title when one is provided.
                String msg = intent.getStringExtra("com.valtavel.riad.asalehen.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Reconciles the cache entries of this playlist with files on storage and with the player's
     * state, in the background after each cache service connection. The activity field must be set
     * before execute. A non-cancelled run that changed anything redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio221421 activity;

        @Override
        protected final void onCancelled () {
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean cacheChanged = (Boolean) result;
            if ((! isCancelled())
                    && (cacheChanged)) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView
                            .getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheChanged = false;
            CacheItem cacheItem;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                String storageState = Environment.getExternalStorageState();
                // A read-only mount counts as available because the check only needs the files to
                // exist.
                boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(storageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                boolean downloadAllowed = CacheSettings.canDownloadNow();

                AudioItem currentItem;
                AudioItem item;
                String url;

                if (activity.audioService != null) {
                    // When another playlist is playing, an empty item stands in as current, so no
                    // track here matches.
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (isCurrentPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (! isCancelled()) {
                            item = activity.playlist.getItem(i);
                            if (item != null) {
                                url = item.uri;
                                boolean current = false;
                                // The current track is matched by normalized URIs compared
                                // case-insensitively.
                                if ((currentItem != null)
                                        && (item.uri != null)
                                        && (currentItem.uri != null)
                                        && (AudioItem.normalizeUri(item.uri)
                                        .equalsIgnoreCase(
                                                AudioItem.normalizeUri(
                                                        currentItem.uri)))) {
                                    current = true;
                                }
                                if (activity.audioCacheService.hasItem(url)) {
                                    cacheItem = activity.audioCacheService.getItem(url);
                                    if (cacheItem.downloaded) {
                                        boolean foundFile = false;
                                        if (storageAvailable) {
                                            if (activity.audioCacheService != null) {
                                                if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                                    String fullPath = activity.audioCacheService.getFilePath(
                                                            cacheItem.fileName);
                                                    File file = new File(fullPath);
                                                    foundFile = file.exists();
                                                }
                                            }
                                        }
                                        if (! foundFile) {
                                            activity.audioCacheService.setMerged(url, false);
                                            cacheChanged = true;
                                        }
                                    } else if (cacheItem.status
                                            == CacheItem.Status.DOWNLOADED) {
                                        boolean foundFile = false;
                                        if (storageAvailable) {
                                            if (activity.audioCacheService != null) {
                                                if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                                    String fullPath = activity.audioCacheService.getFilePath(
                                                            cacheItem.fileName);
                                                    File file = new File(fullPath);
                                                    foundFile = file.exists();
                                                }
                                            }
                                        }
                                        if (foundFile) {
                                            activity.audioCacheService.setMerged(url, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(url,
                                                    CacheItem.Status.READY);
                                        }
                                        cacheChanged = true;
                                    }
                                    CacheItem.Status status = cacheItem.status;
                                    if (downloadAllowed
                                            && (status == CacheItem.Status.QUEUED)) {
                                        if (item.isDownloadable()) {
                                            if (! item.type.isLiveStream()) {
                                                activity.audioCacheService.download(item.uri);
                                            }
                                        }
                                    } else if ((status == CacheItem.Status.PLAYING)
                                            || (status == CacheItem.Status.STREAMING)) {
                                        // For example an entry still marked PLAYING while the
                                        // service plays another track is set to STOPPED.
                                        if (! isCurrentPlaylist || !current) {
                                            activity.audioCacheService.setItemStatus(url,
                                                    CacheItem.Status.STOPPED);
                                            cacheChanged = true;
                                        }
                                    }
                                }
                                // The current track's status follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused; a stopped service
                                // leaves it unchanged.
                                if (isCurrentPlaylist && current) {
                                    CacheItem.Status status;
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            status = CacheItem.Status.STREAMING;
                                            activity.audioCacheService.setItemStatus(url, status);
                                            cacheChanged = true;
                                        } else {
                                            status = CacheItem.Status.PLAYING;
                                            activity.audioCacheService.setItemStatus(url, status);
                                            cacheChanged = true;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        status = CacheItem.Status.PAUSED;
                                        activity.audioCacheService.setItemStatus(url, status);
                                        cacheChanged = true;
                                    }
                                }
                            }
                        } else {
                            // Cancellation stops the loop early; onPostExecute checks isCancelled
                            // before redrawing.
                            break;
                        }
                    }
                } else {
                    // Without a player service only the file checks run; no downloads start and no
                    // playback status is written.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (! isCancelled()) {
                            item = activity.playlist.getItem(i);
                            if (item != null) {
                                url = item.uri;
                                if (activity.audioCacheService.hasItem(url)) {
                                    cacheItem = activity.audioCacheService.getItem(url);
                                    if (cacheItem.downloaded) {
                                        boolean foundFile = false;
                                        if (storageAvailable) {
                                            if (activity.audioCacheService != null) {
                                                if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                                    String fullPath = activity.audioCacheService.getFilePath(
                                                            cacheItem.fileName);
                                                    File file = new File(fullPath);
                                                    foundFile = file.exists();
                                                }
                                            }
                                        }
                                        if (! foundFile) {
                                            activity.audioCacheService.setMerged(url, false);
                                            cacheChanged = true;
                                        }
                                    } else if (cacheItem.status
                                            == CacheItem.Status.DOWNLOADED) {
                                        boolean foundFile = false;
                                        if (storageAvailable) {
                                            if (activity.audioCacheService != null) {
                                                if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                                    String fullPath = activity.audioCacheService.getFilePath(
                                                            cacheItem.fileName);
                                                    File file = new File(fullPath);
                                                    foundFile = file.exists();
                                                }
                                            }
                                        }
                                        if (foundFile) {
                                            activity.audioCacheService.setMerged(url, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(url,
                                                    CacheItem.Status.READY);
                                        }
                                        cacheChanged = true;
                                    }
                                }
                            }
                        } else {
                            break;
                        }
                    }
                }
            }
            return cacheChanged;
        }
    }

    /**
     * Applies playlist manager results. Loaded and expanded lists replace the screen playlist with
     * the saved modes applied, are synced to the service and shown, and a loaded list is saved
     * again. A failed load starts an expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isCurrentPlaylist;
            Playlist.RepeatMode currentRepeatMode;
            Playlist.ShuffleMode currentShuffleMode;
            Playlist loaded;

            if ("com.valtavel.riad.asalehen.Audio221421.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the screen playlist is replaced, so it compares the service with
                // the old list; a service without a list counts as current.
                isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                currentRepeatMode = getRepeatModeOrDefault();
                currentShuffleMode = getShuffleModeOrDefault();
                loaded = Audio221421_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleModeOrDefault());
                    updateRepeatIndicator(getRepeatModeOrDefault());
                    savePlaylist();
                    // A service already on this list, or on none, gets the new list directly.
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            // A paused service on this list starts the time blinking so the paused
                            // state is visible after the reload.
                            if (audioService.getState() == AudioService.State.Paused) {
                                startStatusBlink();
                            }
                        }
                    }
                }
            } else if ("com.valtavel.riad.asalehen.Audio221421.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.valtavel.riad.asalehen.Audio221421.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                currentRepeatMode = getRepeatModeOrDefault();
                currentShuffleMode = getShuffleModeOrDefault();
                loaded = Audio221421_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleModeOrDefault());
                    updateRepeatIndicator(getRepeatModeOrDefault());
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner is hidden even when no expanded list was delivered.
                hideRefreshAction();
            } else if ("com.valtavel.riad.asalehen.Audio221421.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.valtavel.riad.asalehen.Audio221421.PlaylistManager.broadcast.ERROR".equals(action)) {
                ManagerStatus resultStatus;
                String result = intent.getStringExtra("com.valtavel.riad.asalehen.PlaylistManager.extra.STATUS");
                if (result != null) {
                    // valueOf throws for a status text that is not a ManagerStatus name.
                    resultStatus = ManagerStatus.valueOf(result);
                    switch (resultStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both ringtone results are received while the screen is started and get no visible
            // response here.
            if ("com.valtavel.riad.asalehen.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.valtavel.riad.asalehen.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Updates the seek bar and time once a second while the service is playing, and stops
     * scheduling itself once playback stops or the seek bar is cleared in onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    String timeText;
                    // With no position reported, the label shows 0:00 and the bar is given the -1
                    // value.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        timeText = TimeFormatter.format(currentPosition);
                        setCurrentTimeText(timeText);
                    } else {
                        seekBar.setProgress(currentPosition);
                        timeText = "0:00";
                        setCurrentTimeText(timeText);
                    }
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Blinks the current time while playback is paused.
    private DelayedRunner statusBlinker = new DelayedRunner(new Runnable() {
        // Each run flips the current time label between visible and invisible.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * On connection, makes CACHE_FILENAME the cache service's map: a different current map is
     * registered and saved before this one loads. It then merges this screen's own cache file when
     * present and different, and starts a CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            LocalBinder b = (LocalBinder) binder;
            audioCacheService = (AudioCacheService) b.serviceReference.get();
            cacheBound = true;
            AudioCacheService service = audioCacheService;
            String cacheFileName = CACHE_FILENAME;
            if (cacheFileName.length() > 0) {
                if (service.cacheMap != null) {
                    if (!cacheFileName.equals(service.currentFileName)) {
                        if (service.currentFileName != null) {
                            if (service.currentFileName.length() > 0) {
                                AudioCacheService.registerMap(service.currentFileName,
                                        service.cacheMap);
                                service.save(service.currentFileName);
                                service.loadMap(cacheFileName, false);
                            } else {
                                service.loadMap(cacheFileName, true);
                            }
                        } else {
                            service.loadMap(cacheFileName, true);
                        }
                    }
                } else {
                    service.loadMap(cacheFileName, false);
                }
            }
            cacheFileName = LOCAL_CACHE_FILENAME;
            if (cacheFileName.length() > 0) {
                // The merge runs only when the service does not mark the local file as missing and
                // it is not already the current map.
                if (! AudioCacheService.isNotFound(service, cacheFileName)) {
                    if (!cacheFileName.equals(service.currentFileName)) {
                        // Merge this activity's own cache file into the shared one.
                        Intent intent = new Intent(service,
                                AudioCacheLoader.class);
                        intent.putExtra(
                                "com.example.asalehen.extra.FILENAME",
                                cacheFileName);
                        intent.putExtra("com.example.asalehen.extra.MERGE_AND_DELETE", true);
                        service.startService(intent);
                    }
                }
            }
            // A new sync task runs on every connection, and onStop cancels it.
            syncTask = new CacheSyncTask();
            syncTask.activity = Audio221421.this;
            syncTask.execute();
        }

        // Only the flags change here; the field itself is cleared in onStop.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * On connection, refreshes the player bar, starts blinking if this list is paused, and lines
     * up the two playlists. If the service holds the same list, the screen adopts the service's
     * object so both share one index and state; if the service has none, it gets this one. Any
     * autoplay request then runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            LocalBinder b = (LocalBinder) binder;
            audioService = (AudioService) b.serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.State.Paused) {
                        startStatusBlink();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service list that is a different playlist is left as it is, and the
                // screen keeps its own list.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setContinuePlayback(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setContinuePlayback(false);
                }
                // The explicit track takes priority over the pending start at track 0, and both
                // requests are consumed here.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are refreshed because the fallbacks for the modes can now reach the
            // service.
            Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
            updateShuffleIndicator(shuffleMode);
            Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
            updateRepeatIndicator(repeatMode);
        }

        // Only the bound flag is cleared, so bindRequested keeps onStart from binding again until
        // onStop resets it.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
}
