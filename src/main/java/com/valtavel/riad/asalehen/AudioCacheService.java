/*
 * Keeps one in-memory audio cache map active, backed by a named cache file, and drives background
 * services around it. A loader service fills a map from a file, a saver writes it back, a
 * downloader fetches audio into the map's directory, and an updater records downloads that belong
 * to a cache file other than the current one. Requests arrive as start-command actions or as calls
 * on the bound instance. Each worker answers with local broadcasts, which the four inner receivers
 * turn into item status changes and AudioCache broadcasts. The pending URI set and the download
 * counter keep the foreground notification up while work runs, and comparing activity and save
 * times decides when the map is saved.
 */
package com.valtavel.riad.asalehen;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Only one map is active at a time; switching files goes through loadMap, which reuses a
 * registered map or creates an empty one and asks the loader to fill it.
 */
public class AudioCacheService extends Service implements CacheStateListener {

  /**
   * Holds URIs handed to a downloader whose outcome has not yet been reported; it is set back to
   * null once the last URI leaves, so null and empty both mean nothing is pending.
   */
  private Set<String> pendingUris;
  LocalBroadcastManager broadcaster;
  private NotificationCompat.Builder notificationBuilder;
  private NotificationManager notificationManager;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  private StatusListener listener;
  /**
   * Name of the cache file behind cacheMap, empty until loadMap runs; download broadcasts compare
   * their AUDIO_CACHE_FILENAME extra with it to decide whether they belong to the active map.
   */
  String currentFileName = "";
  /**
   * Name of the file whose save has been started and not yet answered; startSaver drops a request
   * for the same name until a saver receiver resets this to "".
   */
  private String pendingSaveFile;
  /**
   * Same guard for loads: startLoad skips a file equal to this one, and the loader receiver clears
   * it on any answer for that file.
   */
  private String pendingLoadFile;
  /**
   * A file whose load is started when the pending save ends, by success, cancel or error; it is
   * cleared once that load starts.
   */
  private String queuedFileName = "";
  /**
   * Static, so maps stay reachable by file name across service instances; created lazily by
   * registerMap, and getMap answers null until then.
   */
  private static Map<String, AudioCacheMap> mapRegistry;
  /**
   * Stamped by every status change and every accepted load; hasNewerActivity compares it with
   * lastSaveTime to tell whether the map has changed since the last confirmed save.
   */
  private long lastActivityTime;
  private long lastSaveTime;
  /**
   * Counts foreground notifications posted for downloads; each matching finish, cancel or error
   * report takes one off, and at zero the map is saved and the service leaves the foreground.
   */
  private int activeDownloads;

  /**
   * Capacity handed to every map this service creates.
   */
  static int getDefaultMaxSize() {
    return 1024;
  }

  /**
   * Each call adds one to the count and reuses the same notification id, so repeated downloads
   * replace one notification instead of stacking several.
   */
  private void startForegroundNotification(Notification notification) {
    this.activeDownloads++;
    startForeground(R.id.audio_download_notification, notification);
  }
  /**
   * An empty or null name is ignored; a null map removes the entry, so registerMap("a", null)
   * drops whatever map was stored under "a".
   */
  public static void registerMap (String filename, AudioCacheMap map) {
    if (filename == null || filename.length() <= 0) {
      return;
    }
    if (mapRegistry == null) {
      mapRegistry = new ConcurrentHashMap<>();
    }
    if (map != null) {
      mapRegistry.put(filename, map);
    } else {
      mapRegistry.remove(filename);
    }
  }
  /**
   * Reads the flag that markNotFound writes; filename must not be null, and an empty name answers
   * false without reading preferences.
   */
  static boolean isNotFound(Context context, String filename) {
    if (filename.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (prefs != null) {
        String key = "notfound_" + filename;
        return prefs.getBoolean(key, false);
      }
    }
    return false;
  }

  /**
   * Registers the map under the file name before starting the saver, so the map can be found by
   * that name through getMap; a repeat for the file already pending is dropped.
   */
  private void startSaver(String file, AudioCacheMap map) {
    if (file != null && file.length() > 0 && map != null && !file.equals(this.pendingSaveFile)) {
      Intent intent = new Intent(this, AudioCacheSaver.class);
      registerMap(file, map);
      intent.putExtra("com.example.asalehen.extra.FILENAME", file);
      this.pendingSaveFile = file;
      ContextCompat.startForegroundService(this, intent);
    }
  }
  /**
   * Answers null for an empty or null name and before any map has been registered.
   */
  public static AudioCacheMap getMap (String filename) {
    if (filename == null || filename.length() <= 0 || mapRegistry == null) {
      return null;
    }
    return mapRegistry.get(filename);
  }
  /**
   * Stores true under "notfound_" plus the name; apply writes asynchronously, so isNotFound in
   * this process sees the flag at once while the disk write may follow later.
   */
  private static void markNotFound(Context context, String filename) {
    if (filename == null || filename.length() <= 0) {
      return;
    }
    SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        String key = "notfound_" + filename;
        editor.putBoolean(key, true);
        editor.apply();
      }
    }
  }

  /**
   * Saves the active map under currentFileName only when a status change or load happened after
   * the last confirmed save.
   */
  private void saveCurrent () {
    if (!hasNewerActivity()) {
      return;
    }
    startSaver(this.currentFileName, this.cacheMap);
  }
  /**
   * Strictly newer counts: activity at 1000 and save at 1200 answers false, equal times answer
   * false, and activity at 1500 answers true.
   */
  private boolean hasNewerActivity() {
    if (this.lastActivityTime <= this.lastSaveTime) {
      return false;
    }
    return true;
  }
  /**
   * Built once and reused, so each later setter call changes the shared builder; startDownload
   * resets the content text to "" because progress updates leave a file name in it. The
   * "audio_cache" channel is created in onCreate on Android 8 and later.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (this.notificationBuilder == null) {
      this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
        .setContentTitle(getString(R.string.status_downloading))
        .setCategory(Notification.CATEGORY_SERVICE)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setTicker("")
        .setOnlyAlertOnce(true)
        .setOngoing(true)
        .setShowWhen(false)
      ;
    }
    return this.notificationBuilder;
  }

  /**
   * ArraySet keeps each URI once, so adding a URI that is already pending changes nothing.
   */
  private void addPendingUri(String sourceUri) {
    if (this.pendingUris == null) {
      this.pendingUris = new ArraySet<>();
    }
    this.pendingUris.add(sourceUri);
  }

  /**
   * Saves the active map under the given name, which may differ from currentFileName.
   */
  final void save (String file) {
    startSaver(file, this.cacheMap);
  }
  /**
   * This setter and the two below forward to the active map and do nothing after onDestroy has set
   * it to null.
   */
  public final void setItemSize(String key, int size) {
    if (this.cacheMap != null) {
      this.cacheMap.setItemSize(key, size);
    }
  }
  public final void setItem(String key, int size, CacheItem.Status status) {
    if (this.cacheMap != null) {
      this.cacheMap.setItem(key, size, status);
    }
  }
  public final void setItemStatus(String key, CacheItem.Status status) {
    if (this.cacheMap != null) {
      this.cacheMap.setItemStatus(key, status);
    }
  }
  /**
   * Also sent by the updater receiver, so listeners get one kind of event whether the download
   * went to the active map or to another cache file.
   */
  final void broadcastDownloaded(String uri, String path) {
    Intent intent = new Intent();
    intent.setAction("com.example.asalehen.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.asalehen.extra.FROM_URI", uri);
    intent.putExtra("com.example.asalehen.extra.TO_PATH", path);
    this.broadcaster.sendBroadcast(intent);
  }
  private void broadcastAlreadyInCache(String uri, String path) {
    Intent intent = new Intent();
    intent.setAction("com.example.asalehen.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.asalehen.extra.FROM_URI", uri);
    intent.putExtra("com.example.asalehen.extra.TO_PATH", path);
    this.broadcaster.sendBroadcast(intent);
  }
  /**
   * A registered map gets this instance's listeners reattached so its status changes and deletions
   * reach this service; with merge true and a different active map, the old active map's items are
   * merged into it before the switch.
   */
  final void loadMap(String file, boolean merge) {
    AudioCacheMap map = AudioCacheService.getMap(file);
    if (map == null) {
      // A new map is registered under the file before startLoad, so the later LOADED answer finds
      // it through getMap and reuses it instead of creating another.
      this.cacheMap = new AudioCacheMap(AudioCacheService.getDefaultMaxSize(), this.mapDeleteListener);
      this.cacheMap.statusListener = this.statusListener;
      AudioCacheService.registerMap(file, this.cacheMap);
      startLoad(file);
    } else {
      map.deleteListener = this.mapDeleteListener;
      map.statusListener = this.statusListener;
      if (merge && this.cacheMap != null && map != this.cacheMap) {
        map.mergeFrom(this.cacheMap);
      }
      this.cacheMap = map;
    }
    // Set after the map is in place; the loader receiver accepts a LOADED answer only for this
    // name.
    this.currentFileName = file;
  }

  /**
   * Answers true when the URI is already pending, already cached with its file on disk, or a
   * download was started; answers false for no map, an empty URI, or when
   * CacheSettings.isAvailable() is false. The isPending check runs first, so a pending URI answers
   * true even when no map exists.
   */
  public final boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
    if (isPending(uri)) {
      return true;
    }
    if (this.cacheMap == null || uri == null || uri.length() <= 0) {
      return false;
    }
    // A cached entry whose file no longer exists on disk falls through and is downloaded again.
    if (!overwrite && this.cacheMap.isCached(uri)) {
      String path = this.cacheMap.getPath(uri);
      File file = new File(path);
      if (file.exists()) {
        // Do not attempt re-download
        this.cacheMap.setItemStatus(uri, CacheItem.Status.READY);
        broadcastAlreadyInCache(uri, path);
        return true;
      }
    }
    if (CacheSettings.isAvailable()) {
      // Posted only for a download that is started, so every count is taken back by a receiver.
      startForegroundNotification(getNotificationBuilder()
        .setContentText("")
        .build());
      // The item turns QUEUED before the service starts; the target folder is created and a path
      // derived from the URI by createPath is stored in the map, then read back for the intent.
      this.cacheMap.setItemStatus(uri, CacheItem.Status.QUEUED);
      File folder = new File(this.cacheMap.getDirectory());
      folder.mkdirs();
      String path = this.cacheMap.createPath(uri);
      this.cacheMap.setPath(uri, path);
      Intent intent = new Intent(this, FileDownloader.class);
      intent.putExtra("com.example.asalehen.extra.FROM_URI", uri);
      intent.putExtra("com.example.asalehen.extra.TO_PATH", this.cacheMap.getPath(uri));
      intent.putExtra("com.example.asalehen.extra.ACCEPT_HEADER", "audio/*");
      intent.putExtra("com.example.asalehen.extra.AUTOPLAY", autoplay);
      // Carries the current file name so the receivers can tell, when the answer arrives, whether
      // it still belongs to the active map.
      intent.putExtra("com.example.asalehen.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
      intent.putExtra("com.example.asalehen.extra.TIMESTAMP", System.currentTimeMillis());
      if (autoplayIntent != null) {
        intent.putExtra("com.example.asalehen.extra.AUTOPLAY_INTENT", autoplayIntent);
      }
      // The overwrite argument only decides whether the cache check above is skipped; the
      // downloader is always sent false here.
      intent.putExtra("com.example.asalehen.extra.OVERWRITE", false);

      ArrayList<String> mimeTypes = new ArrayList<>();
      mimeTypes.add("text/html");
      intent.putStringArrayListExtra("com.example.asalehen.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
      startService(intent);
      // Added after the service starts; isPending makes a repeat request answer true until a
      // receiver removes the URI.
      addPendingUri(uri);
      return true;
    }
    return false;
  }
  /**
   * Plain download: keeps an existing cached file, no autoplay.
   */
  public final boolean download (String uri) {
    return startDownload(uri, false, false, null);
  }
  /**
   * Answers false for no map, empty URI, unavailable cache settings or an uncached URI, and true
   * otherwise, even when the stored path is empty and nothing is done. The file is removed
   * asynchronously by FileDeleter and the callback updates the entry; the entry stays in the map,
   * reset to READY and not merged.
   */
  public final boolean delete (final String uri) {
    if (this.cacheMap == null || uri == null || uri.length() <= 0 || !CacheSettings.isAvailable() || !this.cacheMap.isCached(uri)) {
      return false;
    }
    final String path = this.cacheMap.getPath(uri);
    if (path != null && path.length() > 0) {
      final File file = new File(path);
      if (file.exists()) {
        FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
          @Override
          public void onResult(final boolean result) {
            if (result) {
              cacheMap.setMerged(uri, false);
              cacheMap.setItemStatus(uri, CacheItem.Status.READY);
              broadcastDeleted(uri, path);
            } else {
              broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
          }
        });
        deleter.execute(path);
      } else {
        cacheMap.setMerged(uri, false);
        cacheMap.setItemStatus(uri, CacheItem.Status.READY);
      }
    }
    return true;
  }
  /**
   * Without a map, answers CacheItem.empty() rather than null.
   */
  public final CacheItem getItem (String uri) {
    if (this.cacheMap != null) {
      return this.cacheMap.getItem(uri);
    }
    return CacheItem.empty();
  }
  public final boolean hasItem (String uri) {
    if (this.cacheMap != null) {
      return this.cacheMap.hasItem(uri);
    }
    return false;
  }
  public final boolean isCached (String uri) {
    if (this.cacheMap != null) {
      return this.cacheMap.isCached(uri);
    }
    return false;
  }

  public final String getPath (String uri) {
    if (this.cacheMap != null) {
      return this.cacheMap.getPath(uri);
    }
    return "";
  }
  /**
   * Directory of the active map, or "" when there is none.
   */
  public final String getCurrentPath () {
    if (this.cacheMap != null) {
      return this.cacheMap.getDirectory();
    }
    return "";
  }

  /**
   * Full path of a file name in the cache directory.
   */
  public final String getFilePath (String fileName) {
    // Uses the static directory that onCreate sets through setDirectory, not the active map.
    return new File(AudioCacheMap.directory, fileName).getPath();
  }

  /**
   * Stores the playback position of a track the cache holds.
   */
  public final void setPlaybackPosition(String uri, int ms) {
    // Does nothing for a URI the active map does not hold.
    if (this.cacheMap != null && this.cacheMap.hasItem(uri)) {
      this.cacheMap.getItem(uri).position = ms;
    }
  }

  public final String getLocalName (String uri) {
    if (this.cacheMap != null) {
      return this.cacheMap.getLocalName(uri);
    }
    return "";
  }

  public final void setMerged(String uri, boolean merged) {
    if (this.cacheMap != null) {
      this.cacheMap.setMerged(uri, merged);
    }
  }
  /**
   * Empty names and the file already being loaded are skipped; starting the load also clears a
   * matching queued name so it is not loaded a second time after a save.
   */
  final void startLoad(String file) {
    if (file == null || file.length() <= 0 || file.equals(this.pendingLoadFile)) {
      return;
    }
    Intent intent = new Intent(this, AudioCacheLoader.class);
    intent.putExtra("com.example.asalehen.extra.FILENAME", file);
    this.pendingLoadFile = file;
    startService(intent);
    if (file.equals(this.queuedFileName)) {
      this.queuedFileName = "";
    }
  }
  final void broadcastLoaded(String file) {
    Intent intent = new Intent();
    intent.setAction("com.example.asalehen.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.asalehen.extra.FILENAME", file);
    this.broadcaster.sendBroadcast(intent);
  }
  final void broadcastCancelled(String file) {
    Intent intent = new Intent();
    intent.setAction("com.example.asalehen.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.asalehen.extra.FILENAME", file);
    this.broadcaster.sendBroadcast(intent);
  }
  /**
   * Sends an empty FILE and no ERROR_MESSAGE extra, which is how receivers can tell it from
   * broadcastErrorMessage.
   */
  final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction("com.example.asalehen.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.asalehen.extra.FILE", "");
    this.broadcaster.sendBroadcast(intent);
  }
  final void broadcastErrorMessage(String uri, String message) {
    Intent intent = new Intent();
    intent.setAction("com.example.asalehen.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.asalehen.extra.ERROR_MESSAGE", message);
    intent.putExtra("com.example.asalehen.extra.FILE", uri);
    this.broadcaster.sendBroadcast(intent);
  }
  final void broadcastDeleted(String uri, String path) {
    Intent intent = new Intent();
    intent.setAction("com.example.asalehen.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.asalehen.extra.FROM_URI", uri);
    intent.putExtra("com.example.asalehen.extra.TO_PATH", path);
    this.broadcaster.sendBroadcast(intent);
  }
  /**
   * Null-safe: a null URI or a null set answers false.
   */
  final boolean isPending(String uri) {
    return (this.pendingUris != null && uri != null && this.pendingUris.contains(uri));
  }

  /**
   * Handed to every map this service creates or adopts, so deletions the map performs itself are
   * reported like deletes made through delete().
   */
  private AudioCacheMap.MapDeleteListener mapDeleteListener = new AudioCacheMap.MapDeleteListener() {
    @Override
    public void onDeleted (String uri, String path, boolean result) {
      if (result) {
        broadcastDeleted(uri, path);
      } else {
        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
      }
    }
  };

  /**
   * Field initializers run in text order, so mapDeleteListener above is already set here;
   * statusListener below is still null at this point and is attached in onCreate.
   */
  AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultMaxSize(), this.mapDeleteListener);

  /**
   * Each status change stamps lastActivityTime, which makes hasNewerActivity true, then broadcasts
   * STATUS_CHANGE with the enum name and forwards the change to the optional listener.
   */
  private StatusListener statusListener = new StatusListener() {
    @Override
    public void onStatusChanged(String currentFile, CacheItem.Status status) {
      AudioCacheService.this.lastActivityTime = System.currentTimeMillis();
      Intent intent = new Intent();
      intent.setAction("com.example.asalehen.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.example.asalehen.extra.STATUS", status.name());
      intent.putExtra("com.example.asalehen.extra.FILE", currentFile);
      broadcaster.sendBroadcast(intent);
      if (listener != null) {
        listener.onStatusChanged(currentFile, status);
      }
    }
  };

  @Override
  public IBinder onBind(Intent intent) {
    return new LocalBinder<AudioCacheService>(this);
  }

  @Override
  public void onCreate () {
    super.onCreate();
    // Set first because the receivers registered below and every broadcast method send through it.
    this.broadcaster = LocalBroadcastManager.getInstance(this);
    AudioCacheMap.setDirectory(this);
    this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // Channels exist only from Android 8; the channel is low importance, hidden on the lock
    // screen, without badge, lights or vibration.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      this.notificationManager.createNotificationChannel(channel);
    }
    // A null map or the EMPTY_MAP sentinel is replaced so the service always starts with a
    // writable map.
    if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY_MAP) {
      this.cacheMap = new AudioCacheMap(AudioCacheService.getDefaultMaxSize(), this.mapDeleteListener);
    }
    this.cacheMap.statusListener = this.statusListener;
    // Each receiver is registered only when absent, and the matching pending name is reset to ""
    // so no stale guard blocks the first save or load.
    if (this.downloaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.example.asalehen.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.example.asalehen.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.example.asalehen.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.example.asalehen.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.example.asalehen.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.downloaderReceiver = new FileDownloaderReceiver();
      this.broadcaster.registerReceiver(this.downloaderReceiver, filter);
    }
    if (this.saverReceiver == null) {
      IntentFilter filter = new IntentFilter("com.example.asalehen.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.example.asalehen.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.example.asalehen.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.saverReceiver = new AudioCacheSaverReceiver();
      this.broadcaster.registerReceiver(this.saverReceiver, filter);
      this.pendingSaveFile = "";
    }
    if (this.loaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.example.asalehen.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.example.asalehen.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.example.asalehen.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.example.asalehen.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.loaderReceiver = new AudioCacheLoaderReceiver();
      this.broadcaster.registerReceiver(this.loaderReceiver, filter);
      this.pendingLoadFile = "";
    }
    if (this.updaterReceiver == null) {
      IntentFilter filter = new IntentFilter("com.example.asalehen.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.example.asalehen.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.example.asalehen.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.updaterReceiver = new AudioCacheUpdaterReceiver();
      this.broadcaster.registerReceiver(this.updaterReceiver, filter);
    }
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true makes Android call onRebind when a client binds again.
    return true;
  }

  @Override
  public void onDestroy() {
    // Receivers are unregistered first and pendingSaveFile is reset to "" before saveCurrent, so a
    // save still awaiting its answer does not block the final save.
    if (this.downloaderReceiver != null) {
      this.broadcaster.unregisterReceiver(this.downloaderReceiver);
      this.downloaderReceiver = null;
    }
    if (this.saverReceiver != null) {
      this.broadcaster.unregisterReceiver(this.saverReceiver);
      this.saverReceiver = null;
      this.pendingSaveFile = "";
    }
    if (this.loaderReceiver != null) {
      this.broadcaster.unregisterReceiver(this.loaderReceiver);
      this.loaderReceiver = null;
      this.pendingLoadFile = "";
    }
    if (this.updaterReceiver != null) {
      this.broadcaster.unregisterReceiver(this.updaterReceiver);
      this.updaterReceiver = null;
    }
    saveCurrent();
    // Listeners are detached because the map can outlive this instance in the static registry.
    if (this.cacheMap != null) {
      this.cacheMap.statusListener = null;
      this.cacheMap.deleteListener = null;
    }
    this.cacheMap = null;
    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public void onTaskRemoved(Intent intent) {
    super.onTaskRemoved(intent);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();

    if (action.equals("com.example.asalehen.AudioCache.action.START")) {
      // nothing to do but exists
    } else if (action.equals("com.example.asalehen.AudioCache.action.SAVE_CACHE")) {
      String filename = intent.getStringExtra("com.example.asalehen.extra.FILENAME");
      // An empty or missing FILENAME falls back to currentFileName; with ONLY_IF_CHANGED set, the
      // save runs only when hasNewerActivity answers true.
      if ((filename == null || filename.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
        filename = this.currentFileName;
      }
      boolean onlyIfChanged = intent.getBooleanExtra("com.example.asalehen.extra.ONLY_IF_CHANGED", false);
      if (!onlyIfChanged || hasNewerActivity()) {
        save(filename);
      }

    } else if (action.equals("com.example.asalehen.AudioCache.action.LOAD_CACHE")) {
      String filename = intent.getStringExtra("com.example.asalehen.extra.FILENAME");
      if ((filename == null || filename.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
        filename = this.currentFileName;
      }
      startLoad(filename);

    } else if (action.equals("com.example.asalehen.AudioCache.action.SET_ITEM")) {

    } else if (action.equals("com.example.asalehen.AudioCache.action.DOWNLOAD")) {
      String uri = intent.getStringExtra("com.example.asalehen.extra.FROM_URI");
      boolean overwrite = intent.getBooleanExtra("com.example.asalehen.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("com.example.asalehen.extra.AUTOPLAY", false);
      PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.asalehen.extra.AUTOPLAY_INTENT");
      startDownload(uri, overwrite, autoplay, autoplayIntent);
    } else if (action.equals("com.example.asalehen.AudioCache.action.DELETE")) {
      String uri = intent.getStringExtra("com.example.asalehen.extra.FROM_URI");
      delete(uri);
    }
    return START_NOT_STICKY;
  }


  /**
   * A report counts as active when its cache file name equals currentFileName; otherwise it is
   * acted on only if the active map already holds the URI.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive (Context context, Intent intent) {
      String action = intent.getAction();
      String file = intent.getStringExtra("com.example.asalehen.extra.AUDIO_CACHE_FILENAME");
      boolean isActive = false;
      if (file != null && file.equals(currentFileName)) {
        isActive = true;
      }
      if ("com.example.asalehen.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String uri = intent.getStringExtra("com.example.asalehen.extra.FROM_URI");
        // A download reported as running is also added to the pending set.
        if (uri != null && uri.length() > 0 && (isActive || cacheMap.hasItem(uri))) {
          String path = intent.getStringExtra("com.example.asalehen.extra.TO_PATH");
          cacheMap.setItemStatus(uri, CacheItem.Status.DOWNLOADING);
          addPendingUri(uri);

          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.example.asalehen.AudioCache.broadcast.DOWNLOADING");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra("com.example.asalehen.extra.FROM_URI", uri);
          broadcastIntent.putExtra("com.example.asalehen.extra.TO_PATH", path);
          broadcaster.sendBroadcast(broadcastIntent);
        }
      }
      if ("com.example.asalehen.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String uri = intent.getStringExtra("com.example.asalehen.extra.FROM_URI");
        if (uri != null && uri.length() > 0) {
          if (isActive || cacheMap.hasItem(uri)) {
            String path = intent.getStringExtra("com.example.asalehen.extra.TO_PATH");
            // The entry is marked merged before its status turns DOWNLOADED.
            cacheMap.setMerged(uri, true);
            cacheMap.setItemStatus(uri, CacheItem.Status.DOWNLOADED);
            boolean autoplay = intent.getBooleanExtra("com.example.asalehen.extra.AUTOPLAY", false);
            if (autoplay) {
              PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.asalehen.extra.AUTOPLAY_INTENT");
              if (autoplayIntent != null) {
                try {
                  // A cancelled PendingIntent is ignored and the download still counts as done.
                  autoplayIntent.send();
                } catch (PendingIntent.CanceledException e) {}
              }
            }

            // Computed before the URI leaves the set, since isPending would answer false
            // afterwards.
            boolean removeFromPending = (isActive || isPending(uri));
            if (pendingUris != null) {
              pendingUris.remove(uri);
              if (pendingUris.isEmpty()) {
                pendingUris = null;
              }
            }
            broadcastDownloaded(uri, path);

            if (removeFromPending) {
              // The count is clamped at zero so surplus reports cannot drive it negative; at zero
              // the active map is saved and the notification is removed with the foreground state.
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveCurrent();
                stopForeground(true);
              }
            }
          }
          // The updater receives every original extra plus the cache file name, key and path, and
          // reports back through AudioCacheUpdaterReceiver.
          if (!isActive) {
            // Downloaded for another cache file: let the updater record it there
            String path = intent.getStringExtra("com.example.asalehen.extra.TO_PATH");
            if (file != null && !file.isEmpty() && uri != null && !uri.isEmpty() && path != null && !path.isEmpty()) {
              Intent updaterIntent = new Intent("com.example.asalehen.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
              if (intent != null) {
                updaterIntent.putExtras(intent.getExtras());
              }
              updaterIntent.putExtra("com.example.asalehen.extra.AUDIO_CACHE_FILENAME", file);
              updaterIntent.putExtra("com.example.asalehen.extra.KEY", uri);
              updaterIntent.putExtra("com.example.asalehen.extra.PATH", path);
              ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
            }
          }
        }
      }
      if ("com.example.asalehen.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String uri = intent.getStringExtra("com.example.asalehen.extra.FROM_URI");
        if (uri != null && uri.length() > 0 && (isActive || cacheMap.hasItem(uri))) {
          long bytes = intent.getLongExtra("com.example.asalehen.extra.PROGRESS_BYTES", 0);
          long total = intent.getLongExtra("com.example.asalehen.extra.TOTAL_BYTES", 0);
          String path = intent.getStringExtra("com.example.asalehen.extra.TO_PATH");
          String name = "";
          if (path != null) {
            name = path;
            // Keeps only the part after the last separator: "/data/a/b.mp3" gives "b.mp3"; a
            // backslash is looked for only when no slash is present.
            int pos = name.lastIndexOf('/');
            if (pos < 0) {
              pos = name.lastIndexOf('\\');
            }
            if (pos >= 0) {
              name = name.substring(pos + 1);
            }
          }
          // The progress notification goes straight to the manager without touching the download
          // count.
          Notification notification = getNotificationBuilder()
            .setContentText(name)
            .setProgress((int) total, (int) bytes, false)
            .build();
          notificationManager.notify(R.id.audio_download_notification, notification);
        }
      }
      if ("com.example.asalehen.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String uri = intent.getStringExtra("com.example.asalehen.extra.FROM_URI");
        if (uri != null && uri.length() > 0 && (isActive || cacheMap.hasItem(uri))) {
          cacheMap.setItemStatus(uri, CacheItem.Status.CANCELLED);
          // Only cancels for the active file or a pending URI change the pending set and the
          // count.
          boolean removeFromPending = (isActive || isPending(uri));
          if (removeFromPending) {
            if (pendingUris != null) {
              pendingUris.remove(uri);
              if (pendingUris.isEmpty()) {
                pendingUris = null;
              }
            }
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveCurrent();
              stopForeground(true);
            }
          }
        }
      }
      if ("com.example.asalehen.FileDownloader.broadcast.ERROR".equals(action)) {
        String uri = intent.getStringExtra("com.example.asalehen.extra.FROM_URI");
        if (uri != null && uri.length() > 0 && (isActive || cacheMap.hasItem(uri))) {
          cacheMap.setItemStatus(uri, CacheItem.Status.ERROR);
          String message = intent.getStringExtra("com.example.asalehen.extra.ERROR_MESSAGE");
          // A non-empty message goes out with the URI; otherwise the generic error broadcast is
          // sent.
          if (message != null && message.length() > 0) {
            broadcastErrorMessage(uri, message);
          } else {
            broadcastError();
          }
          boolean removeFromPending = (isActive || isPending(uri));
          if (removeFromPending) {
            if (pendingUris != null) {
              pendingUris.remove(uri);
              if (pendingUris.isEmpty()) {
                pendingUris = null;
              }
            }
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveCurrent();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * LOADED either installs the map for the current file or, with MERGE_AND_DELETE set, folds
   * another file's map into the active one; the other three actions end the pending load or record
   * a missing file.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive (Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.example.asalehen.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String file = intent.getStringExtra("com.example.asalehen.extra.FILENAME");
        if (file != null && file.length() > 0) {
          boolean mergeAndDelete = intent.getBooleanExtra("com.example.asalehen.extra.MERGE_AND_DELETE", false);
          if (mergeAndDelete) {
            boolean deleted = false;
            // The other file's map is adopted as the active map after the current items are merged
            // into it, and it is registered under currentFileName. Its stored file is deleted, its
            // name is marked not found and it leaves the registry.
            if (file != null && file.length() > 0 && !file.equals(currentFileName)) {
              AudioCacheMap map = AudioCacheService.getMap(file);
              if (map != null) {
                AudioCacheService service = AudioCacheService.this;
                map.deleteListener = service.mapDeleteListener;
                map.statusListener = service.statusListener;
                if (map != service.cacheMap && service.cacheMap != null) {
                  map.mergeFrom(service.cacheMap);
                }
                service.cacheMap = map;
                AudioCacheService.registerMap(service.currentFileName, service.cacheMap);

                File f = getFileStreamPath(file);
                String fn = f.getAbsolutePath();
                if (f.exists()) {
                  FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public void onResult(final boolean result) {
                      // the merged file is removed without further notice
                    }
                  });
                  deleter.execute(fn);
                }
                markNotFound(service, file);
                if (file.length() > 0 && mapRegistry != null) {
                  mapRegistry.remove(file);
                }
                deleted = true;
              }
            }
            if (deleted) {
              // Stamping activity makes the merged map count as unsaved, so the next saveCurrent
              // writes it.
              lastActivityTime = System.currentTimeMillis();
              broadcastLoaded(file);
            }
          } else {
            // Results for a file that is no longer current are ignored, but end its pending load.
            if (file.equals(currentFileName)) {
              loadMap(file, true);
              if (file.equals(queuedFileName)) {
                queuedFileName = "";
              }
              lastActivityTime = System.currentTimeMillis();
              broadcastLoaded(file);
              pendingLoadFile = "";
            } else if (file.equals(pendingLoadFile)) {
              pendingLoadFile = "";
            }
          }
        }
      }
      // Only a cancel for the load in progress is reported; others are dropped.
      if ("com.example.asalehen.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String file = intent.getStringExtra("com.example.asalehen.extra.FILENAME");
        if (file != null && file.equals(pendingLoadFile)) {
          broadcastCancelled(file);
          pendingLoadFile = "";
        }
      }
      if ("com.example.asalehen.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String file = intent.getStringExtra("com.example.asalehen.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.example.asalehen.extra.MERGE_AND_DELETE", false);
        if (mergeAndDelete) {
          // During a merge-and-delete the missing file is only flagged, so isNotFound answers true
          // for it later and no error is broadcast.
          markNotFound(AudioCacheService.this, file);
        } else {
          if (file != null && file.equals(pendingLoadFile)) {
            broadcastError();
            pendingLoadFile = "";
          }
        }
      }
      if ("com.example.asalehen.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String file = intent.getStringExtra("com.example.asalehen.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.example.asalehen.extra.MERGE_AND_DELETE", false);
        if (!mergeAndDelete && file != null && file.equals(pendingLoadFile)) {
          broadcastError();
          pendingLoadFile = "";
        }
      }
    }
  }

  /**
   * SAVED broadcasts DOWNLOADED in every case, but only a URI still pending changes the pending
   * set and the download count.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive (Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.example.asalehen.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String uri = intent.getStringExtra("com.example.asalehen.extra.KEY");
        if (uri != null && uri.length() > 0) {
          String path = intent.getStringExtra("com.example.asalehen.extra.PATH");
          boolean autoplay = intent.getBooleanExtra("com.example.asalehen.extra.AUTOPLAY", false);
          if (autoplay) {
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.asalehen.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              try {
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException e) {}
            }
          }
          // The updater's reports carry no cache file name, so only membership in the pending set
          // decides whether the count drops.
          boolean removeFromPending = isPending(uri);
          if (removeFromPending) {
            if (pendingUris != null) {
              pendingUris.remove(uri);
              if (pendingUris.isEmpty()) {
                pendingUris = null;
              }
            }
            broadcastDownloaded(uri, path);

            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveCurrent();
              stopForeground(true);
            }
          } else {
            broadcastDownloaded(uri, path);
          }
        }
      }
      // Cancel and error from the updater end a pending download like the downloader's own reports
      // do, without any broadcast.
      if ("com.example.asalehen.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String uri = intent.getStringExtra("com.example.asalehen.extra.KEY");
        if (uri != null && uri.length() > 0) {
          boolean removeFromPending = isPending(uri);
          if (removeFromPending) {
            if (pendingUris != null) {
              pendingUris.remove(uri);
              if (pendingUris.isEmpty()) {
                pendingUris = null;
              }
            }
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveCurrent();
              stopForeground(true);
            }
          }
        }
      }
      if ("com.example.asalehen.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String uri = intent.getStringExtra("com.example.asalehen.extra.KEY");
        if (uri != null && uri.length() > 0) {
          boolean removeFromPending = isPending(uri);
          if (removeFromPending) {
            if (pendingUris != null) {
              pendingUris.remove(uri);
              if (pendingUris.isEmpty()) {
                pendingUris = null;
              }
            }
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveCurrent();
              stopForeground(true);
            }
          }
        }
      }
    }
  }
  /**
   * Answers for names other than pendingSaveFile are ignored; any answer for it frees the save
   * guard and starts the queued load.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {

    @Override
    public void onReceive (Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.example.asalehen.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String file = intent.getStringExtra("com.example.asalehen.extra.FILENAME");
        if (file == null || !file.equals(pendingSaveFile)) {
          return;
        }
        // Marks the map as saved at the time the confirmation arrives, which hasNewerActivity
        // compares with later activity.
        lastSaveTime = System.currentTimeMillis();
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.asalehen.AudioCache.broadcast.SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.asalehen.extra.FILENAME", file);
        broadcaster.sendBroadcast(broadcastIntent);
        pendingSaveFile = "";
        if (queuedFileName != null && queuedFileName.length() > 0) {
          startLoad(queuedFileName);
          queuedFileName = "";
        }
      }

      if ("com.example.asalehen.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String file = intent.getStringExtra("com.example.asalehen.extra.FILENAME");
        if (file == null || !file.equals(pendingSaveFile)) {
          return;
        }
        // A cancelled save leaves lastSaveTime unchanged, so hasNewerActivity keeps reporting the
        // changes as unsaved.
        broadcastCancelled(file);
        pendingSaveFile = "";
        if (queuedFileName != null && queuedFileName.length() > 0) {
          startLoad(queuedFileName);
          queuedFileName = "";
        }
      }
      if ("com.example.asalehen.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String file = intent.getStringExtra("com.example.asalehen.extra.FILENAME");
        if (file == null || !file.equals(pendingSaveFile)) {
          return;
        }
        // A failed save also leaves lastSaveTime unchanged, so the next saveCurrent tries again.
        broadcastError();
        pendingSaveFile = "";
        if (queuedFileName != null && queuedFileName.length() > 0) {
          startLoad(queuedFileName);
          queuedFileName = "";
        }
      }
    }
  }

}
