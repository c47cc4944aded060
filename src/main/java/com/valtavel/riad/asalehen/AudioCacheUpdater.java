package com.valtavel.riad.asalehen;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Action SET_DOWNLOADED: records that KEY was downloaded to PATH in the cache file
 * AUDIO_CACHE_FILENAME (in its registered map, or else in the map read from the file), saves the
 * file and broadcasts SAVED or ERROR with the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT). Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.example.asalehen.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String file = intent.getStringExtra("com.example.asalehen.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.asalehen.extra.KEY");
        String path = intent.getStringExtra("com.example.asalehen.extra.PATH");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getMap(file);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultMaxSize(), null);
                if (getFileStreamPath(file).exists()) {
                    AudioCacheLoader.load(this, map, file);
                }
            }
            map.setPath(key, path);
            map.setMerged(key, true);
            map.setItemStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.save(this, map, file);
            result = "SAVED";
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.example.asalehen.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
