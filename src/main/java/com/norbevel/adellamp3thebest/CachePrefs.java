package com.norbevel.adellamp3thebest;

import android.os.Environment;

/**
 * The cache's settings. Caching, the download queue and resuming it are on, cached files are
 * kept; storage is available while external storage is mounted.
 */
final class CachePrefs {
    private CachePrefs() {
    }

    static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    static boolean isCachingEnabled() {
        return true;
    }

    static boolean isQueueEnabled() {
        return true;
    }

    static boolean resumeQueuedDownloads() {
        return true;
    }

    static boolean keepCachedFiles() {
        return true;
    }
}
