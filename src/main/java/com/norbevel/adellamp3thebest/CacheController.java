/*
 * Declares what the screens call on the audio cache, with each entry addressed by a string key,
 * and a listener that is told when an entry's state changes. Only the method signatures are given
 * here, so each call's behaviour depends on the implementing class.
 */
package com.norbevel.adellamp3thebest;

import android.app.PendingIntent;

/**
 * What the screens ask of the audio cache: its entries, downloads and deletions.
 */
public interface CacheController {

    /**
     * Gets the entry's address and the CacheItem.CacheState it moved to.
     */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheState newValue);
    }

    void setItemProgress(String key, int progress);

    void setItemState(String key, CacheItem.CacheState value);

    void setItemFlag(String key, boolean flag);

    boolean download(String key, boolean overwrite, boolean startPlayer, PendingIntent doneIntent);

    void loadCache(String filename);

    void selectCache(String filename);

    boolean downloadFile(String key);

    void cancelDownload(String key);

    boolean deleteFile(String key);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isCached(String key);

    String getItemPath(String key);
}
