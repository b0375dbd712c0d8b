/*
 * Keeps playable tracks in a fixed item order, plus a separate play order that advance and
 * previous walk. PlaylistBuilder gathers parallel track columns from resources or arrays,
 * downloading .m3u and .pls files through HttpDownloader and splicing in their entries. Its build
 * makes the Playlist and then calls shuffle. PlaylistLoader saves a Playlist to JSON and reads it
 * back, also calling shuffle afterwards, because the constructor leaves the play order as the
 * identity. Both helpers expose volatile flags so the main thread can watch or stop a worker
 * thread's blocking call.
 */
package com.allefen.atifaslam;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An ordered list of tracks with a current track, repeat and shuffle modes. Item indexes are
 * those of the original order; in SHUFFLE mode {@link #advance} and {@link #previous} follow a
 * random play order instead.
 */
public class Playlist {
    /**
     * Only ALL_TRACKS changes what advance does here; the other values are just stored and saved.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    /**
     * matches compares lists only by id, and the constructor derives folder from it.
     */
    public String id, title;
    public String description, author, album, category, link, options, artworkUri;
    /** The track columns the items were built from (null = none). */
    public String[] files, titles, descriptions, trackTypes;
    /** Asset sub-folder: the part of {@link #id} before its last '/'. */
    public String folder = "";
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    /**
     * Restored and saved by PlaylistLoader; nothing else in this class reads it.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /** The activity showing this list; the playback notification opens it. */
    String ownerClassName;
    /**
     * Filled once by the constructor and never changed, so an item's index stays valid for the
     * list's lifetime.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /** Item indexes in play order, followed while playlistMode is SHUFFLE. */
    private int[] order;
    /**
     * -1 means no current track. setCurrentIndex accepts only valid indexes, so once set it never
     * returns to -1.
     */
    private int currentIndex = -1;

    /**
     * The folder is everything before the last slash: id "music/rock/top" gives "music/rock", and
     * an id with no slash, or null, gives "".
     */
    private Playlist(String id, List<AudioItem> tracks) {
        this.id = id;
        int slash = id == null ? -1 : id.lastIndexOf('/');
        folder = slash < 0 ? "" : id.substring(0, slash);
        items.addAll(tracks);
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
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

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An out-of-range index is ignored and the current track stays as it was.
     */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Maps a play-order position to an item index; in SEQUENTIAL mode the two are the same.
     */
    private int itemAt(int position) {
        return playlistMode == PlaylistMode.SHUFFLE ? order[position] : position;
    }

    /**
     * A linear search of order. -1 passes through unchanged, so callers can treat "no current
     * track" as the position before the first.
     */
    private int positionOf(int index) {
        if (index < 0 || playlistMode != PlaylistMode.SHUFFLE) {
            return index;
        }
        for (int p = 0; p < order.length; p++) {
            if (order[p] == index) {
                return p;
            }
        }
        return -1;
    }

    /** Moves to the previous track in play order; stays at the first. */
    public void previous() {
        // With no current track the position is -1, so previous jumps to the first track in play
        // order. At position 0 nothing changes.
        int position = positionOf(currentIndex);
        if (position != 0 && !items.isEmpty()) {
            currentIndex = itemAt(position < 0 ? 0 : position - 1);
        }
    }

    /** Moves to the next track in play order; past the last only ALL_TRACKS wraps to the first. */
    public void advance(AdvanceReason reason) {
        // From -1 this gives position 0, the first track. On a 3-track list at position 2 it gives
        // 3, so the index changes only under ALL_TRACKS. The isEmpty check keeps itemAt(0) from
        // reading an empty order.
        int position = positionOf(currentIndex) + 1;
        if (position < items.size()) {
            currentIndex = itemAt(position);
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = itemAt(0);
        }
    }

    /** SHUFFLE: a new random play order starting at the current track; SEQUENTIAL: the original order. */
    public void shuffle() {
        // Builds order inside-out: step i puts i at a random slot j ≤ i and moves the previous
        // occupant to slot i. From i=0 with j=0, then i=1 with j=0, order becomes [1,0]. Because j
        // is i in SEQUENTIAL mode, every slot ends holding its own index, which is the identity.
        Random random = new Random();
        for (int i = 0; i < order.length; i++) {
            int j = playlistMode == PlaylistMode.SHUFFLE ? random.nextInt(i + 1) : i;
            order[i] = order[j];
            order[j] = i;
        }
        // The current track is swapped to the front so a new shuffle starts from it. With order
        // [2,0,1] and current 1 at position 2, order becomes [1,0,2].
        int position = positionOf(currentIndex);
        if (playlistMode == PlaylistMode.SHUFFLE && position > 0) {
            order[position] = order[0];
            order[0] = currentIndex;
        }
    }

    /**
     * Returns the first item for which isSameAs holds; later duplicates are never found.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A null uri fails the loop condition at once and yields -1.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same logical list: equal ids. */
    public boolean matches(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The same items in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        // Each side is walked in its own play order, so the same items shuffled differently do not
        // match.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int p = 0; p < size(); p++) {
            if (!items.get(itemAt(p)).isSameAs(other.items.get(other.itemAt(p)))) {
                return false;
            }
        }
        return true;
    }

    public boolean isSameObject(Object other) {
        return this == other;
    }

    /** Kept for its callers; there is no state to check. */
    public static void checkState() {
    }

    /**
     * Whether the files array names a remote playlist file (.m3u or .pls), which the managers
     * expand on their worker. The track-types words say nothing about it.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        // Only the files array is read; typesArrayRes is not used.
        for (String file : context.getResources().getStringArray(filesArrayRes)) {
            if (isPlaylistFile(file)) {
                return true;
            }
        }
        return false;
    }

    static boolean isPlaylistFile(String uri) {
        String path = uri == null ? "" : uri.replaceFirst("[?#].*", "").toLowerCase(Locale.US);
        return path.endsWith(".m3u") || path.endsWith(".pls");
    }

    private static String at(String[] column, int i) {
        // A missing column, or one shorter than the files, yields null for that row.
        return column != null && i < column.length ? column[i] : null;
    }

    private static String[] concat(String[] head, List<String> tail) {
        // A null head counts as empty, so the result is just the tail.
        String[] all = Arrays.copyOf(head == null ? new String[0] : head, (head == null ? 0 : head.length) + tail.size());
        for (int i = 0; i < tail.size(); i++) {
            all[all.length - tail.size() + i] = tail.get(i);
        }
        return all;
    }

    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads to end of stream and decodes the whole text as UTF-8 once, so multi-byte
        // characters split across buffers stay intact.
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }

    /** Builds a playlist from resource arrays or from track columns, expanding remote playlist files. */
    public static class PlaylistBuilder {
        /**
         * Matches lines like "File3=..." or "title3=..." in any case. Group 1 is the kind, 2 the
         * entry number and 3 the value.
         */
        private static final Pattern PLS_ENTRY = Pattern.compile("(?i)(file|title)(\\d+)=(.*)");
        /** Answers that are audio rather than a playlist file (an endless stream would never end). */
        private static final List<String> AUDIO_TYPES = Arrays.asList("audio/mpeg", "audio/aac", "audio/aacp", "audio/ogg");

        public String id;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String description, author, album, category, link, options, artworkUri;
        /** Tracks to start from; added tracks are appended. */
        public String[] files, titles, descriptions, trackTypes;
        private String title;
        /**
         * Volatile because the main thread reads these while a worker runs addTracks or build.
         */
        private volatile boolean started, running, cancelled, failed;

        /**
         * The context is not kept, so id and title stay null.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Appends the four string arrays as they are (no network). */
        public PlaylistBuilder withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            append(Arrays.asList(res.getStringArray(filesRes)), Arrays.asList(res.getStringArray(titlesRes)),
                    Arrays.asList(res.getStringArray(descriptionsRes)), Arrays.asList(res.getStringArray(typesRes)));
            return this;
        }

        /**
         * Appends the tracks, replacing each remote playlist file by the tracks it lists (blocking:
         * worker threads only). A file that cannot be read makes {@link #build} return null.
         */
        public PlaylistBuilder addTracks(String[] newFiles, String[] newTitles, String[] newDescriptions, String[] newTypes) {
            // Set first, so isPending turns false and isRunning true for the whole blocking call.
            started = running = true;
            List<String> f = new ArrayList<>(), t = new ArrayList<>(), d = new ArrayList<>(), y = new ArrayList<>();
            try {
                // Cancelling or a failed download stops the loop before the next file; later files
                // are dropped.
                for (int i = 0; i < newFiles.length && !cancelled && !failed; i++) {
                    List<String[]> entries = isPlaylistFile(newFiles[i])
                            ? expand(newFiles[i]) : Collections.singletonList(new String[] {newFiles[i], null});
                    for (String[] entry : entries) {
                        f.add(entry[0]);
                        // A title from the playlist file wins over the row's title. Every entry
                        // expanded from row i shares that row's description and type.
                        t.add(TextUtils.isEmpty(entry[1]) ? at(newTitles, i) : entry[1]);
                        d.add(at(newDescriptions, i));
                        y.add(at(newTypes, i));
                    }
                }
                // Runs even after a cancel or failure; build then returns null anyway.
                append(f, t, d, y);
            } finally {
                running = false;
            }
            return this;
        }

        /**
         * Each side column is first cut or padded with nulls to the current file count, so rows
         * stay aligned. With 3 files and 2 titles, titles becomes [t0, t1, null] before the new
         * titles follow. files is joined last because count must use its old length.
         */
        private void append(List<String> f, List<String> t, List<String> d, List<String> y) {
            int count = files == null ? 0 : files.length;
            titles = concat(Arrays.copyOf(titles == null ? new String[0] : titles, count), t);
            descriptions = concat(Arrays.copyOf(descriptions == null ? new String[0] : descriptions, count), d);
            trackTypes = concat(Arrays.copyOf(trackTypes == null ? new String[0] : trackTypes, count), y);
            files = concat(files, f);
        }

        /** Downloads a playlist file and returns its entries as {uri, title or null}. */
        private List<String[]> expand(String uri) {
            List<String[]> entries = new ArrayList<>();
            File temp = null;
            try {
                // The download target lives in the default temp directory and is deleted in the
                // finally below.
                temp = File.createTempFile("playlist", ".tmp");
                // The Accept header asks first for .m3u and .pls media types and allows any type
                // after them.
                HttpDownloader.download(uri, temp, "audio/x-mpegurl, audio/x-scpls, */*", AUDIO_TYPES, new HttpDownloader.ProgressListener() {
                    @Override
                    public int getBufferSize() {
                        return 8192;
                    }

                    @Override
                    public void setTotalBytes(long total) {
                    }

                    @Override
                    public boolean onProgress(long bytesSoFar) {
                        // Cancelling makes HttpDownloader return normally with its file deleted,
                        // which is why the cancelled check follows.
                        return cancelled;
                    }
                });
                if (!cancelled) {
                    String text;
                    try (InputStream in = new FileInputStream(temp)) {
                        // A byte-order mark would otherwise stick to the first line and break the
                        // [playlist] test and the first entry.
                        text = readText(in).replace("\uFEFF", "");
                    }
                    parse(text, uri, entries);
                }
            } catch (IOException e) {
                // Recording the failure both stops the addTracks loop and makes build return null.
                failed = true;
            } finally {
                if (temp != null) {
                    temp.delete();
                }
            }
            return entries;
        }

        /** Reads an .m3u (#EXTINF titles) or .pls ([playlist], FileN/TitleN) text. */
        private static void parse(String text, String base, List<String[]> entries) {
            // The format is chosen once from the start of the text; a file not starting with
            // "[playlist]" is read as .m3u.
            boolean pls = text.trim().toLowerCase(Locale.US).startsWith("[playlist]");
            // The TreeMap orders entries by number, so "File2" written before "File1" is still
            // emitted second.
            Map<Integer, String[]> numbered = new TreeMap<>();
            String pendingTitle = null;
            for (String raw : text.split("\r\n|\r|\n")) {
                String line = raw.trim();
                Matcher m = PLS_ENTRY.matcher(line);
                if (pls && m.matches()) {
                    int n = Integer.parseInt(m.group(2));
                    if (!numbered.containsKey(n)) {
                        numbered.put(n, new String[2]);
                    }
                    // A later line of the same kind and number overwrites the earlier value.
                    numbered.get(n)[m.group(1).equalsIgnoreCase("file") ? 0 : 1] = m.group(3).trim();
                } else if (!pls && line.startsWith("#EXTINF:")) {
                    // The title is the text after the first comma: "#EXTINF:-1,Artist - Song"
                    // gives "Artist - Song". It applies only to the next URI line, and is null
                    // when the line has no comma.
                    pendingTitle = line.indexOf(',') < 0 ? null : line.substring(line.indexOf(',') + 1).trim();
                } else if (!pls && !line.isEmpty() && !line.startsWith("#")) {
                    // Any non-comment line is taken as a track URI, resolved against the
                    // playlist's own URL.
                    entries.add(new String[] {resolve(base, line), pendingTitle});
                    pendingTitle = null;
                }
            }
            // Numbered entries with a title but no File line are skipped. In .m3u mode this map
            // stays empty.
            for (String[] entry : numbered.values()) {
                if (entry[0] != null) {
                    entries.add(new String[] {resolve(base, entry[0]), entry[1]});
                }
            }
        }

        private static String resolve(String base, String entry) {
            try {
                return new URL(new URL(base), entry).toString();
            } catch (MalformedURLException e) {
                // When the base or entry cannot form a URL, the entry text is kept as written.
                return entry;
            }
        }

        /** A new playlist from all fields (no current track); null once cancelled or failed. */
        public Playlist build() {
            started = running = true;
            try {
                if (cancelled || failed) {
                    return null;
                }
                List<AudioItem> tracks = new ArrayList<>();
                // With no files the playlist is built empty.
                for (int i = 0; files != null && i < files.length; i++) {
                    tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.TrackType.of(at(trackTypes, i))));
                }
                Playlist playlist = new Playlist(id, tracks);
                playlist.title = title;
                playlist.description = description;
                playlist.author = author;
                playlist.album = album;
                playlist.category = category;
                playlist.link = link;
                playlist.options = options;
                playlist.artworkUri = artworkUri;
                // The playlist keeps references to the builder's current arrays; a later append
                // swaps in new arrays and leaves these alone.
                playlist.files = files;
                playlist.titles = titles;
                playlist.descriptions = descriptions;
                playlist.trackTypes = trackTypes;
                playlist.repeatMode = repeatMode;
                playlist.playlistMode = playlistMode;
                playlist.ownerClassName = ownerClassName;
                // The constructor's order is the identity, so this is what randomizes a SHUFFLE
                // list. currentIndex is still -1, so no track is moved to the front.
                playlist.shuffle();
                return playlist;
            } finally {
                running = false;
            }
        }

        /** Called from the main thread: the worker stops between tracks. */
        public void cancel() {
            // addTracks checks the flag between files and, through onProgress, during each
            // download. build checks it before doing anything.
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * True only until addTracks or build first starts.
         */
        public boolean isPending() {
            return !started;
        }
    }

    /** Reads and writes a playlist as a JSON file in app-private storage. */
    public static class PlaylistLoader {
        /**
         * The loader's only stop mode.
         */
        public enum StopMode { CANCEL }

        /** Set to CANCEL from the main thread: load and save stop at their next step. */
        public volatile StopMode stopMode;
        /** Epoch ms of the save. */
        public long timestamp;
        private Playlist playlist;
        private volatile boolean loading, saving, cancelled, failed;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Latches: once CANCEL is seen, cancelled stays true even if stopMode is cleared later.
         */
        private boolean stopped() {
            cancelled |= stopMode == StopMode.CANCEL;
            return cancelled;
        }

        /** Reads the file; FileNotFoundException when absent, IOException on any other failure. */
        public void load(Context context, String fileName) throws IOException {
            // failed is reset, so hasFailed reflects only this call.
            loading = true;
            failed = false;
            try {
                String text;
                try (InputStream in = context.openFileInput(fileName)) {
                    text = readText(in);
                }
                // Checked only after the read. A cancelled load returns without throwing and
                // leaves playlist as it was.
                if (stopped()) {
                    return;
                }
                JSONObject json = new JSONObject(text);
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // Missing optional fields become null. A missing "type" throws JSONException
                    // and an unknown name throws IllegalArgumentException; both are turned into
                    // IOException below.
                    AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                            track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }
                Playlist p = new Playlist(json.optString("id", null), items);
                p.title = json.optString("title", null);
                p.ownerClassName = json.optString("ownerClassName", null);
                p.description = json.optString("description", null);
                p.author = json.optString("author", null);
                p.album = json.optString("album", null);
                p.category = json.optString("category", null);
                p.link = json.optString("link", null);
                p.options = json.optString("options", null);
                p.artworkUri = json.optString("artworkUri", null);
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
                p.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
                // An index outside the loaded items is ignored, leaving no current track.
                p.setCurrentIndex(json.getInt("currentIndex"));
                // Runs after the current index is set, so a SHUFFLE list starts its new order at
                // the current track. The play order itself is not stored, so each load makes a
                // fresh one.
                p.shuffle();
                // timestamp and playlist change only after every field has parsed, so a failed
                // load keeps the previous values.
                timestamp = json.getLong("timestamp");
                playlist = p;
            } catch (IOException e) {
                failed = true;
                throw e;
            } catch (JSONException | IllegalArgumentException e) {
                failed = true;
                throw new IOException("Unreadable playlist file " + fileName, e);
            } finally {
                loading = false;
            }
        }

        /** Writes the playlist through a temporary file and sets {@link #timestamp} to now. */
        public void save(Context context, String fileName) throws IOException {
            saving = true;
            failed = false;
            try {
                // The time is taken before writing, but stored in timestamp only after the rename
                // succeeds.
                long now = System.currentTimeMillis();
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                JSONObject json = new JSONObject().put("timestamp", now).put("id", playlist.id)
                        .put("title", playlist.title).put("ownerClassName", playlist.ownerClassName)
                        .put("description", playlist.description).put("author", playlist.author)
                        .put("album", playlist.album).put("category", playlist.category).put("link", playlist.link)
                        .put("options", playlist.options).put("artworkUri", playlist.artworkUri)
                        .put("currentIndex", playlist.currentIndex).put("repeatMode", playlist.repeatMode.name())
                        .put("playlistMode", playlist.playlistMode.name()).put("playerState", playlist.playerState.name())
                        .put("tracks", tracks);
                // Checked before any file is touched; InterruptedIOException is an IOException, so
                // it also marks the save failed.
                if (stopped()) {
                    throw new InterruptedIOException("Saving " + fileName + " was cancelled");
                }
                String temp = fileName + ".tmp";
                // The real file is replaced only by the rename below, so a write that fails here
                // leaves it as it was.
                try (OutputStream out = context.openFileOutput(temp, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                // On a failed rename the .tmp file remains and the save throws.
                if (!context.getFileStreamPath(temp).renameTo(context.getFileStreamPath(fileName))) {
                    throw new IOException("Could not write " + fileName);
                }
                timestamp = now;
            } catch (IOException e) {
                failed = true;
                throw e;
            } catch (JSONException e) {
                failed = true;
                throw new IOException("Could not write " + fileName, e);
            } finally {
                saving = false;
            }
        }

        /** The playlist read by {@link #load}. */
        public Playlist getPlaylist(Context context) {
            // The context is not used. This returns the playlist from the constructor, or null
            // until a load succeeds.
            return playlist;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** The last load or save threw. */
        public boolean hasFailed() {
            return failed;
        }

        public boolean isLoading() {
            return loading;
        }

        public boolean isSaving() {
            return saving;
        }
    }
}
