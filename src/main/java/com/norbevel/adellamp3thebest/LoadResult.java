package com.norbevel.adellamp3thebest;

/**
 * A stream's Shoutcast status, as its 7.html page gives it: "current listeners, status, peak
 * listeners, max listeners, unique listeners, bitrate, song title".
 */
public class LoadResult {
    private static final LoadResult NONE = new LoadResult();

    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int listenerCapacity;
    public int bitrate;
    private String streamTitle = "";

    /** Compared by identity: no metadata for the stream. */
    public static LoadResult none() {
        return NONE;
    }

    /** The body of a 7.html page, or null when it does not hold the seven fields. */
    static LoadResult parse(String html) {
        final String body = html.replaceAll("(?is).*<body>", "").replaceAll("(?is)</body>.*", "").trim();
        final String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            final LoadResult result = new LoadResult();
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.listenerCapacity = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            result.streamTitle = fields[6].trim();
            return result;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public String getStreamTitle() {
        return streamTitle;
    }
}
