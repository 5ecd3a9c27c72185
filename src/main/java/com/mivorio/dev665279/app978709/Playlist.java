/*
 * Keeps an ordered list of AudioItem tracks, a current index, and the shuffle and repeat modes
 * that next and previous use to move through it. Builder makes a playlist from parallel resource
 * arrays. PlaylistLoader writes a playlist to a JSON file in private storage and restores it,
 * using open then readPlaylist. PlaylistExpander runs on a worker thread and fetches remote M3U or
 * PLS lists over HTTP, putting their entries in place of each list. Loader and expander each hold
 * a volatile state that the main thread can set to CANCELLED, and both read streams with readAll.
 */
package com.mivorio.dev665279.app978709;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks of one radio screen (its id is the screen's class name) with a current index and
 * the shuffle and repeat modes that {@link #next(AdvanceType)} follows.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum CoverMode { AUTOMATIC }

    /** MANUAL: the user asked for the next track; AUTOMATIC: the current track has ended. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    /**
     * One Random is shared by every playlist, for shuffle picks only.
     */
    private static final Random random = new Random();

    public String id;
    public String title;
    public String description;
    public String author;
    public String artworkUrl;
    public String copyright;
    /** The assets folder that ASSET items are in. */
    public String folder;
    public CoverMode coverMode = CoverMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State playerState = AudioService.State.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current track; getCurrentItem then returns null through getItem's range check.
     */
    private int currentIndex = -1;

    /** Nothing needs setting up before playlists are compared. */
    public static void ensureLoaded() {
    }

    /** True when a track type names a remote playlist, which must be expanded. */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        // valueOf trims nothing itself and throws IllegalArgumentException for a type name that is
        // not an AudioItem.Type constant, so the name must match a constant after trimming.
        for (String type : context.getResources().getStringArray(typesArrayId)) {
            if (AudioItem.Type.valueOf(type.trim()).isPlaylist()) {
                return true;
            }
        }
        return false;
    }

    /** The same logical list: another instance of it counts. */
    public boolean isSame(Playlist other) {
        // A null id never matches, not even when other is this same instance.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isIdentical(Object other) {
        // Identity only: a reloaded copy of the same list is isSame but not isIdentical.
        return this == other;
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

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // Also false while currentIndex is -1 or past the end after the list changed.
        return index == currentIndex && isValidIndex(index);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        // A null uri returns -1 without scanning; with duplicate uris the first index wins.
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track: the same one when an ended track repeats, a random other one when
     * shuffling, else the following one. Past the end of the list a MANUAL move and ALL_TRACKS
     * start again at the first track; otherwise the index stays and false is returned.
     */
    public boolean next(AdvanceType advanceType) {
        int size = items.size();
        if (size == 0) {
            return false;
        }
        // Under ONE_TRACK only an ended track repeats and the index is left unchanged; a MANUAL
        // move still advances as usual.
        if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // From -1 this starts at 0, so the first next on a fresh list selects the first track.
        int index = currentIndex + 1;
        // Shuffle needs at least two tracks to pick a different one; with one track the sequential
        // path runs and reaches the end test below.
        if (shuffleMode == ShuffleMode.SHUFFLE && size > 1) {
            // The loop ends because size > 1 leaves some other index. If currentIndex is -1 or out
            // of range, the first draw is kept.
            do {
                index = random.nextInt(size);
            } while (index == currentIndex);
        }
        // Shuffled indexes are always below size, so only the sequential step reaches this branch.
        // Example: size 3, index 2, so index is 3. AUTOMATIC with OFF or ONE_TRACK returns false
        // and stays on 2; MANUAL or ALL_TRACKS goes to 0.
        if (index >= size) {
            if (advanceType == AdvanceType.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            index = 0;
        }
        currentIndex = index;
        return true;
    }

    public void previous() {
        if (items.size() > 0) {
            // Wraps backward: with size 4, index 0 or -1 becomes 3. Shuffle and repeat are not
            // consulted.
            currentIndex = currentIndex > 0 ? currentIndex - 1 : items.size() - 1;
        }
    }

    /**
     * Trims before valueOf. An unknown name throws IllegalArgumentException, and a types array
     * shorter than i throws ArrayIndexOutOfBoundsException.
     */
    private static AudioItem.Type typeAt(String[] types, int i) {
        return AudioItem.Type.valueOf(types[i].trim());
    }

    /**
     * Missing trailing entries become null rather than throwing, so titles and descriptions may be
     * shorter than files.
     */
    private static String at(String[] values, int i) {
        return values != null && i < values.length ? values[i] : null;
    }

    /** Builds a playlist from the four parallel string arrays, with no network. */
    public static class Builder {
        /**
         * Copied onto the playlist by build; title and the other text fields stay null and the
         * current index stays -1.
         */
        public String id;
        public String directory;
        public CoverMode coverMode = CoverMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public Builder(Context context) {
        }

        public Builder addTracks(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesId);
            String[] titles = resources.getStringArray(titlesId);
            String[] descriptions = resources.getStringArray(descriptionsId);
            String[] types = resources.getStringArray(typesId);
            // The files array sets the count; types must have at least as many entries, because
            // typeAt does not bounds-check.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), typeAt(types, i)));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.folder = directory;
            playlist.coverMode = coverMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The references are copied into the new playlist's own list, so tracks added to the
            // builder afterwards do not reach an already built playlist.
            playlist.items.addAll(items);
            return playlist;
        }
    }

    /** Writes a playlist to, and reads it from, a JSON file in the app's private files. */
    public static class PlaylistLoader {

        /**
         * PENDING until open or save runs; the worker sets RUNNING, DONE or FAILED, and the main
         * thread may set CANCELLED.
         */
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from the main thread while the worker reads. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved (System.currentTimeMillis), known after open. */
        public long savedAtMillis;
        private final Playlist playlist;
        /**
         * Set by open and read by readPlaylist, so readPlaylist needs a successful open first, or
         * it fails on a null json.
         */
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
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

        private void setState(LoaderState newState) {
            // Once CANCELLED, later RUNNING, DONE or FAILED writes are dropped, so a cancel made
            // on the main thread stays visible to it.
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        /** Reads the file and the time it was saved; a missing file throws FileNotFoundException. */
        public void open(Context context, String filename) throws IOException {
            // If openFileInput throws, the exception passes straight out and the state stays
            // RUNNING.
            setState(LoaderState.RUNNING);
            InputStream in = context.openFileInput(filename);
            try {
                // The whole file is read into memory and decoded as UTF-8, matching save. A
                // missing savedAt throws JSONException, which becomes an IOException with state
                // FAILED.
                json = new JSONObject(new String(readAll(in), "UTF-8"));
                savedAtMillis = json.getLong("savedAt");
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException(e);
            } finally {
                in.close();
            }
        }

        public Playlist readPlaylist(Context context) throws IOException {
            try {
                JSONObject object = json.getJSONObject("playlist");
                Playlist result = new Playlist();
                // org.json's put drops a key whose value is null, so a field that was null when
                // saved is absent here and comes back as null through optString's fallback.
                result.id = object.optString("id", null);
                result.title = object.optString("title", null);
                result.description = object.optString("description", null);
                result.author = object.optString("author", null);
                result.artworkUrl = object.optString("artworkUrl", null);
                result.copyright = object.optString("copyright", null);
                result.folder = object.optString("folder", null);
                // These keys are required: a missing key throws JSONException and an unknown enum
                // name throws IllegalArgumentException. Both end in the catch below, which sets
                // FAILED and rethrows as IOException.
                result.coverMode = CoverMode.valueOf(object.getString("coverMode"));
                result.shuffleMode = ShuffleMode.valueOf(object.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(object.getString("repeatMode"));
                // Restored without a range check; the index accessors return null or false for an
                // out-of-range value.
                result.currentIndex = object.getInt("currentIndex");
                JSONArray array = object.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject entry = array.getJSONObject(i);
                    AudioItem item = new AudioItem(entry.optString("uri", null), entry.optString("title", null),
                            entry.optString("description", null), AudioItem.Type.valueOf(entry.getString("type")));
                    item.artist = entry.optString("artist", null);
                    item.album = entry.optString("album", null);
                    item.year = entry.optString("year", null);
                    result.items.add(item);
                }
                setState(LoaderState.DONE);
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                setState(LoaderState.FAILED);
                throw new IOException(e);
            }
        }

        /** Writes the playlist, stamped with the current time, to a temporary file, then renames it. */
        public void save(Context context, String filename) throws IOException {
            // The temporary name sits beside the target in the files folder, so the final step is
            // a rename within one folder.
            setState(LoaderState.RUNNING);
            File file = new File(context.getFilesDir(), filename);
            File temp = new File(context.getFilesDir(), filename + ".tmp");
            OutputStream out = new FileOutputStream(temp);
            try {
                // If serialising or writing throws, the method leaves before the rename, so the
                // previously saved file is left as it was.
                out.write(toJson(playlist).toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException(e);
            } finally {
                out.close();
            }
            // File.renameTo reports failure by returning false, not by throwing, so the result is
            // checked here.
            if (!temp.renameTo(file)) {
                setState(LoaderState.FAILED);
                throw new IOException("cannot rename " + temp + " to " + file);
            }
            setState(LoaderState.DONE);
        }

        /**
         * Builds the file's top level: version, savedAt stamped at the moment of the call, and the
         * playlist nested under "playlist", which is the key readPlaylist reads and the level
         * where open finds savedAt.
         */
        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject object = new JSONObject();
            object.put("id", playlist.id);
            object.put("title", playlist.title);
            object.put("description", playlist.description);
            object.put("author", playlist.author);
            object.put("artworkUrl", playlist.artworkUrl);
            object.put("copyright", playlist.copyright);
            object.put("folder", playlist.folder);
            object.put("coverMode", playlist.coverMode.name());
            object.put("shuffleMode", playlist.shuffleMode.name());
            object.put("repeatMode", playlist.repeatMode.name());
            // Saving the index lets a restored list resume on the same track.
            object.put("currentIndex", playlist.currentIndex);
            JSONArray array = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject entry = new JSONObject();
                entry.put("uri", item.uri);
                entry.put("type", item.type.name());
                entry.put("title", item.title);
                entry.put("description", item.description);
                entry.put("artist", item.artist);
                entry.put("album", item.album);
                entry.put("year", item.year);
                array.put(entry);
            }
            object.put("items", array);
            JSONObject file = new JSONObject();
            file.put("version", 1);
            file.put("savedAt", System.currentTimeMillis());
            file.put("playlist", object);
            return file;
        }
    }

    /**
     * Builds a playlist on a worker thread, putting in place of each remote playlist (M3U or PLS)
     * the entries that it lists, fetched over HTTP.
     */
    public static class PlaylistExpander {
        /** A line of a PLS file: File1=..., Title1=... or Length1=... */
        private static final Pattern PLS_LINE = Pattern.compile("(?i)(file|title|length)(\\d+)=(.*)");

        /**
         * Copied onto the built playlist; set them before build, because the constructor takes
         * only id and title.
         */
        public String description;
        public String author;
        public String artworkUrl;
        public String copyright;
        private final String id;
        private final String title;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile because cancel runs on the main thread while addTracks runs on the worker.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        /**
         * Holds the fetch in progress so that cancel can disconnect it from another thread; it is
         * null between fetches.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        /** Called from the main thread: stops the expansion and breaks off a running fetch. */
        public void cancel() {
            // Setting the state first stops the row loop. Disconnecting makes a blocked read
            // throw, and that error is then ignored because isCancelled is already true.
            state = PlaylistLoader.LoaderState.CANCELLED;
            HttpURLConnection running = connection;
            if (running != null) {
                running.disconnect();
            }
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only the first call does work; any later call returns without adding tracks.
            if (state != PlaylistLoader.LoaderState.PENDING) {
                return this;
            }
            state = PlaylistLoader.LoaderState.RUNNING;
            try {
                // Cancellation is checked between rows; a fetch already in progress is cut short
                // by cancel's disconnect.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.Type type = typeAt(trackTypes, i);
                    if (type.isPlaylist()) {
                        expand(files[i], type, at(titles, i), at(descriptions, i));
                    } else {
                        items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                    }
                }
                if (!isCancelled()) {
                    state = PlaylistLoader.LoaderState.DONE;
                }
            } catch (IOException | RuntimeException e) {
                if (!isCancelled()) {
                    e.printStackTrace();
                    state = PlaylistLoader.LoaderState.FAILED;
                }
            }
            return this;
        }

        /** Null when the expansion failed or was cancelled. */
        public Playlist build() {
            // A PENDING or RUNNING expander still builds, with whatever rows it has collected so
            // far.
            if (state == PlaylistLoader.LoaderState.FAILED || isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.artworkUrl = artworkUrl;
            playlist.copyright = copyright;
            // folder, modes and current index keep their defaults: no folder, sequential play,
            // repeat off and index -1.
            playlist.items.addAll(items);
            return playlist;
        }

        /**
         * Adds the entries of the playlist file at url. An entry with a positive length is a file,
         * any other a live stream; an entry without a title gets the title of the list's row.
         */
        private void expand(String url, AudioItem.Type type, String rowTitle, String rowDescription) throws IOException {
            // base is also used below to resolve relative M3U entries.
            URL base = new URL(url);
            HttpURLConnection http = (HttpURLConnection) base.openConnection();
            connection = http;
            http.setConnectTimeout(15000);
            http.setReadTimeout(15000);
            String text;
            try {
                // Any response other than 200 fails this row and so the whole expansion.
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(url + ": HTTP " + http.getResponseCode());
                }
                text = new String(readAll(http.getInputStream()), "UTF-8");
            } finally {
                // Runs on success, error and cancel alike; clearing connection stops a later
                // cancel from touching a finished fetch.
                http.disconnect();
                connection = null;
            }
            // Each entry: {uri, title, length}, in the order the file gives them.
            TreeMap<Integer, String[]> entries = new TreeMap<Integer, String[]>();
            // entries maps an entry number to {uri, title, length}, and pending gathers an M3U
            // #EXTINF length and title until the next URL line closes the entry. The TreeMap keeps
            // entry numbers in numeric order, so PLS File10 comes after File2, and Title1 written
            // before File1 still joins the same entry.
            String[] pending = new String[3];
            BufferedReader reader = new BufferedReader(new StringReader(text));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                line = line.trim();
                Matcher pls = PLS_LINE.matcher(line);
                // Any playlist type other than PLS is read as M3U.
                if (type == AudioItem.Type.PLS_PLAYLIST) {
                    if (pls.matches()) {
                        // An entry number too large for int throws NumberFormatException, which
                        // fails the expansion.
                        Integer n = Integer.valueOf(pls.group(2));
                        if (!entries.containsKey(n)) {
                            entries.put(n, new String[3]);
                        }
                        String key = pls.group(1).toLowerCase();
                        // Slot 0 holds the uri, 1 the title and 2 the length; a repeated key
                        // overwrites the earlier value. PLS uris are used as written and are not
                        // resolved against base.
                        entries.get(n)[key.equals("file") ? 0 : key.equals("title") ? 1 : 2] = pls.group(3).trim();
                    }
                } else if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // "#EXTINF:123,Song" gives length "123" and title "Song"; "#EXTINF:-1,Radio"
                    // gives "-1". With no comma, the rest of the line is the length and the title
                    // is null.
                    pending[2] = line.substring(8, comma > 0 ? comma : line.length()).trim();
                    pending[1] = comma > 0 ? line.substring(comma + 1).trim() : null;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    pending[0] = new URL(base, line).toString();
                    // Keys 0, 1, 2 and so on keep the M3U entries in file order.
                    entries.put(entries.size(), pending);
                    pending = new String[3];
                }
            }
            int added = 0;
            for (String[] entry : entries.values()) {
                // A PLS number that has a Title or Length but no File line is skipped.
                if (entry[0] == null || entry[0].length() == 0) {
                    continue;
                }
                // Only plain digits above zero mark a file, so "-1", "0" or a missing length gives
                // a live stream. More digits than a long can hold make parseLong throw.
                boolean file = entry[2] != null && entry[2].matches("\\d+") && Long.parseLong(entry[2]) > 0;
                // Every entry takes the row's description; the row's title is used only when the
                // entry has none.
                String entryTitle = entry[1] != null && entry[1].length() > 0 ? entry[1] : rowTitle;
                items.add(new AudioItem(entry[0], entryTitle, rowDescription,
                        file ? AudioItem.Type.REMOTE_FILE : AudioItem.Type.LIVE_STREAM));
                added++;
            }
            // A list that yields no playable entry is treated as a failure rather than adding
            // nothing.
            if (added == 0) {
                throw new IOException(url + ": no entries");
            }
        }
    }

    /**
     * Reads in 8 KiB chunks until end of stream; closing the stream is left to the caller.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
            bytes.write(buffer, 0, count);
        }
        return bytes.toByteArray();
    }
}
