package com.valtavel.riad.asalehen;

import java.io.File;

/**
 * Whether the audio cache can be used. The app has no download settings (such as Wi-Fi only), so
 * downloads may always start.
 */
public class CacheSettings {

    /** The cache directory exists or can be made, and can be written. */
    public static boolean isAvailable() {
        String path = AudioCacheMap.directory;
        if (path.length() == 0) {
            return false;
        }
        File dir = new File(path);
        return (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
    }

    public static boolean canDownloadNow() {
        return true;
    }
}
