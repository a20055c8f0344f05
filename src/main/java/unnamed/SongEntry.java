/*
 * Holds one song's identity and metadata and converts it to and from a JSONObject, using the same
 * keys in both directions.
 */
package unnamed;

import org.json.JSONObject;

public final class SongEntry {
    public String sha = "";
    public String quality = null;
    public String qualityAlt = null;
    public boolean unsure = false;
    public String path = null;
    public String title = "";
    public String singer = "";
    public String key = "";
    public String id = "";
    public String src;

    /**
     * id, title, singer, key and sha are written on every call. src, q, qa and path are written
     * only when non-null, and unsure only when true.
     */
    public final JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", this.id).put("title", this.title).put("singer", this.singer);
            json.put("key", this.key).put("sha", this.sha);
            String str = this.src;
            if (str != null) {
                json.put("src", str);
            }
            String str2 = this.quality;
            if (str2 != null) {
                json.put("q", str2);
            }
            String str3 = this.qualityAlt;
            if (str3 != null) {
                json.put("qa", str3);
            }
            if (this.unsure) {
                json.put("unsure", true);
            }
            String str4 = this.path;
            if (str4 != null) {
                json.put("path", str4);
            }
        } catch (Exception e) {
        }
        return json;
    }

    public static SongEntry fromJson(JSONObject o) {
        SongEntry s = new SongEntry();
        // Plain fields default to empty strings so that a sparse object still gives non-null
        // values.
        s.id = o.optString("id", "");
        s.title = o.optString("title", "");
        s.singer = o.optString("singer", "");
        s.key = o.optString("key", "");
        s.sha = o.optString("sha", "");
        // isNull is true for both a missing key and an explicit JSON null, so either gives null
        // here; an absent unsure reads as false.
        s.src = o.isNull("src") ? null : o.optString("src", null);
        s.quality = o.isNull("q") ? null : o.optString("q", null);
        s.qualityAlt = o.isNull("qa") ? null : o.optString("qa", null);
        s.unsure = o.optBoolean("unsure", false);
        s.path = o.isNull("path") ? null : o.optString("path", null);
        return s;
    }
}
