package unnamed;

/**
 * One matched row of a pasted setlist: the library item it matched (path, title), who sings it,
 * the key, the name and artist as pasted, and whether the match is unsure. missingName is the
 * label 「title（artist）」 shown when the row cannot be added.
 */
public final class SongResult {
    public String path;
    public String title;
    public String singer;
    public String key;
    public String quality;
    public String qualityAlt;
    public boolean unsure;
    public String missingName;
}
