/*
 * Holds a list of AudioItems with a current index and a stored play order of positions into that
 * list, used in shuffle mode; advance and previous walk that order, or plain index order when
 * sequential, and apply repeat mode. PlaylistExpander collects entries from resource arrays,
 * fetching and parsing RSS, M3U or PLS lists over HTTP on the calling thread, and build copies its
 * fields into a new Playlist. PlaylistLoader saves a playlist, with its order and current index,
 * as JSON in the app's private files and rebuilds it from there through read, then getPlaylist.
 */
package com.lorvedex.maherzain;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks with its current index, its shuffle order and its play modes.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the playlist moves on: a user's next, or the end of a track. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum PlaylistSource { AUTOMATIC, USER }

    /** Track types whose entry is a remote list that expanding replaces by the tracks it lists. */
    static final String TYPE_FEED = "feed";
    static final String TYPE_LIST = "playlist";

    private static final Random random = new Random();

    public String id;
    public String title;
    public String description;
    public String author;
    public String artwork;
    public String category;
    /**
     * Defaults to empty rather than null, and the loader restores it with empty as its fallback.
     */
    public String folder = "";
    public String ownerName;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /** Play order: positions into items, shuffled in SHUFFLE mode. */
    private int[] order = new int[0];
    /**
     * -1 means no current track; setCurrentIndex and advance store -1 rather than an index outside
     * items.
     */
    private int currentIndex = -1;

    /**
     * Starts in identity order 0..n-1, so a SHUFFLE playlist plays in list order until shuffle is
     * called; the elements are copied into items, so later changes to the caller's list do not
     * reach it.
     */
    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items.addAll(items);
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++)
            order[i] = i;
    }

    /** True when any of the track types marks a remote list that EXPAND fetches. */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesResId);
        String[] files = res.getStringArray(filesResId);
        // The loop stops at the shorter array, so a type without a matching file entry is not
        // counted; files is read only for its length.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (isRemoteList(types[i]))
                return true;
        }
        return false;
    }

    static boolean isRemoteList(String trackType) {
        return TYPE_FEED.equals(trackType) || TYPE_LIST.equals(trackType);
    }

    /** Nothing is cached between playlists, so there is no shared state to check. */
    public static void verifyState() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The key under which the cache keeps a track's progress. */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 is never current, so no index matches while nothing is current.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // isSame decides the match, and the first matching position is returned.
            if (items.get(i).isSame(item))
                return i;
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Matches by uri alone and skips items whose uri is null; a null argument matches
            // nothing.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri))
                return i;
        }
        return -1;
    }

    public boolean isSameAs(Playlist other) {
        // Two playlists with null ids are never the same.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isSameInstance(Object other) {
        return this == other;
    }

    public boolean isSameOrder(Playlist other) {
        // Compares the stored order arrays even in SEQUENTIAL mode, where they are not used for
        // playing.
        return other != null && Arrays.equals(order, other.order);
    }

    /** A new random play order; the current track stays current. */
    public void shuffle() {
        // Each index 0..size-1 appears once in the new order; order keeps the length set by the
        // constructor, which matches items.
        List<Integer> positions = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++)
            positions.add(i);
        Collections.shuffle(positions, random);
        for (int i = 0; i < order.length; i++)
            order[i] = positions.get(i);
    }

    /**
     * In SEQUENTIAL mode a fresh identity order is built on each call, so the stored shuffle order
     * survives a switch back to SHUFFLE.
     */
    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE)
            return order;
        int[] sequential = new int[items.size()];
        for (int i = 0; i < sequential.length; i++)
            sequential[i] = i;
        return sequential;
    }

    /**
     * Moves to the next track and returns its index, or -1 when playback ends there: after the
     * last track with repeat off, when a track completes. Repeat one replays the track on
     * completion only; a manual next always moves on and wraps.
     */
    public int advance(AdvanceReason reason) {
        if (items.isEmpty())
            return -1;
        // Repeat one holds only on completion with a current track; with none it falls through and
        // starts at the first position.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)
            return currentIndex;
        int[] play = playOrder();
        // If currentIndex is -1 or not found, position stays -1 and the increment below gives 0.
        // Example: play {2,0,1} with current 0 gives position 1, so the next track is 1.
        int position = -1;
        for (int i = 0; i < play.length; i++) {
            if (play[i] == currentIndex)
                position = i;
        }
        position++;
        if (position >= play.length) {
            // Only a completed track with repeat off ends playback; repeat all, and any manual
            // next, wrap to the start.
            if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF) {
                currentIndex = -1;
                return -1;
            }
            // Reshuffles on wrap; play is the same array as order, so the new order is the one
            // read at position 0 below.
            if (shuffleMode == ShuffleMode.SHUFFLE)
                shuffle();
            position = 0;
        }
        currentIndex = play[position];
        return currentIndex;
    }

    /** Moves back one track in play order, wrapping to the last. */
    public int previous() {
        if (items.isEmpty())
            return -1;
        int[] play = playOrder();
        // Unlike advance, an unknown current index counts as position 0, so previous wraps to the
        // last track. Example: play {2,0,1} with current 2 gives position 0, then position 2,
        // track 1.
        int position = 0;
        for (int i = 0; i < play.length; i++) {
            if (play[i] == currentIndex)
                position = i;
        }
        position = position > 0 ? position - 1 : play.length - 1;
        currentIndex = play[position];
        return currentIndex;
    }

    /**
     * Builds a playlist from the screen's resource arrays, fetching the entries that are remote
     * lists (feeds, M3U or PLS lists) over HTTP when expanding.
     */
    public static class PlaylistExpander {
        public String key;
        public String title;
        public String description;
        public String author;
        public String artwork;
        public String category;
        public String ownerName;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Applied through setCurrentIndex in build, so an index outside the collected items
         * becomes -1.
         */
        public int currentIndex = -1;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * These flags and the connection are volatile so that a cancel from another thread sees
         * the connection expand opened, and expand sees cancelled.
         */
        private volatile boolean running;
        private volatile boolean finished;
        private volatile boolean failed;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String key, String title) {
            this.key = key;
            this.title = title;
        }

        /**
         * Adds one item per file without fetching anything; titles, descriptions or types shorter
         * than files give empty strings for the missing entries.
         */
        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
                                              int descriptionsResId, int trackTypesResId) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] types = res.getStringArray(trackTypesResId);
            for (int i = 0; i < files.length; i++)
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.Source.fromTrackType(at(types, i), files[i])));
            return this;
        }

        private static String at(String[] values, int i) {
            return values != null && i < values.length ? values[i] : "";
        }

        /** Adds each entry, replacing a remote list by its tracks; a failed fetch fails it all. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] trackTypes) {
            // Set before work and cleared in finally, with finished set there too, so isPending
            // stays false once expand has started.
            running = true;
            try {
                // cancelled is checked before each entry; a cancel during a fetch disconnects that
                // connection, so its read fails.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    String type = at(trackTypes, i);
                    if (isRemoteList(type)) {
                        // Titles and descriptions of a fetched list's tracks come from the list
                        // itself; the screen's title and description for that entry are dropped.
                        items.addAll(parseList(fetch(files[i])));
                    } else {
                        items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                                AudioItem.Source.fromTrackType(type, files[i])));
                    }
                }
            } catch (IOException e) {
                // Items added before the failure stay in items; getPlaylist then returns null,
                // though build would still return them.
                e.printStackTrace();
                failed = true;
            } catch (RuntimeException e) {
                // A cancel disconnects from another thread, which can break the connection mid-read.
                if (!cancelled)
                    throw e;
            } finally {
                running = false;
                finished = true;
            }
            return this;
        }

        private String fetch(String url) throws IOException {
            // Kept in the field so cancel can disconnect it from another thread.
            connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                // A non-200 response fails the whole expansion through the IOException catch in
                // expand.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1)
                    out.write(buffer, 0, n);
                // The body is decoded as UTF-8 whatever charset the server declares.
                return out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        }

        /** An RSS feed gives its items' enclosures; an M3U or PLS list gives its entries. */
        static List<AudioItem> parseList(String text) throws IOException {
            List<AudioItem> list = new ArrayList<AudioItem>();
            String trimmed = text.trim();
            // Text that starts with '<' after trimming is parsed as XML; anything else as M3U or
            // PLS lines.
            if (trimmed.startsWith("<")) {
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setInput(new StringReader(trimmed));
                    String itemTitle = null, itemDescription = null, url = null, tag = null;
                    boolean inItem = false;
                    for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                        if (event == XmlPullParser.START_TAG) {
                            tag = parser.getName();
                            if ("item".equals(tag)) {
                                inItem = true;
                                // Each item start clears the previous item's values, so a title or
                                // url from one item cannot carry over to the next.
                                itemTitle = itemDescription = url = null;
                            } else if (inItem && "enclosure".equals(tag)) {
                                // Only an enclosure inside an item gives a url; a later enclosure
                                // in the same item replaces it.
                                url = parser.getAttributeValue(null, "url");
                            }
                        } else if (event == XmlPullParser.TEXT && inItem && tag != null) {
                            if ("title".equals(tag))
                                itemTitle = parser.getText().trim();
                            else if ("description".equals(tag))
                                itemDescription = parser.getText().trim();
                        } else if (event == XmlPullParser.END_TAG) {
                            // Any end tag clears tag, so text after a nested element closes is not
                            // taken as title or description.
                            tag = null;
                            if ("item".equals(parser.getName())) {
                                inItem = false;
                                // An item without an enclosure url is dropped; RSS items are
                                // REMOTE, while M3U and PLS entries are LIVE.
                                if (url != null)
                                    list.add(new AudioItem(url, itemTitle, itemDescription, AudioItem.Source.REMOTE));
                            }
                        }
                    }
                } catch (XmlPullParserException e) {
                    throw new IOException(e);
                }
                return list;
            }
            String pendingTitle = null;
            // Example: a line #EXTINF:123,Song sets the title Song for the next plain line, such
            // as a.mp3.
            for (String line : trimmed.split("\\r?\\n")) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    // Without a comma indexOf returns -1, so the whole line, tag included, becomes
                    // the title.
                    pendingTitle = line.substring(line.indexOf(',') + 1).trim();
                } else if (line.matches("(?i)File\\d+=.*")) {
                    // FileN= is matched case-insensitively and adds an item whose address is
                    // everything after the first '='.
                    list.add(new AudioItem(line.substring(line.indexOf('=') + 1), null, null, AudioItem.Source.LIVE));
                } else if (line.matches("(?i)Title\\d+=.*") && !list.isEmpty()) {
                    // A TitleN= line names the last item added, whatever its number; one before
                    // any File line is ignored.
                    list.get(list.size() - 1).title = line.substring(line.indexOf('=') + 1);
                } else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[")
                        && !line.matches("\\w+=.*")) {
                    // Reached only by lines that are not blank, not comments, not section headers
                    // such as [playlist] and not key=value lines such as Version=2.
                    list.add(new AudioItem(line, pendingTitle, null, AudioItem.Source.LIVE));
                    pendingTitle = null;
                }
            }
            return list;
        }

        /**
         * Copies the current items whenever it is called, ignoring failed and cancelled, which
         * only getPlaylist checks.
         */
        public Playlist build() {
            Playlist playlist = new Playlist(key, title, items);
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.category = category;
            playlist.ownerName = ownerName;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.setCurrentIndex(currentIndex);
            return playlist;
        }

        /** The expanded playlist, or null when expanding failed or was cancelled. */
        public Playlist getPlaylist() {
            return failed || cancelled ? null : build();
        }

        public void cancel() {
            cancelled = true;
            // Read into a local once, so the check and the disconnect act on the same connection.
            HttpURLConnection c = connection;
            if (c != null)
                c.disconnect();
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            // True only before expand starts; after it ends, finished keeps this false.
            return !running && !finished;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Reads a playlist from, and writes one to, a JSON file in the app's files folder.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * read stops after the current buffer once this is CANCELLED; the class itself never sets
         * CANCELLED, it only reads it.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file read was written. */
        public long createdMillis;
        private Playlist playlist;
        /**
         * Parsed file content kept by read until getPlaylist turns it into a Playlist.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException for a missing file, IOException for an unreadable one. */
        public void read(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            // A missing file throws from openFileInput before the try, so state stays RUNNING.
            InputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1 && state != LoaderState.CANCELLED)
                    out.write(buffer, 0, n);
                // A cancelled read returns with json unset, so a later getPlaylist on a loader
                // without a playlist returns null.
                if (state == LoaderState.CANCELLED)
                    return;
                json = new JSONObject(out.toString("UTF-8"));
                // created is required; a file without it fails the read with an IOException.
                createdMillis = json.getLong("created");
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } finally {
                in.close();
            }
        }

        public Playlist getPlaylist(Context context) throws IOException {
            // Parses only once: later calls return the kept playlist, and with neither a playlist
            // nor json the result is null.
            if (playlist == null && json != null) {
                try {
                    List<AudioItem> items = new ArrayList<AudioItem>();
                    JSONArray array = json.getJSONArray("items");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject o = array.getJSONObject(i);
                        // source is required and must be an enum name; a bad name throws
                        // IllegalArgumentException, caught below as a failure.
                        AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                                o.optString("description", null), AudioItem.Source.valueOf(o.getString("source")));
                        item.artist = o.optString("artist", null);
                        item.album = o.optString("album", null);
                        item.year = o.optString("year", null);
                        items.add(item);
                    }
                    // The constructor gives identity order of matching length before the stored
                    // order is copied in.
                    playlist = new Playlist(json.optString("id", null), json.optString("title", null), items);
                    playlist.description = json.optString("description", null);
                    playlist.author = json.optString("author", null);
                    playlist.artwork = json.optString("artwork", null);
                    playlist.category = json.optString("category", null);
                    playlist.folder = json.optString("folder", "");
                    playlist.ownerName = json.optString("ownerName", null);
                    playlist.source = PlaylistSource.valueOf(json.getString("source"));
                    playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                    playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                    JSONArray order = json.getJSONArray("order");
                    // Copies at most as many positions as there are items; extra stored positions
                    // are dropped and missing ones keep identity values.
                    for (int i = 0; i < order.length() && i < playlist.order.length; i++)
                        playlist.order[i] = order.getInt(i);
                    // Assigned directly, without the range check of setCurrentIndex; a missing
                    // value gives -1.
                    playlist.currentIndex = json.optInt("currentIndex", -1);
                } catch (JSONException | IllegalArgumentException e) {
                    state = LoaderState.FAILED;
                    throw new IOException(e);
                }
            }
            return playlist;
        }

        /**
         * Needs the playlist given to the constructor; each write replaces the file and stamps
         * created with the current time.
         */
        public void write(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONObject o = new JSONObject();
                o.put("created", System.currentTimeMillis());
                o.put("id", playlist.id);
                o.put("title", playlist.title);
                // JSONObject.put with a null value removes the key, so null fields are left out
                // and read back as null by optString.
                o.put("description", playlist.description);
                o.put("author", playlist.author);
                o.put("artwork", playlist.artwork);
                o.put("category", playlist.category);
                o.put("folder", playlist.folder);
                o.put("ownerName", playlist.ownerName);
                o.put("source", playlist.source.name());
                o.put("shuffleMode", playlist.shuffleMode.name());
                o.put("repeatMode", playlist.repeatMode.name());
                o.put("currentIndex", playlist.currentIndex);
                JSONArray order = new JSONArray();
                for (int position : playlist.order)
                    order.put(position);
                o.put("order", order);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject i = new JSONObject();
                    i.put("uri", item.uri);
                    i.put("title", item.title);
                    i.put("description", item.description);
                    i.put("source", item.source.name());
                    i.put("artist", item.artist);
                    i.put("album", item.album);
                    i.put("year", item.year);
                    array.put(i);
                }
                o.put("items", array);
                // The JSON is built in full before the file is opened, so a JSONException leaves
                // the old file as it was.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(o.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }
    }
}
