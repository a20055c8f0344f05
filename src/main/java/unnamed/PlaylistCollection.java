/*
 * Builds a playlist collection from JSON leniently: a missing version becomes 0, a missing lists
 * array yields an empty collection, and non-object entries in lists or songs are skipped. Each
 * list gets id and title (defaulting to empty), songs parsed by SongEntry.fromJson, and missing
 * entries read as strings.
 */
package unnamed;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PlaylistCollection {
	public final ArrayList<PlaylistData> lists;
	public long version;

	public PlaylistCollection() {
		this.lists = new ArrayList<>();
	}

	public static PlaylistCollection fromJson(JSONObject o) {
		PlaylistCollection qc = new PlaylistCollection();
		qc.version = o.optLong("version", 0);
		JSONArray ar = o.optJSONArray("lists");
		if (ar == null) return qc;
		for (int i = 0; i < ar.length(); i++) {
			JSONObject qo = ar.optJSONObject(i);
			if (qo == null) continue;
			PlaylistData q = new PlaylistData();
			q.id = qo.optString("id", "");
			q.title = qo.optString("title", "");
			JSONArray sa = qo.optJSONArray("songs");
			if (sa != null) {
				for (int j = 0; j < sa.length(); j++) {
					JSONObject s = sa.optJSONObject(j);
					if (s != null) q.songs.add( SongEntry.fromJson(s));
				}
			}
			JSONArray ma = qo.optJSONArray("missing");
			if (ma != null) {
				for (int j = 0; j < ma.length(); j++) {
					q.missing.add(ma.optString(j));
				}
			}
			qc.lists.add(q);
		}
		return qc;
	}
}
