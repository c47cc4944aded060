/*
 * Runs playlist jobs on the IntentService worker thread, one queued request at a time: loading a
 * playlist file, expanding the stored playlist from string-array resources, and saving a playlist
 * to a file. A loaded or expanded playlist is kept in a static field shared across the app, and
 * each outcome is announced through a local broadcast carrying a status name, filename or playlist
 * id. Every step records a ManagerStatus in a volatile field and in private SharedPreferences, so
 * the static helpers can report progress from any context. A cancel request is handled at once in
 * onStartCommand, which marks the current file and expander cancelled; the worker checks these
 * flags after loading or expanding. Expansion reads the stored playlist, so a load must succeed
 * first.
 */
package com.valtavel.riad.asalehen;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.valtavel.riad.asalehen.Playlist.PlaylistExpander;
import com.valtavel.riad.asalehen.Playlist.PlaylistExpander.ExpandState;
import com.valtavel.riad.asalehen.Playlist.PlaylistFile;
import com.valtavel.riad.asalehen.Playlist.PlaylistFile.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

////////////////////////////////////////////////////////////////////////////////////////////////////
// Loads, expands and saves Playlists.
//
////////////////////////////////////////////////////////////////////////////////////////////////////

public class Audio221421_PlaylistManager extends IntentService {

	// If a playlist is loaded from file, or expanded, then it is retained within this manager for
    //  the lifetime of the application. This "global" (to the application instance) is accessed via
    //  getLoadedPlaylist(). Expanding the loaded playlist replaces it with the expanded playlist.
	private static Playlist loadedPlaylist;

    static Playlist getLoadedPlaylist() {

        // Nothing synchronises this field; the worker thread writes it after a load or expansion,
        // and other threads read it here.
        return loadedPlaylist;
    }
    static void setLoadedPlaylist(Playlist newLoadedPlaylist) {

        loadedPlaylist = newLoadedPlaylist;
    }

	/**
	 * Volatile because onDestroy, on the main thread, reads the value that the worker thread last
	 * set.
	 */
	private volatile ManagerStatus status = ManagerStatus.UNKNOWN;

    // Intent actions and extras
	private static final String PREFIX = "com.valtavel.riad.asalehen.Audio221421.PlaylistManager";
	/**
	 * Extras use this prefix and actions use PREFIX, so receivers must match the two separately.
	 */
	private static final String EXTRA_PREFIX = "com.valtavel.riad.asalehen.PlaylistManager";

	private static final String ACTION_LOAD	  = PREFIX + ".action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
	private static final String ACTION_SAVE	  = PREFIX + ".action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED	   = PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED  = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED	   = PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED	   = PREFIX + ".broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR				   = PREFIX + ".broadcast.ERROR";

	/**
	 * Receivers can match every action and broadcast name against this prefix, including its
	 * trailing dot.
	 */
	public static String getActionPrefix() { return PREFIX + "."; }

	public static final String KEY_STATUS				 = "STATUS";

	public static final String EXTRA_FILENAME			 = EXTRA_PREFIX + ".extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS   = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID	 	 = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID	 	 = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID  = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING= EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID		 = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS				 = EXTRA_PREFIX + ".extra.STATUS";

	// Builds a load request that accepts the file regardless of its age
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio221421_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 takes the maxAgeMillis <= 0 branch in loadPlaylist, which skips the
		// freshness test.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static ManagerStatus readStatus(ContextWrapper context) {
		ManagerStatus status = ManagerStatus.UNKNOWN;
		SharedPreferences privatePrefs = context.getSharedPreferences(
				PREFIX, Context.MODE_PRIVATE);

		// The file holds only the last status that persistStatus wrote. ManagerStatus.valueOf
		// throws IllegalArgumentException if the stored text is not a constant name.
		if (privatePrefs != null && privatePrefs.contains(KEY_STATUS))
			status = ManagerStatus.valueOf(privatePrefs.getString(
					KEY_STATUS, ManagerStatus.UNKNOWN.name()));

		return status;
	}

	private LocalBroadcastManager broadcaster;

	/**
	 * Once set by a cancel request, this flag is never cleared on this instance. It is checked
	 * after a load and before an expansion starts.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistFile playlistFile;
	private volatile PlaylistExpander expander;

	public Audio221421_PlaylistManager() { super("Audio221421_PlaylistManager"); }

	// -----------------------------------------------------------------------------------------
	// onCreate & onDestroy

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// If the manager is destroyed mid-way, cancel a running load (unless it's saving) and a running expansion
		if (status != ManagerStatus.SAVING) {
			// During SAVING, playlistFile refers to the object being written, so the load-cancel
			// branch is skipped and the save is left to finish.
			if ((playlistFile != null) && (playlistFile.loadState == LoadState.LOADING || playlistFile.loadState == LoadState.PARSING))
				playlistFile.loadState = LoadState.CANCELLED;
		}
		// The expander is cancelled only while PENDING or RUNNING; a finished expansion is left
		// alone.
		if ((expander != null) && (expander.expandState == ExpandState.PENDING || expander.expandState == ExpandState.RUNNING))
			expander.cancel();
		super.onDestroy();
	}

	// -----------------------------------------------------------------------------------------
	// onStartCommand & cancellation

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued. Acting here lets a
		// cancel reach a load or expansion that is already running, instead of waiting behind it
		// in the queue.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (playlistFile != null)
				playlistFile.loadState = LoadState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		// The cancel intent is still queued; its onHandleIntent branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	// -----------------------------------------------------------------------------------------
	// OnHandleIntent & Processing

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(ManagerStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename))
                {
                    setStatus(ManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked before the result. A playlist that did load is therefore
				// dropped if a cancel arrived or the file reports isFinished.
				if (cancelled || (playlistFile != null && playlistFile.isFinished()) || (expander != null && expander.isCancelled()))
				{
					setStatus(ManagerStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
                else if (playlist != null)
                {
					// Successfully loaded playlist file.
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaces any earlier playlist, including an expanded one, before listeners
                    // receive the broadcast.
                    Audio221421_PlaylistManager.loadedPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                    broadcaster.sendBroadcast(loadedIntent);
                }
				else // no playlist: the file was not found, is stale or couldn't be loaded
                {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is whatever loadPlaylist left. It is NOT_FOUND, STALE or
                    // ERROR_LOADING, or it stays LOADING when the file ended in FAILED.
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(notLoadedIntent);
                }
				return;
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(ManagerStatus.EXPANDING);

                final String playlistId;
                Playlist newPlaylist = null;
                Playlist playlist = loadedPlaylist;

                if (playlist != null)
                {
                    playlistId = playlist.playlistId;
					// Each ID defaults to 0 and must name a string-array resource. getStringArray
					// throws Resources.NotFoundException for an ID it cannot find.
					int filesResId		  = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId		  = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename is not the empty string, so the flag can still be true.
                    // savePlaylist then rejects the null filename and reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
							!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled)
					{
						setStatus(ManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.playlistId);
						return;
					}
                    else
                    {
                        Resources r = getResources();
                        if (r != null)
                        {
							// Stored in the field rather than a local so onStartCommand and
							// onDestroy can cancel it from the main thread while expand runs.
							expander = new PlaylistExpander(playlist.playlistId, playlist.title);

                            final String[] files = r.getStringArray(filesResId);
                            final String[] titles = r.getStringArray(titlesResId);
                            final String[] descriptions = r.getStringArray(descriptionsResId);
							final String[] trackTypeValues = r.getStringArray(trackTypesResId);
							expander.basePath = playlist.basePath;
							expander.rootName = playlist.rootName;
							expander.baseUri = playlist.baseUri;
							expander.name = playlist.name;

                            newPlaylist = expander.expand(files, titles, descriptions, trackTypeValues).build();
                        }
                    }
					// The expander can be cancelled while expand runs. Any playlist it built is
					// then discarded and the stored playlist is left unchanged.
					if (expander != null && expander.isCancelled())
					{
						setStatus(ManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
                    if (newPlaylist != null)
                    {
						setStatus(ManagerStatus.EXPANDED);
						AudioService.notifyPlaylistExpanded(playlist);
						// Successfully expanded playlist files.
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one, so a later ACTION_SAVE
                        // writes the expanded version.
                        Audio221421_PlaylistManager.loadedPlaylist = newPlaylist;
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.playlistId);
                        broadcaster.sendBroadcast(loadedIntent);
						// The expanded broadcast has already gone out, so listeners may see
						// PLAYLIST_EXPANDED followed by either PLAYLIST_SAVED or ERROR.
						if (saveAfterExpanding)
							savePlaylist(newPlaylist, filename);
                    }
					else // expander == null | newPlaylist == null
                    {
						setStatus(ManagerStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
                    }
                }
				else // playlist == null
                {
					setStatus(ManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
                }
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves the loaded playlist to the given file.
				setStatus(ManagerStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If nothing has been loaded, loadedPlaylist is null and savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

	// -----------------------------------------------------------------------------------------
	// Process methods

	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
        Playlist playlist = null;

		// Assigned before loading so a cancel or onDestroy on the main thread can set its
		// loadState while load runs.
		playlistFile = new PlaylistFile();
        try
		{
            // Time is sampled before load, so the time spent reading the file does not add to the
            // measured age.
            long currentMillis = System.currentTimeMillis();
            playlistFile.load(this, filename);

            if (!playlistFile.isFinished())
            {
                if (playlistFile.loadState != LoadState.FAILED)
                {
                    long fileAgeMillis = currentMillis - playlistFile.loadedAtMillis;
                    // For example, with maxAge 86,400,000 ms, a file stamped 3,600,000 ms earlier
                    // is FRESH and one stamped 90,000,000 ms earlier is STALE. A negative age,
                    // from a stamp later than the sample, is also STALE.
                    if (maxAgeMillis <= 0 || (fileAgeMillis >= 0 && fileAgeMillis <= maxAgeMillis))
					{
                        playlist = new Playlist(playlistFile, this);
						setStatus(ManagerStatus.FRESH);
						AudioService.notifyPlaylistLoaded(playlist);
					}
                    else setStatus(ManagerStatus.STALE);
                }
            }
        }
		catch (FileNotFoundException e)
		{
			setStatus(ManagerStatus.NOT_FOUND);
		}
		catch (IOException e) {
            // FileNotFoundException extends IOException, so it must be caught first to report
            // NOT_FOUND rather than ERROR_LOADING.
            e.printStackTrace();
            setStatus(ManagerStatus.ERROR_LOADING);
        }
		return playlist;
	}

    private void savePlaylist(Playlist sourcePlaylist, String filename)
	{
		if (sourcePlaylist != null && filename != null && !"".equals(filename))
		{
			setStatus(ManagerStatus.SAVING);
			// Overwrites playlistFile, so during SAVING the field no longer refers to any earlier
			// load.
			playlistFile = new PlaylistFile(sourcePlaylist);
			try
			{
				playlistFile.save(this, filename);
				setStatus(ManagerStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// The early return leaves the error path below for every other case: a null
				// playlist, a null or empty filename, or an IOException from save.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(ManagerStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

    // Status & broadcasters

	private void setStatus(ManagerStatus newStatus) {
		status = newStatus;
		// The persisted copy is what readStatus and the static is… helpers see. Callers that
		// broadcast must set the status first, because broadcastError reads it.
		persistStatus(KEY_STATUS, status);
	}

	static boolean isLoading(ContextWrapper context) {
		ManagerStatus status = readStatus(context);
		// A running expansion also counts as loading.
		return status == ManagerStatus.LOADING || status == ManagerStatus.EXPANDING;
	}
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == ManagerStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		ManagerStatus status = readStatus(context);
		// EXPANDING counts too, since an expansion with EXTRA_SAVE_AFTER_EXPANDING goes on to call
		// savePlaylist.
		return status == ManagerStatus.SAVING || status == ManagerStatus.EXPANDING;
	}

	private void persistStatus(String key, ManagerStatus status) {
		SharedPreferences privatePrefs = getSharedPreferences(
				PREFIX, Context.MODE_PRIVATE);
		if (privatePrefs != null) {
			SharedPreferences.Editor edit = privatePrefs.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made right after setStatus
				// returns sees the new value.
				edit.commit();
			}
		}
	}

    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        broadcaster.sendBroadcast(savedIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every error broadcast carries the current status name, which tells listeners which step
        // failed or was cancelled.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(errorIntent);
    }
}
