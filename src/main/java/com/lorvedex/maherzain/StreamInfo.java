package com.lorvedex.maherzain;

/**
 * The status a SHOUTcast server gives of a live stream: whether it is on the air, its listeners,
 * its bitrate and the title playing now.
 */
public class StreamInfo {
    private static final StreamInfo NONE = new StreamInfo();

    public int online;
    public int currentListeners;
    public int totalListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String streamTitle = "";

    /** The one instance that stands for "no metadata"; compared by identity. */
    public static StreamInfo none() {
        return NONE;
    }

    public String getStreamTitle() {
        return streamTitle;
    }

    /**
     * Parses the body of a SHOUTcast 7.html status page: current listeners, stream status, peak
     * listeners, maximum listeners, unique listeners, bitrate and song title, comma separated.
     * Returns null when the page is not of that form.
     */
    static StreamInfo parse(String html) {
        // Tags are stripped so only the comma list is left; (?s) lets a tag span line breaks. For
        // example, "<body>3,1,10,100,5,128,Song</body>" becomes "3,1,10,100,5,128,Song".
        String body = html.replaceAll("(?s)<[^>]*>", "").trim();
        // The limit of 7 keeps commas inside the title, so "...,128,Song, Part 2" gives the title
        // "Song, Part 2".
        String[] fields = body.split(",", 7);
        // A page with fewer than six commas can't hold all seven fields.
        if (fields.length < 7) {
            return null;
        }
        StreamInfo info = new StreamInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.totalListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.streamTitle = fields[6].trim();
        return info;
    }
}
