package com.norbevel.adellamp3thebest;

/** Receives a file's tags; each may be null. */
interface OnFileInfoListener {
    void onFileInfoLoaded(String title, String artist, String album, String year, String details);
}
