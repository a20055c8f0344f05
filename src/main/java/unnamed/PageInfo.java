/*
 * Holds a score reference (sha, source, path, title) and converts it to and from JSON. Absent or
 * explicit-null keys become null, and toJson writes only non-null fields, so a round trip keeps
 * nulls as absent keys; source is stored under the key "src".
 */
package unnamed;

import org.json.JSONObject;

public final class PageInfo {
    public String sha;
    public String source;
    public String path;
    public String title = "";
    /** The folder or source line shown under the title in search results; not saved. */
    public String subtitle;

    public static PageInfo fromJson(JSONObject o) {
        PageInfo p = new PageInfo();
        p.sha = o.isNull("sha") ? null : o.optString("sha", null);
        p.source = o.isNull("src") ? null : o.optString("src", null);
        p.path = o.isNull("path") ? null : o.optString("path", null);
        p.title = o.optString("title", "");
        return p;
    }

    /**
     * Falls back from path to sha to title, returning the first that is non-null.
     */
    public final String getDisplayName() {
        if (this.path != null) return this.path;
        if (this.sha != null) return this.sha;
        return this.title;
    }

    public final JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("title", this.title);
            if (this.sha != null) o.put("sha", this.sha);
            if (this.source != null) o.put("src", this.source);
            if (this.path != null) o.put("path", this.path);
        } catch (Exception ignored) {
        }
        return o;
    }

    public PageInfo() {
    }

    public PageInfo(String title, String path) {
        this.title = title;
        this.path = path;
    }
}
