/*
 * Holds the score reader's state: the selected playlist, the song and page within it, an optional
 * temporary score opened outside any list, and a list of recently viewed scores. Playlists are
 * stored in lists.json under the given directory. Per-list positions, the recents and the last
 * temporary score are stored as JSON strings in UiStyle.prefs. PDFs are looked up in a pdf
 * subdirectory by content hash. Navigation methods change the list indices, or tempPage while a
 * temporary score is open, and then call onStateChanged, which records recents, saves the temp
 * score and notifies changeCallback and the listeners.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ScoreSession {
    /**
     * Direction of the last page move: 1 forward, -1 back, 0 after a jump such as selecting a
     * list, a song or a temp score.
     */
    public int scrollDirection;
    /**
     * When true, onStateChanged skips recording a recent entry but still saves the temp score and
     * notifies callbacks.
     */
    public boolean suppressUpdates;

    /**
     * Set by the constructor, so it refers to the most recently created session.
     */
    public static ScoreSession instance;
    public final File pdfDir;
    public final File listsFile;

    public PlaylistCollection listStore = new PlaylistCollection();
    public String listId;
    /**
     * listIndex is the song position in currentList and pageIndex the page within that song;
     * clampIndices pulls them back into range.
     */
    public int listIndex, pageIndex;
    public int tempPage;
    public String incomingId;
    /**
     * Non-null while a temporary score is open; paging then moves tempPage and leaves listIndex
     * and pageIndex alone.
     */
    public SongEntry tempSong;
    public PageInfo tempHit;
    public final ArrayList<Runnable> listeners = new ArrayList<>();
    /**
     * Last page seen per song id, used by goToSong to reopen a song where it was left; held only
     * in memory.
     */
    public final HashMap<String, Integer> pagePositions = new HashMap<>();
    /**
     * Newest first, at most 50 entries and one per PDF hash, as enforced in onStateChanged.
     */
    public final ArrayList<SongRecord> recentScores = new ArrayList<>();
    /**
     * Key of the last recorded state; a new recent entry is added only when this key changes.
     */
    public String lastState = "";

    /**
     * Lowercase hex, two characters per digest byte, so 64 characters; an empty string if the
     * digest cannot be obtained.
     */
    public static String sha256(byte[] bytes) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            StringBuilder builder = new StringBuilder();
            for (byte value : digest.digest(bytes)) builder.append(String.format("%02x", value));
            return builder.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Creates parent directories and overwrites the file; any write error is swallowed, so callers
     * get no failure signal.
     */
    public static void writeFile(File file, byte[] bytes) {
        file.getParentFile().mkdirs();
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(bytes);
        } catch (Throwable ignored) {
        }
    }

    public static int indexOfSong(PlaylistData list, String songId) {
        for (int index = 0; index < list.songs.size(); index++)
            if (list.songs.get(index).id.equals(songId)) return index;
        return -1;
    }

    /**
     * The suffix is a random number from 100 to 999, so it is always three digits: prefix "s" at
     * 12345 ms with 523 gives "s12345523".
     */
    public static String generateId(String prefix) {
        return prefix + System.currentTimeMillis() + (100 + (int) (Math.random() * 900));
    }

    /**
     * Reads the [listIndex, pageIndex] pair stored for listId under "positions"; a missing,
     * malformed or wrong-length entry yields [0, 0].
     */
    public static int[] loadPosition(String listId) {
        try {
            JSONArray position = new JSONObject(UiStyle.prefs.getString("positions", "{}")).optJSONArray(listId);
            if (position != null && position.length() == 2) return new int[]{position.getInt(0), position.getInt(1)};
        } catch (Throwable ignored) {
        }
        return new int[]{0, 0};
    }

    /**
     * Copies in 64 KB chunks until read returns zero or -1; the stream is left open for the
     * caller.
     */
    public static byte[] readStream(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        for (int length; (length = input.read(buffer)) > 0; ) output.write(buffer, 0, length);
        return output.toByteArray();
    }

    public static byte[] readFile(File file) throws IOException {
        try (FileInputStream input = new FileInputStream(file)) {
            return readStream(input);
        }
    }

    public ScoreSession(File directory) {
        instance=this;
        pdfDir = new File(directory, "pdf");
        pdfDir.mkdirs();
        listsFile = new File(directory, "lists.json");
        listId = UiStyle.prefs.getString("listID", "live");
        try {
            // On any read or parse failure listStore stays the empty collection created by the
            // field initializer.
            listStore = PlaylistCollection.fromJson(new JSONObject(new String(readFile(listsFile), "UTF-8")));
        } catch (Throwable ignored) {
            // An existing file that cannot be parsed is moved aside so later saves do not replace it.
            if (listsFile.exists()) listsFile.renameTo(new File(directory, "lists.json.bak"));
        }
        // Ensures a "live" list exists at the front, so the fallback in currentList finds a list.
        if (findList("live") == null) {
            PlaylistData playlists = new PlaylistData();
            playlists.id = "live";
            playlists.title = "我的歌单";
            listStore.lists.add(0, playlists);
            saveLists();
        }
        // A stored list id that no longer exists falls back to "live".
        if (findList(listId) == null) listId = "live";
        int[] position = loadPosition(listId);
        listIndex = position[0];
        pageIndex = position[1];
        // Brings the restored position within the list's size and writes it back to preferences.
        clampIndices();
        try {
            // Keys map to fields just as saveRecent writes them: id→name, songID→path,
            // title→notes, page→index, viewed→timestamp, listID→title, hit→parent. An entry that
            // fails to parse stops the loop, but entries already read are kept.
            JSONArray recents = new JSONArray(UiStyle.prefs.getString("recentlyViewedScores.v1", "[]"));
            for (int index = 0; index < recents.length(); index++) {
                JSONObject json = recents.getJSONObject(index);
                SongRecord record = new SongRecord();
                record.name = json.optString("id");
                record.path = json.optString("songID");
                record.notes = json.optString("title");
                record.index = json.optInt("page");
                record.timestamp = json.optLong("viewed");
                record.title = json.isNull("listID") ? null : json.optString("listID", null);
                if (json.has("hit")) record.parent = PageInfo.fromJson(json.getJSONObject("hit"));
                recentScores.add(record);
            }
        } catch (Throwable ignored) {
        }
        // The temp score is restored only while its PDF is still stored locally; otherwise, or if
        // its JSON fails to parse, the preference is removed.
        String lastTemp = UiStyle.prefs.getString("lastTempScore", null);
        if (lastTemp != null) try {
            JSONObject tempJson = new JSONObject(lastTemp);
            SongEntry song = SongEntry.fromJson(tempJson.getJSONObject("song"));
            if (!hasPdf(song.sha))
                UiStyle.prefs.edit().remove("lastTempScore").apply();
            else {
                tempSong = song;
                tempHit = tempJson.has("hit") ? PageInfo.fromJson(tempJson.getJSONObject("hit")) : null;
                if (tempJson.optBoolean("incoming")) incomingId = song.sha;
                // Clamps the saved page to the PDF's page range: page 7 of a 5-page file becomes
                // 4, and a page count of 0 gives page 0.
                tempPage = Math.min(Math.max(0, tempJson.optInt("page")), Math.max(0, PdfPageRenderer.getPageCount(pdfFile(song.sha)) - 1));
            }
        } catch (Throwable ignored) {
            UiStyle.prefs.edit().remove("lastTempScore").apply();
        }
    }

    /**
     * Ignores null, the already-selected list and unknown ids. It saves the old list's position
     * before switching, so each list resumes where it was left.
     */
    public void selectList(String listId) {
        if (listId == null || listId.equals(this.listId) || findList(listId) == null) return;
        savePosition();
        this.listId = listId;
        UiStyle.prefs.edit().putString("listID", listId).apply();
        int[] position = loadPosition(listId);
        listIndex = position[0];
        pageIndex = position[1];
        scrollDirection = 0;
        clampIndices();
        onStateChanged();
    }

    /**
     * Leaves any temporary score and opens the chosen song at page 0; out-of-range indices are
     * ignored.
     */
    public void selectSongIndex(int index) {
        if (index < 0 || index >= currentList().songs.size()) return;
        tempSong = null;
        tempHit = null;
        incomingId = null;
        listIndex = index;
        pageIndex = 0;
        scrollDirection = 0;
        savePosition();
        onStateChanged();
    }

    /**
     * While a temp score is open this only shows a hint, and only when a host is set; at the last
     * song it does nothing.
     */
    public void nextSong() {
        if (tempSong != null) {
            if (host != null) host.activity.showHint("临时打开的谱：点中间回歌单");
            return;
        }
        if (listIndex + 1 >= currentList().songs.size()) return;
        goToSong(listIndex + 1, 1);
    }

    /**
     * From page 0 it moves to the previous song, which goToSong opens at its remembered page or,
     * failing that, its last page.
     */
    public void previousPage() {
        if (tempSong != null) {
            if (tempPage > 0) {
                tempPage--;
                scrollDirection = -1;
                onStateChanged();
            }
            return;
        }
        if (currentList().songs.isEmpty()) return;
        if (pageIndex > 0) {
            pageIndex--;
            scrollDirection = -1;
            savePosition();
            onStateChanged();
        } else if (listIndex > 0) goToSong(listIndex - 1, -1);
    }

    /**
     * Past the last page it moves to the next song; in a temp score it stops at the last page and
     * shows a hint instead.
     */
    public void nextPage() {
        if (tempSong != null) {
            if (tempPage + 1 < pageCountOf(tempSong)) {
                tempPage++;
                scrollDirection = 1;
                onStateChanged();
            } else if (host != null) host.activity.showHint("最后一页了，点中间回歌单");
            return;
        }
        PlaylistData list = currentList();
        if (list.songs.isEmpty()) return;
        if (pageIndex + 1 < pageCountAt(listIndex)) {
            pageIndex++;
            scrollDirection = 1;
            savePosition();
            onStateChanged();
        } else if (listIndex + 1 < list.songs.size()) goToSong(listIndex + 1, 1);
    }

    /**
     * Only negative pages and the current page are rejected; the page is not checked against the
     * page count here.
     */
    public void setPage(int page) {
        if (page == currentPage() || page < 0) return;
        scrollDirection = page > currentPage() ? 1 : -1;
        if (tempSong != null) tempPage = page;
        else {
            pageIndex = page;
            savePosition();
        }
        onStateChanged();
    }

    /**
     * index must be valid in currentList. The previous song's page is remembered, then the target
     * opens at its remembered page or, without one, at page 0 going forward and the last page
     * going back. For example, direction -1 into a 6-page song gives page 5, and a remembered page
     * 9 in that song is clamped to 5.
     */
    public void goToSong(int index, int direction) {
        SongEntry previous = selectedSong();
        if (previous != null) pagePositions.put(previous.id, pageIndex);
        listIndex = index;
        String songId = currentList().songs.get(index).id;
        int pageCount = pageCountAt(index);
        Integer savedPage = pagePositions.get(songId);
        int page = Math.max(0, savedPage != null ? savedPage : direction > 0 ? 0 : pageCount - 1);
        pageIndex = Math.min(page, Math.max(0, pageCount - 1));
        scrollDirection = direction;
        savePosition();
        onStateChanged();
    }

    /**
     * Returns an empty string on success or a message to show. When hit.path is set, the library's
     * hash for that path replaces hit.sha.
     */
    public String openTemp(PageInfo hit) {
        String sha = hit.sha != null ? hit.sha : "";
        if (hit.path != null) {
            sha = PdfLibrary.instance.resolveThumbPath(hit.path);
            if (sha == null) {
                return "读不到这份谱";
            }
        }
        if (sha.isEmpty() || !hasPdf(sha))
            return "本机找不到这份谱。";
        incomingId = null;
        SongEntry temp = new SongEntry();
        temp.id = "temp-" + sha;
        temp.title = hit.title;
        temp.sha = sha;
        temp.src = "temp";
        temp.path = hit.path;
        tempSong = temp;
        tempHit = hit;
        tempPage = 0;
        scrollDirection = 0;
        onStateChanged();
        // Runs only after the new state has been recorded and listeners notified.
        if (openCallback != null) openCallback.run();
        return "";
    }

    public ScoreActivityTask openCallback;

    /**
     * Appends to the end of the current list. A hit with a path is built through buildSong, and a
     * hash-only hit needs its PDF stored locally.
     */
    public String addToList(PageInfo hit) {
        SongEntry song;
        if (hit.path != null) song = buildSong(hit.path, hit.title, "", "");
        else if (hasPdf(hit.sha)) {
            song = new SongEntry();
            song.id = generateId("s");
            song.title = hit.title;
            song.sha = hit.sha;
            song.src = "ipad";
        } else song = null;
        if (song == null) return "读不到这份谱";
        PlaylistData list = currentList();
        int index = list.songs.size();
        SongEntry selected = selectedSong();
        list.songs.add(index, song);
        // Re-finds the selected song by id after the insert, so listIndex keeps pointing at the
        // same song.
        if (selected != null) {
            int selectedIndex = indexOfSong(list, selected.id);
            if (selectedIndex >= 0) listIndex = selectedIndex;
        }
        saveLists();
        clampIndices();
        onStateChanged();
        // The song is already added and saved here, so the message confirms the append.
        return "已加到最后：" + hit.title;
    }

    public int currentPage() {
        return tempSong != null ? tempPage : pageIndex;
    }

    public boolean isIncoming() {
        return tempSong != null && incomingId != null && incomingId.equals(tempSong.sha);
    }

    /**
     * An out-of-range index counts as one page.
     */
    public int pageCountAt(int index) {
        PlaylistData list = currentList();
        return index >= 0 && index < list.songs.size() ? pageCountOf(list.songs.get(index)) : 1;
    }

    public int pageCountOf(SongEntry song) {
        String sha = resolveLocalId(song);
        // At least 1, even when no local PDF is found or the renderer reports fewer pages.
        return sha != null ? Math.max(1, PdfPageRenderer.getPageCount(pdfFile(sha))) : 1;
    }

    /**
     * Returns the song's hash when its PDF is stored locally, or when its library path still
     * exists and the library resolves it to that same hash; null otherwise.
     */
    public String resolveLocalId(SongEntry song) {
        if (song == null) return null;
        if (hasPdf(song.sha)) return song.sha;
        String path = song.path;
        if (path != null) {
            PdfLibrary library = PdfLibrary.instance;
            if (library != null) {
                boolean available = false;
                // "my/" paths point into the library's own directory
                if (path.startsWith("my/")) available = new File(library.libDir, path.substring(3)).exists();
                else if (library.findFile(path) != null) available = true;
                if (available) {
                    String sha = PdfLibrary.instance.resolveThumbPath(song.path);
                    if (sha != null && sha.equals(song.sha)) return sha;
                }
            }
        }
        return null;
    }

    /**
     * A null or empty hash counts as no PDF.
     */
    public boolean hasPdf(String sha) {
        return sha != null && !sha.isEmpty() && pdfFile(sha).exists();
    }

    /**
     * Null when the current list is empty.
     */
    public SongEntry selectedSong() {
        PlaylistData list = currentList();
        return listIndex >= 0 && listIndex < list.songs.size() ? list.songs.get(listIndex) : null;
    }

    public SongEntry activeSong() {
        return tempSong != null ? tempSong : selectedSong();
    }

    /**
     * Saves the temp score on every call. A recent entry is recorded only when the active song's
     * PDF is local and the sha|page|list|id key differs from the last one, so turning from page 2
     * to page 3 of a song replaces that song's entry with a fresh one.
     */
    public void onStateChanged() {
        saveTempScore();
        if (!suppressUpdates) {
            SongEntry song = activeSong();
            if (song != null && hasPdf(song.sha)) {
                // Temp scores are recorded with no list id.
                String listId = tempSong != null ? null : this.listId;
                String state = song.sha + "|" + currentPage() + "|" + listId + "|" + song.id;
                if (!state.equals(lastState)) {
                    lastState = state;
                    SongRecord record = new SongRecord();
                    record.name = song.sha;
                    record.path = song.id;
                    record.notes = song.title;
                    record.index = currentPage();
                    record.timestamp = System.currentTimeMillis();
                    record.title = listId;
                    record.parent = tempSong != null ? tempHit : song.path != null ? new PageInfo(song.title, song.path) : null;
                    // Walks backwards so removals do not shift the entries still to be checked;
                    // every older entry with the same hash is dropped.
                    for (int index = recentScores.size(); --index >= 0; )
                        if (recentScores.get(index).name.equals(song.sha)) recentScores.remove(index);
                    recentScores.add(0, record);
                    while (recentScores.size() > 50) recentScores.remove(recentScores.size() - 1);
                    saveRecent();
                }
            }
        }
        if (changeCallback != null) changeCallback.run();
        // Iterates over a copy so a listener can add or remove listeners while the notification
        // runs.
        for (Runnable listener : new ArrayList<>(listeners)) listener.run();
    }

    /**
     * A listIndex past the end moves to the last song with page 0: index 7 in a 3-song list
     * becomes 2. In an empty list both become 0. The result is persisted.
     */
    public void clampIndices() {
        int size = currentList().songs.size();
        if (listIndex >= size) {
            listIndex = Math.max(0, size - 1);
            pageIndex = 0;
        }
        if (listIndex < 0) listIndex = 0;
        if (pageIndex < 0) pageIndex = 0;
        savePosition();
    }

    public PlaylistData currentList() {
        PlaylistData list = findList(listId);
        // Falls back to the "live" list, which the constructor creates if it is absent.
        return list != null ? list : findList("live");
    }

    public PlaylistData findList(String listId) {
        for (PlaylistData list : listStore.lists) if (list.id.equals(listId)) return list;
        return null;
    }

    /**
     * Returns null when the library cannot resolve the path. The title falls back to the imported
     * file's subtitle and then to an empty string. The id is generateId's output followed by the
     * current listStore version.
     */
    public SongEntry buildSong(String path, String title, String singer, String key) {
        String songId = PdfLibrary.instance.resolveThumbPath(path);
        if (songId == null) return null;
        SongEntry song = new SongEntry();
        song.id = generateId("s") + listStore.version;
        ImportedFile file = PdfLibrary.instance.findFile(path);
        song.title = title != null ? title : file != null ? file.subtitle : "";
        song.singer = singer != null ? singer : "";
        song.key = key != null ? key : "";
        song.sha = songId;
        song.src = "ipad";
        song.path = path;
        return song;
    }

    /**
     * Increments the version before writing, so each save stores a higher version than the
     * previous one.
     */
    public void saveLists() {
        listStore.version++;
        JSONObject json = new JSONObject();
        try {
            json.put("version", listStore.version);
            JSONArray lists = new JSONArray();
            for (PlaylistData list : listStore.lists) lists.put(list.toJson());
            json.put("lists", lists);
        } catch (Exception ignored) {
        }
        writeFile(listsFile, json.toString().getBytes());
    }

    /**
     * Read-modify-write of the shared "positions" object, replacing only the entry for the current
     * list id.
     */
    public void savePosition() {
        try {
            JSONObject positions = new JSONObject(UiStyle.prefs.getString("positions", "{}"));
            positions.put(listId, new JSONArray().put(listIndex).put(pageIndex));
            UiStyle.prefs.edit().putString("positions", positions.toString()).apply();
        } catch (Throwable ignored) {
        }
    }

    /**
     * listID is omitted when null; the constructor's isNull check reads a missing key back as
     * null.
     */
    public void saveRecent() {
        try {
            JSONArray recents = new JSONArray();
            for (SongRecord record : recentScores) {
                JSONObject json = new JSONObject().put("id", record.name).put("songID", record.path).put("title", record.notes).put("page", record.index).put("viewed", record.timestamp);
                if (record.title != null) json.put("listID", record.title);
                if (record.parent != null) json.put("hit", record.parent.toJson());
                recents.put(json);
            }
            UiStyle.prefs.edit().putString("recentlyViewedScores.v1", recents.toString()).apply();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Removes the stored temp score when none is open, and writes the new value only when it
     * differs from the stored one.
     */
    public void saveTempScore() {
        if (tempSong == null) {
            if (UiStyle.prefs.contains("lastTempScore"))
                UiStyle.prefs.edit().remove("lastTempScore").apply();
            return;
        }
        try {
            JSONObject json = new JSONObject().put("song", tempSong.toJson()).put("page", tempPage).put("incoming", isIncoming());
            if (tempHit != null) json.put("hit", tempHit.toJson());
            String value = json.toString();
            if (!value.equals(UiStyle.prefs.getString("lastTempScore", "")))
                UiStyle.prefs.edit().putString("lastTempScore", value).apply();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Updates the first song with this id found across all lists. The key is trimmed, and null
     * becomes empty. Unknown ids are ignored.
     */
    public void setSongKey(String songId, String key) {
        SongEntry song = null;
        for (PlaylistData list : listStore.lists) {
            for (SongEntry current : list.songs) if (current.id.equals(songId)) {
                song = current;
                break;
            }
            // The inner break leaves only the song loop; this check stops the outer loop too.
            if (song != null) break;
        }
        if (song == null) return;
        song.key = key == null ? "" : key.trim();
        saveLists();
        onStateChanged();
    }

    /**
     * Run by onStateChanged before the listeners.
     */
    public ScoreActivityTask changeCallback;

    /**
     * The file name is the hash plus ".pdf" inside pdfDir: "abc" maps to pdf/abc.pdf.
     */
    public File pdfFile(String fileName) {
        return new File(pdfDir, fileName + ".pdf");
    }

    /**
     * Used only to show hints, and each use checks for null first.
     */
    public ScoreMenuHandler host;

}
