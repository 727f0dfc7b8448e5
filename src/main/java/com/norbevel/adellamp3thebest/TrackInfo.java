package com.norbevel.adellamp3thebest;

/**
 * Tags read from an audio file.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
    public String details;
}
