package com.valtavel.riad.asalehen;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files dir into the map registered under that name
 * (registering a new one if there is none) and broadcasts LOADED, FILE_NOT_FOUND or ERROR with
 * FILENAME and MERGE_AND_DELETE. With MERGE_AND_DELETE the file is read into a new map registered
 * under its name, which AudioCacheService then merges with its current map.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** Reads filename from the files dir into map. */
    static void load(Context context, AudioCacheMap map, String filename) throws IOException {
        FileInputStream in = new FileInputStream(context.getFileStreamPath(filename));
        try {
            map.read(in);
        } finally {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.example.asalehen.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.example.asalehen.extra.MERGE_AND_DELETE", false);
        String result;
        if (filename == null || filename.length() == 0) {
            result = "ERROR";
        } else if (!getFileStreamPath(filename).exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            AudioCacheMap map = mergeAndDelete ? null : AudioCacheService.getMap(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultMaxSize(), null);
            }
            try {
                load(this, map, filename);
                AudioCacheService.registerMap(filename, map);
                result = "LOADED";
            } catch (IOException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.example.asalehen.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.asalehen.extra.FILENAME", filename);
        broadcast.putExtra("com.example.asalehen.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
