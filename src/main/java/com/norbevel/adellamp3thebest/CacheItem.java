package com.norbevel.adellamp3thebest;

/**
 * One entry of the audio cache: where a track's download goes, whether the file is there, and
 * what the player or downloader is doing with it.
 */
public class CacheItem {
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, PAUSED, STOPPED, STREAMING }

    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    /** The file is in the cache. */
    public boolean cached;
    /** The file was written while the track streamed, not by a download. */
    public boolean streamed;
    /** Full path of the cached file. */
    public String localPath = "";
    /** Name of the cached file, as getItemPath resolves it. */
    public String fileName = "";
    /** Saved position or download progress. */
    public int progress;

    public static CacheItem empty() {
        return EMPTY;
    }
}
