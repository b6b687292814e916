/*
 * Writes a playlist to one private JSON file and rebuilds a Playlist from such a file. The file
 * holds the list's fields, its tracks in array order, and its play order as positions in that
 * track list. A state field tracks each load or save. It can be set to CANCELLED from another
 * thread to stop a load between lines. After a load succeeds, toPlaylist returns the rebuilt list
 * and lastRefreshed holds its creation time.
 */
package fr.evdaro.ayatalkursi;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Saves a playlist as JSON in a private file of the app and reads it back. The time stored is the
 * list's creation time, so the age of a file counts from the last build of its list.
 */
public final class PlaylistFileStore {
    /** Set to CANCELLED from the main thread while a load runs on a worker thread. */
    volatile TaskState state = TaskState.PENDING;
    /** Creation time of the loaded list, in epoch milliseconds. */
    long lastRefreshed;
    /**
     * Holds the list to save, or the list rebuilt by the last successful load. A store made with
     * the no-argument constructor keeps it null until a load succeeds.
     */
    private Playlist playlist;

    public PlaylistFileStore() {
    }

    public PlaylistFileStore(Playlist playlist) {
        this.playlist = playlist;
    }

    public boolean isPending() {
        return this.state == TaskState.PENDING;
    }

    public boolean isRunning() {
        return this.state == TaskState.RUNNING;
    }

    public boolean isCancelled() {
        return this.state == TaskState.CANCELLED;
    }

    public boolean hasFailed() {
        return this.state == TaskState.FAILED;
    }

    /**
     * The context is not used. Returns whatever list the store holds, which may be null.
     */
    public Playlist toPlaylist(Context context) {
        return this.playlist;
    }

    /**
     * Throws FileNotFoundException when there is no file; a file that does not parse leaves
     * hasFailed() true.
     */
    public void load(Context context, String fileName) throws IOException {
        StringBuilder text = new StringBuilder();
        // The file is opened before the state changes, so a missing file throws while the state is
        // still PENDING.
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"));
        // Only PENDING moves to RUNNING, so a cancel made before the load began is not
        // overwritten.
        if (this.state == TaskState.PENDING) {
            this.state = TaskState.RUNNING;
        }
        try {
            String line;
            // Cancel is checked before each line. Dropping the line breaks is harmless, since JSON
            // needs none outside strings and cannot hold a raw one inside a string.
            while (!isCancelled() && (line = reader.readLine()) != null) {
                text.append(line);
            }
        } finally {
            reader.close();
        }
        // A cancelled load returns without parsing. The state stays CANCELLED and the held list is
        // unchanged.
        if (isCancelled()) {
            return;
        }
        try {
            JSONObject json = new JSONObject(text.toString());
            Playlist p = new Playlist();
            // Save omits null text fields, because put with a null value removes the key.
            // optString with a null fallback brings them back as null.
            p.id = json.optString("id", null);
            p.name = json.optString("name", null);
            p.description = json.optString("description", null);
            p.artwork = json.optString("artwork", null);
            p.category = json.optString("category", null);
            p.language = json.optString("language", null);
            p.folder = json.optString("folder", null);
            p.owner = json.optString("owner", null);
            // The time, modes, current index and both arrays are required. A missing key throws
            // JSONException, which sets FAILED below.
            p.created = json.getLong("created");
            p.loadMode = LoadMode.valueOf(json.getString("loadMode"));
            p.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.currentIndex = json.getInt("currentIndex");
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject t = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(t.optString("uri", null), t.optString("title", null), t.optString("details", null), t.optString("type", null));
                item.artist = t.optString("artist", null);
                item.album = t.optString("album", null);
                item.year = t.optString("year", null);
                // Tracks go only into sequence here. Items is built from the order array next, so
                // both lists share the same AudioItem objects.
                p.sequence.add(item);
            }
            // The play order, as positions in the order of the arrays.
            JSONArray order = json.getJSONArray("order");
            for (int i = 0; i < order.length(); i++) {
                // Each position picks an item from sequence, e.g. order [2,0,1] over tracks A,B,C
                // gives the play order C,A,B.
                p.items.add(p.sequence.get(order.getInt(i)));
            }
            // The held list changes only after the whole file has parsed, so a failed load keeps
            // the previous list.
            this.playlist = p;
            // This is the build time saved in the file, not the time of this load.
            this.lastRefreshed = p.created;
            this.state = TaskState.FINISHED;
        } catch (JSONException e) {
            e.printStackTrace();
            // A parse error is reported only through the state; load itself returns normally.
            this.state = TaskState.FAILED;
        }
    }

    /**
     * Needs a held playlist. The JSON is built before the file is opened, so a JSON error is
     * rethrown as IOException and leaves any existing file untouched.
     */
    public void save(Context context, String fileName) throws IOException {
        Playlist p = this.playlist;
        JSONObject json = new JSONObject();
        // Unlike load, save sets RUNNING whatever the earlier state, so it also replaces CANCELLED
        // or FAILED.
        this.state = TaskState.RUNNING;
        try {
            json.put("id", p.id);
            json.put("name", p.name);
            json.put("description", p.description);
            json.put("artwork", p.artwork);
            json.put("category", p.category);
            json.put("language", p.language);
            json.put("folder", p.folder);
            json.put("owner", p.owner);
            json.put("created", p.created);
            json.put("loadMode", p.loadMode.name());
            json.put("playlistMode", p.playlistMode.name());
            json.put("repeatMode", p.repeatMode.name());
            json.put("currentIndex", p.currentIndex);
            JSONArray tracks = new JSONArray();
            // Tracks are written in array order from sequence, so a reloaded list can still go
            // back to SEQUENTIAL order.
            for (AudioItem item : p.sequence) {
                JSONObject t = new JSONObject();
                t.put("uri", item.uri);
                t.put("title", item.title);
                t.put("details", item.details);
                t.put("type", item.type);
                t.put("artist", item.artist);
                t.put("album", item.album);
                t.put("year", item.year);
                tracks.put(t);
            }
            json.put("tracks", tracks);
            JSONArray order = new JSONArray();
            for (AudioItem item : p.items) {
                // Each item is stored as its position in sequence, e.g. play order C,A,B over
                // tracks A,B,C stores [2,0,1].
                order.put(p.sequence.indexOf(item));
            }
            json.put("order", order);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces any file of that name and keeps it readable only by this app.
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            // Written as UTF-8 bytes, matching the charset load reads with.
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
        // FINISHED is set only after the write and close succeed; an IOException leaves the state
        // RUNNING.
        this.state = TaskState.FINISHED;
    }
}
