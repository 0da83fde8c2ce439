package com.pelvitia.app;

/**
 * The figures a Shoutcast station gives on its /7.html page: one line of current listeners,
 * stream status, peak, maximum and unique listeners, bitrate and the song title, which may itself
 * hold commas.
 */
public class ShoutcastMetadata {
    /**
     * One shared instance, so callers can compare by identity; its public fields must stay
     * unchanged.
     */
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata();

    public int currentListeners;
    public int serverStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    /** The one instance that stands for "no figures". */
    public static ShoutcastMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /** Parses the page; a page that does not hold the seven fields gives empty(). */
    public static ShoutcastMetadata parse(String page) {
        // Tags are stripped first. The limit of 7 keeps commas of the title in the last field:
        // "12,1,30,100,9,128,Artist, Song" gives the title "Artist, Song".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return EMPTY;
        }
        ShoutcastMetadata metadata = new ShoutcastMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.serverStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return EMPTY;
        }
        metadata.songTitle = fields[6].trim();
        return metadata;
    }
}
