/*
 * Holds the metadata the track dialog shows, built either from a title alone or by parsing a
 * SHOUTcast 7.html page. Every "nothing known" result is the one shared empty instance, so callers
 * can test for it by reference. The statistics fields stay 0 unless parse fills them in.
 */
package com.beltevo.musiclyricsbest.insurance;

/**
 * What the track info dialog shows besides the playlist entry: a title, and for a live stream the
 * statistics of its SHOUTcast server.
 */
public class StreamMetadata {

    /**
     * Receives a metadata task's result on the main thread. For a live stream, html is the
     * 7.html page that was read (null when none could be read); the other tasks pass null.
     */
    public interface Callback {
        void onResult(StreamMetadata metadata, String html);
    }

    /**
     * The one "no metadata" instance; the screen tells it apart from real metadata with !=.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata("");

    /**
     * These fields are public and mutable, and they stay 0 unless parse sets them.
     */
    public int status;
    public int listeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String title;

    public StreamMetadata(String title) {
        // A null title is stored as "", so getTitle never returns null.
        this.title = title != null ? title : "";
    }

    public static StreamMetadata empty() {
        return EMPTY;
    }

    /**
     * Metadata holding only a title, or empty() when the title is null or "".
     */
    public static StreamMetadata withTitle(String title) {
        return (title != null) && (title.length() > 0) ? new StreamMetadata(title) : EMPTY;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Reads a SHOUTcast v1 7.html page:
     * "&lt;html&gt;&lt;body&gt;currentlisteners,streamstatus,peaklisteners,maxlisteners,
     * uniquelisteners,bitrate,songtitle&lt;/body&gt;&lt;/html&gt;". The song title is everything
     * after the sixth comma, so it may hold commas itself. Gives empty() when the page does not
     * have six numbers.
     */
    public static StreamMetadata parse(String html) {
        if (html == null) {
            return EMPTY;
        }
        String body = html;
        // The lowercase copy is used only to find the tags whatever their case; the text itself is
        // cut from html, so the title keeps its original case.
        String lower = html.toLowerCase();
        int start = lower.indexOf("<body>");
        if (start >= 0) {
            int end = lower.indexOf("</body>", start);
            // Without a closing tag the body runs to the end of the text; without a body tag the
            // whole text is parsed.
            body = end >= 0 ? html.substring(start + 6, end) : html.substring(start + 6);
        }
        // A limit of 7 leaves any commas in the title alone. For example, "3,1,10,100,7,128,Artist
        // - Song, Live" gives listeners 3, status 1, peak 10, max 100, unique 7, bitrate 128 and
        // the title "Artist - Song, Live".
        String[] fields = body.trim().split(",", 7);
        if (fields.length < 6) {
            return EMPTY;
        }
        try {
            // Exactly six fields give an empty title with the statistics filled in.
            StreamMetadata metadata = new StreamMetadata(fields.length == 7 ? fields[6].trim() : "");
            metadata.listeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            return metadata;
        } catch (NumberFormatException e) {
            return EMPTY;
        }
    }
}
