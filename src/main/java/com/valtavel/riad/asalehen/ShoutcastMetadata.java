package com.valtavel.riad.asalehen;

/**
 * A SHOUTcast (v1) server's status page, "7.html": its body is one CSV line
 * currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle
 * (e.g. "<html><body>5,1,12,100,4,128,Artist - Song</body></html>").
 */
public class ShoutcastMetadata {

    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata();

    public int currentListeners;
    /** 1 when the source is connected (online), 0 when not. */
    public int streamStatus;
    public int peakListeners;
    /** The server's listener limit. */
    public int maxListeners;
    /** The limit shown with the current listeners: the same value as maxListeners. */
    public int listenerLimit;
    /** In kbps. */
    public int bitrate;
    private String currentSong = "";

    /** The one shared instance that stands for "no stream data". */
    public static ShoutcastMetadata empty() {
        return EMPTY;
    }

    public String getCurrentSong() {
        return currentSong;
    }

    /** The metadata of a 7.html page, or null when the page holds no such line. */
    public static ShoutcastMetadata parse(String html) {
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 6) {
            return null;
        }
        ShoutcastMetadata m = new ShoutcastMetadata();
        try {
            m.currentListeners = Integer.parseInt(fields[0].trim());
            m.streamStatus = Integer.parseInt(fields[1].trim());
            m.peakListeners = Integer.parseInt(fields[2].trim());
            m.maxListeners = Integer.parseInt(fields[3].trim());
            m.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        m.listenerLimit = m.maxListeners;
        m.currentSong = fields.length > 6 ? fields[6].trim() : "";
        return m;
    }
}
