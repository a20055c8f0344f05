/*
 * Holds a playlist's id, title, songs and missing entries, and serializes them to a JSONObject.
 */
package unnamed;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PlaylistData {
    public String id = "";
    public String title = "";
    public final ArrayList<SongEntry> songs = new ArrayList<>();
    public final ArrayList<String> missing = new ArrayList<>();

    /**
     * Songs are written in list order, and missing is added only when it is non-empty. Any
     * exception leaves the object as it was filled so far.
     */
    public final JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", this.id).put("title", this.title);
            JSONArray songArr = new JSONArray();
            for (SongEntry song : (ArrayList<SongEntry>) this.songs) {
                songArr.put(song.toJson());
            }
            json.put("songs", songArr);
            if (!this.missing.isEmpty()) {
                json.put("missing", new JSONArray(this.missing));
            }
        } catch (Exception e) {
        }
        return json;
    }
}
