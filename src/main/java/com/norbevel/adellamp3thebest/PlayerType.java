package com.norbevel.adellamp3thebest;

/**
 * How AudioService plays a track: STREAM plays from its address while it loads, CACHE plays the
 * file the cache service downloaded.
 */
public enum PlayerType {
    STREAM,
    CACHE
}
